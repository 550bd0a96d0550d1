package d.b.b;

import java.util.Comparator;

import org.opencv.core.d_2;
import org.opencv.core.f_2;
import org.opencv.imgproc.Imgproc;

/**
 * Orders answer boxes column by column: left edges within the tolerance are one column, read top
 * to bottom.
 */
public class QuadrantComparator implements Comparator<d_2> {
    private final int tolerance;

    public QuadrantComparator(int tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public int compare(d_2 first, d_2 second) {
        f_2 firstRect = Imgproc.g(first);
        f_2 secondRect = Imgproc.g(second);

        if (Math.abs(firstRect.a - secondRect.a) <= tolerance) {
            return Integer.compare(firstRect.b, secondRect.b);
        }
        return Integer.compare(firstRect.a, secondRect.a);
    }
}
