package d.b.b;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Orders bubbles row by row: tops within the tolerance are one row, read left to right.
 */
public class BubbleComparator implements Comparator<MatOfPoint> {
    private final int tolerance;

    public BubbleComparator(int tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public int compare(MatOfPoint first, MatOfPoint second) {
        Rect firstRect = Imgproc.boundingRect(first);
        Rect secondRect = Imgproc.boundingRect(second);

        // With a tolerance of 8, tops at 100 and 106 form one row and are ordered by x. Tops at
        // 100 and 120 are ordered by y.
        if (Math.abs(firstRect.y - secondRect.y) <= tolerance) {
            return Integer.compare(firstRect.x, secondRect.x);
        }
        return Integer.compare(firstRect.y, secondRect.y);
    }
}
