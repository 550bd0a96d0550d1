// Stand-in for OpenCV's renamed Java API: each member hands on to JavaCPP's OpenCV.
package org.opencv.core;

import org.bytedeco.javacpp.indexer.Indexer;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;

public class Mat {
    public final org.bytedeco.opencv.opencv_core.Mat nativeObj;

    public Mat() {
        this(new org.bytedeco.opencv.opencv_core.Mat());
    }

    public Mat(int rows, int cols, int type) {
        this(new org.bytedeco.opencv.opencv_core.Mat(rows, cols, type, Scalar.all(0)));
    }

    public Mat(org.bytedeco.opencv.opencv_core.Mat nativeObj) {
        this.nativeObj = nativeObj;
    }

    /** cols */
    public int c() {
        return nativeObj.cols();
    }

    /** rows */
    public int r() {
        return nativeObj.rows();
    }

    /** width */
    public int w() {
        return nativeObj.cols();
    }

    /** release */
    public void q() {
        nativeObj.release();
    }

    /** get: the element's channels */
    public double[] k(int row, int col) {
        double[] values = new double[nativeObj.channels()];

        try (Indexer indexer = nativeObj.createIndexer()) {
            for (int i = 0; i < values.length; i++) {
                values[i] = indexer.getDouble(row, col, i);
            }
        }
        return values;
    }

    /** submat: a view sharing the data */
    public Mat t(f_2 rect) {
        return new Mat(nativeObj.apply(new Rect(rect.a, rect.b, rect.c, rect.d)));
    }
}
