package d.b.b;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {
    /**
     * Decodes a base64 PNG or JPEG, grayscale or color as the Imgcodecs flags say.
     */
    public static Mat loadImage(String imageAsBase64, int flags) {
        MatOfByte buffer = new MatOfByte(Base64.decode(imageAsBase64, Base64.DEFAULT));
        // imdecode returns an empty Mat, not null, when the bytes are not a readable image.
        Mat image = Imgcodecs.imdecode(buffer, flags);

        // The decoded Mat holds its own pixels, so the byte buffer can be released here.
        buffer.release();
        return image;
    }

    public static String toBase64(Mat image) {
        MatOfByte buffer = new MatOfByte();

        // The output is JPEG, so the returned pixels are lossy.
        Imgcodecs.imencode(".jpg", image, buffer);
        // NO_WRAP keeps line breaks out of the string.
        String base64Image = Base64.encodeToString(buffer.toArray(), Base64.NO_WRAP);
        buffer.release();
        return base64Image;
    }

    public static void resizeToHeight(Mat src, Mat dst, int height) {
        // The width keeps the aspect ratio: 1000 by 1400 resized to height 700 gives width 500.
        Imgproc.resize(src, dst, new Size((double) src.cols() * height / src.rows(), height));
    }

    /**
     * Returns the paper straightened to grayscale: the first of the n largest edge outlines that
     * approximates to four corners, or null when none does.
     */
    public static Mat extractPaper(Mat image, int n) {
        Mat grayImage = new Mat();
        Mat edges = new Mat();

        // The input must be 3-channel BGR, because COLOR_BGR2GRAY fails on a single-channel Mat.
        Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);
        // Blurring first keeps Canny on the paper's outline rather than on fine texture.
        Imgproc.GaussianBlur(grayImage, edges, new Size(5, 5), 0);
        // Gradients above 200 start edges, and those down to 75 extend them.
        Imgproc.Canny(edges, edges, 75, 200);

        ArrayList<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();

        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        // Sorting largest area first means the biggest quadrilateral among the n candidates wins.
        Collections.sort(contours, Comparator.comparingDouble((MatOfPoint contour) -> Imgproc.contourArea(contour)).reversed());
        edges.release();
        hierarchy.release();

        // min keeps subList in range when there are fewer than n outlines. An n of zero returns
        // null.
        for (MatOfPoint contour : contours.subList(0, Math.min(n, contours.size()))) {
            MatOfPoint corners = approximate(contour);

            if (corners.rows() == 4) {
                Mat paper = new Mat();

                // The crop is taken from the gray image, so the paper comes back single-channel.
                // The caller must release it.
                crop(grayImage, paper, corners.toArray());
                grayImage.release();
                return paper;
            }
        }

        grayImage.release();
        return null;
    }

    /**
     * Returns up to maxCount outer outlines that approximate to four corners, with an area between
     * minArea and maxArea and a width-to-height ratio between minRatio and maxRatio.
     */
    public static ArrayList<MatOfPoint> findRectangles(Mat edges, double minArea, double maxArea, double minRatio, double maxRatio, int maxCount) {
        ArrayList<MatOfPoint> contours = new ArrayList<>();
        ArrayList<MatOfPoint> rectangles = new ArrayList<>();
        Mat hierarchy = new Mat();

        // RETR_EXTERNAL, so a box's inner border is not counted again
        Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        hierarchy.release();

        for (MatOfPoint contour : contours) {
            MatOfPoint corners = approximate(contour);
            // Area and ratio are measured on the approximated corners, not on the raw outline. A
            // 260-by-540 box has a ratio of about 0.48.
            double area = Imgproc.contourArea(corners);
            Rect rect = Imgproc.boundingRect(corners);
            double ratio = (double) rect.width / rect.height;

            if (corners.rows() == 4 && area >= minArea && area <= maxArea && ratio >= minRatio && ratio <= maxRatio) {
                rectangles.add(corners);

                // A maxCount of zero or less never matches the size after an add, so every match
                // is kept.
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
        // The order is top-left, top-right, bottom-right, bottom-left, the same as target.
        Point[] ordered = {byDiagonal[0], byDiagonal[firstIsTopRight ? 1 : 2], byDiagonal[3], byDiagonal[firstIsTopRight ? 2 : 1]};

        // Takes the longer of the two opposite sides. A top of 700 and a bottom of 690 give a
        // width of 700.
        double width = Math.max(distance(ordered[0], ordered[1]), distance(ordered[3], ordered[2]));
        double height = Math.max(distance(ordered[0], ordered[3]), distance(ordered[1], ordered[2]));
        // The targets end at width - 1 and height - 1, so the corners land on the last pixels
        // inside the output Size.
        Point[] target = {new Point(0, 0), new Point(width - 1, 0), new Point(width - 1, height - 1), new Point(0, height - 1)};
        Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(ordered), new MatOfPoint2f(target));

        Imgproc.warpPerspective(src, dst, transform, new Size(width, height));
        transform.release();
    }

    /**
     * Simplifies an outline to its polygon corners; a clean rectangle comes back as four points.
     */
    private static MatOfPoint approximate(MatOfPoint contour) {
        MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
        MatOfPoint2f corners = new MatOfPoint2f();

        // The tolerance is 2% of the closed perimeter. A 1000-by-1400 outline has a perimeter of
        // 4800, so deviations up to 96 pixels are smoothed away.
        Imgproc.approxPolyDP(curve, corners, 0.02 * Imgproc.arcLength(curve, true), true);
        return new MatOfPoint(corners.toArray());
    }

    private static double distance(Point first, Point second) {
        return Math.hypot(first.x - second.x, first.y - second.y);
    }
}
