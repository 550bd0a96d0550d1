/*
 * Pairs one bubble contour with its cached bounding box, which serves every position and size
 * getter, plus a Filled flag set by the grader.
 */
package com.galmetra.gradeasy;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class ScannedBubble {
    private Rect boundingRect;
    private MatOfPoint contour;
    /**
     * False until the fill test sets it after construction.
     */
    public boolean Filled;

    public ScannedBubble(MatOfPoint contour) {
        this.contour = contour;
        this.boundingRect = Imgproc.boundingRect(contour);
    }

    public Rect getBoundingRect() {
        return boundingRect;
    }

    public MatOfPoint getContour() {
        return contour;
    }

    public int getHeight() {
        return this.boundingRect.height;
    }

    /**
     * Horizontal centre, rounded down: x 100 and width 25 give 112.
     */
    public int getMidX() {
        return this.boundingRect.x + this.boundingRect.width / 2;
    }

    public int getWidth() {
        return this.boundingRect.width;
    }

    public int getX() {
        return this.boundingRect.x;
    }

    public int getY() {
        return this.boundingRect.y;
    }

    /**
     * Recomputes the box so the getters match the new contour.
     */
    public void setContour(MatOfPoint contour) {
        this.contour = contour;
        this.boundingRect = Imgproc.boundingRect(contour);
    }
}
