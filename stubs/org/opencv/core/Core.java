// Stand-in for OpenCV's renamed Java API: each member hands on to JavaCPP's OpenCV.
package org.opencv.core;

import org.bytedeco.opencv.global.opencv_core;

public class Core {
    /** bitwise_and */
    public static void a(Mat src1, Mat src2, Mat dst) {
        opencv_core.bitwise_and(src1.nativeObj, src2.nativeObj, dst.nativeObj);
    }

    /** convertScaleAbs */
    public static void b(Mat src, Mat dst, double alpha, double beta) {
        opencv_core.convertScaleAbs(src.nativeObj, dst.nativeObj, alpha, beta);
    }

    /** countNonZero */
    public static int d(Mat src) {
        return opencv_core.countNonZero(src.nativeObj);
    }
}
