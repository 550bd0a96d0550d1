package com.galmetra.gradeasy;

import org.opencv.core.d_2;
import org.opencv.core.f_2;
import org.opencv.imgproc.Imgproc;

/**
 * Pairs a contour with the bounding rectangle cached from it. setContour keeps the two in step.
 */
public class ScannedBubble {
    private f_2 boundingRect;
    private d_2 contour;
    public boolean Filled;

    public ScannedBubble(d_2 contour) {
        this.contour = contour;
        this.boundingRect = Imgproc.g(contour);
    }

    public f_2 getBoundingRect() {
        return boundingRect;
    }

    public d_2 getContour() {
        return contour;
    }

    public int getHeight() {
        return this.boundingRect.d;
    }

    /**
     * Integer midpoint. For example, x 100 with width 25 gives 112.
     */
    public int getMidX() {
        return this.boundingRect.a + this.boundingRect.c / 2;
    }

    public int getWidth() {
        return this.boundingRect.c;
    }

    public int getX() {
        return this.boundingRect.a;
    }

    public int getY() {
        return this.boundingRect.b;
    }

    public void setContour(d_2 contour) {
        this.contour = contour;
        this.boundingRect = Imgproc.g(contour);
    }
}
