package d.b.b;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.d_2;
import org.opencv.core.f_2;
import org.opencv.core.h;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {
    /**
     * Decodes a base64 PNG or JPEG. 0 loads grayscale, 1 color.
     */
    public static Mat loadImage(String imageAsBase64, int flags) {
        return Imgcodecs.imdecode(Base64.decode(imageAsBase64, Base64.DEFAULT), flags);
    }

    public static String toBase64(Mat image) {
        return Base64.encodeToString(Imgcodecs.imencode(".jpg", image), Base64.NO_WRAP);
    }

    public static void resizeToHeight(Mat src, Mat dst, int height) {
        Imgproc.q(src, dst, new h((double) src.c() * height / src.r(), height));
    }

    /**
     * Returns the paper straightened to grayscale: the first of the n largest edge outlines that
     * approximates to four corners, or null when none does.
     */
    public static Mat extractPaper(Mat image, int n) {
        Mat grayImage = new Mat();
        Mat edges = new Mat();

        // 6 = COLOR_BGR2GRAY
        Imgproc.i(image, grayImage, 6);
        Imgproc.b(grayImage, edges, new h(5, 5), 0);
        Imgproc.a(edges, edges, 75, 200);

        ArrayList<d_2> contours = new ArrayList<>();
        Mat hierarchy = new Mat();

        // 1 = RETR_LIST, 2 = CHAIN_APPROX_SIMPLE
        Imgproc.l(edges, contours, hierarchy, 1, 2);
        Collections.sort(contours, Comparator.comparingDouble(Imgproc::h).reversed());
        edges.q();
        hierarchy.q();

        for (d_2 contour : contours.subList(0, Math.min(n, contours.size()))) {
            d_2 corners = approximate(contour);

            if (corners.r() == 4) {
                Mat paper = new Mat();

                crop(grayImage, paper, corners.x());
                grayImage.q();
                return paper;
            }
        }

        grayImage.q();
        return null;
    }

    /**
     * Returns up to maxCount outer outlines that approximate to four corners, with an area between
     * minArea and maxArea and a width-to-height ratio between minRatio and maxRatio.
     */
    public static ArrayList<d_2> findRectangles(Mat edges, double minArea, double maxArea, double minRatio, double maxRatio, int maxCount) {
        ArrayList<d_2> contours = new ArrayList<>();
        ArrayList<d_2> rectangles = new ArrayList<>();
        Mat hierarchy = new Mat();

        // 0 = RETR_EXTERNAL, so a box's inner border is not counted again; 2 = CHAIN_APPROX_SIMPLE
        Imgproc.l(edges, contours, hierarchy, 0, 2);
        hierarchy.q();

        for (d_2 contour : contours) {
            d_2 corners = approximate(contour);
            double area = Imgproc.h(corners);
            f_2 rect = Imgproc.g(corners);
            double ratio = (double) rect.c / rect.d;

            if (corners.r() == 4 && area >= minArea && area <= maxArea && ratio >= minRatio && ratio <= maxRatio) {
                rectangles.add(corners);

                if (rectangles.size() == maxCount) {
                    break;
                }
            }
        }

        return rectangles;
    }

    /**
     * Straightens the region inside four corners, given in any order, into dst.
     */
    public static void crop(Mat src, Mat dst, Point[] corners) {
        // Top-left has the smallest x + y and bottom-right the largest; of the other two,
        // top-right has the smaller y - x.
        Point[] byDiagonal = corners.clone();
        Arrays.sort(byDiagonal, Comparator.comparingDouble(corner -> corner.x + corner.y));
        boolean firstIsTopRight = byDiagonal[1].y - byDiagonal[1].x < byDiagonal[2].y - byDiagonal[2].x;
        Point[] ordered = {byDiagonal[0], byDiagonal[firstIsTopRight ? 1 : 2], byDiagonal[3], byDiagonal[firstIsTopRight ? 2 : 1]};

        double width = Math.max(distance(ordered[0], ordered[1]), distance(ordered[3], ordered[2]));
        double height = Math.max(distance(ordered[0], ordered[3]), distance(ordered[1], ordered[2]));
        Point[] target = {new Point(0, 0), new Point(width - 1, 0), new Point(width - 1, height - 1), new Point(0, height - 1)};
        Mat transform = Imgproc.getPerspectiveTransform(ordered, target);

        Imgproc.warpPerspective(src, dst, transform, new h(width, height));
        transform.q();
    }

    private static d_2 approximate(d_2 contour) {
        d_2 corners = new d_2();

        Imgproc.approxPolyDP(contour, corners, 0.02 * Imgproc.arcLength(contour, true), true);
        return corners;
    }

    private static double distance(Point first, Point second) {
        return Math.hypot(first.x - second.x, first.y - second.y);
    }
}
