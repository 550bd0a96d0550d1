package d.b.b;

import java.util.Comparator;

import org.opencv.core.d_2;
import org.opencv.core.f_2;
import org.opencv.imgproc.Imgproc;

/**
 * Orders bubbles row by row: tops within the tolerance are one row, read left to right.
 */
public class BubbleComparator implements Comparator<d_2> {
    private final int tolerance;

    public BubbleComparator(int tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public int compare(d_2 first, d_2 second) {
        f_2 firstRect = Imgproc.g(first);
        f_2 secondRect = Imgproc.g(second);

        if (Math.abs(firstRect.b - secondRect.b) <= tolerance) {
            return Integer.compare(firstRect.a, secondRect.a);
        }
        return Integer.compare(firstRect.b, secondRect.b);
    }
}
