// Stand-in for OpenCV's renamed Java API: each member hands on to JavaCPP's OpenCV.
package org.opencv.imgproc;

import java.util.List;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.d_2;
import org.opencv.core.f_2;
import org.opencv.core.g_2;
import org.opencv.core.h;

public class Imgproc {
    private static Size size(h size) {
        return new Size((int) Math.round(size.width), (int) Math.round(size.height));
    }

    private static org.bytedeco.opencv.opencv_core.Mat points(Point[] points) {
        float[] coordinates = new float[points.length * 2];

        for (int i = 0; i < points.length; i++) {
            coordinates[2 * i] = (float) points[i].x;
            coordinates[2 * i + 1] = (float) points[i].y;
        }
        return new org.bytedeco.opencv.opencv_core.Mat(points.length, 1, opencv_core.CV_32FC2, new FloatPointer(coordinates));
    }

    /** Canny */
    public static void a(Mat image, Mat edges, double threshold1, double threshold2) {
        opencv_imgproc.Canny(image.nativeObj, edges.nativeObj, threshold1, threshold2);
    }

    /** GaussianBlur */
    public static void b(Mat src, Mat dst, h ksize, double sigmaX) {
        opencv_imgproc.GaussianBlur(src.nativeObj, dst.nativeObj, size(ksize), sigmaX);
    }

    /** boundingRect */
    public static f_2 g(d_2 contour) {
        Rect rect = opencv_imgproc.boundingRect(contour.nativeObj);
        return new f_2(rect.x(), rect.y(), rect.width(), rect.height());
    }

    /** contourArea */
    public static double h(d_2 contour) {
        return opencv_imgproc.contourArea(contour.nativeObj);
    }

    /** cvtColor */
    public static void i(Mat src, Mat dst, int code) {
        opencv_imgproc.cvtColor(src.nativeObj, dst.nativeObj, code);
    }

    /** dilate */
    public static void j(Mat src, Mat dst, Mat kernel) {
        opencv_imgproc.dilate(src.nativeObj, dst.nativeObj, kernel.nativeObj);
    }

    /** drawContours */
    public static void k(Mat image, List<d_2> contours, int contourIdx, g_2 color, int thickness) {
        MatVector vector = new MatVector();

        for (d_2 contour : contours) {
            vector.push_back(contour.nativeObj);
        }
        opencv_imgproc.drawContours(image.nativeObj, vector, contourIdx, new Scalar(color.val[0], color.val[1], color.val[2], 0),
                thickness, opencv_imgproc.LINE_8, new org.bytedeco.opencv.opencv_core.Mat(), Integer.MAX_VALUE,
                new org.bytedeco.opencv.opencv_core.Point());
    }

    /** findContours */
    public static void l(Mat image, List<d_2> contours, Mat hierarchy, int mode, int method) {
        MatVector vector = new MatVector();

        opencv_imgproc.findContours(image.nativeObj, vector, hierarchy.nativeObj, mode, method);
        for (long i = 0; i < vector.size(); i++) {
            contours.add(new d_2(vector.get(i)));
        }
    }

    /** getStructuringElement */
    public static Mat n(int shape, h ksize) {
        return new Mat(opencv_imgproc.getStructuringElement(shape, size(ksize)));
    }

    /** morphologyEx */
    public static void p(Mat src, Mat dst, int op, Mat kernel) {
        opencv_imgproc.morphologyEx(src.nativeObj, dst.nativeObj, op, kernel.nativeObj);
    }

    /** resize */
    public static void q(Mat src, Mat dst, h dsize) {
        opencv_imgproc.resize(src.nativeObj, dst.nativeObj, size(dsize));
    }

    /** threshold */
    public static double r(Mat src, Mat dst, double thresh, double maxval, int type) {
        return opencv_imgproc.threshold(src.nativeObj, dst.nativeObj, thresh, maxval, type);
    }

    public static void approxPolyDP(d_2 curve, d_2 approxCurve, double epsilon, boolean closed) {
        opencv_imgproc.approxPolyDP(curve.nativeObj, approxCurve.nativeObj, epsilon, closed);
    }

    public static double arcLength(d_2 curve, boolean closed) {
        return opencv_imgproc.arcLength(curve.nativeObj, closed);
    }

    public static Mat getPerspectiveTransform(Point[] src, Point[] dst) {
        return new Mat(opencv_imgproc.getPerspectiveTransform(points(src), points(dst)));
    }

    public static void warpPerspective(Mat src, Mat dst, Mat m, h dsize) {
        opencv_imgproc.warpPerspective(src.nativeObj, dst.nativeObj, m.nativeObj, size(dsize));
    }
}
