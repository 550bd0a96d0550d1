package d.b.b;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Orders answer boxes column by column: left edges within the tolerance are one column, read top
 * to bottom.
 */
public class QuadrantComparator implements Comparator<MatOfPoint> {
    private final int tolerance;

    public QuadrantComparator(int tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public int compare(MatOfPoint first, MatOfPoint second) {
        Rect firstRect = Imgproc.boundingRect(first);
        Rect secondRect = Imgproc.boundingRect(second);

        if (Math.abs(firstRect.x - secondRect.x) <= tolerance) {
            return Integer.compare(firstRect.y, secondRect.y);
        }
        return Integer.compare(firstRect.x, secondRect.x);
    }
}
