// Stand-in for OpenCV's renamed Java API (MatOfPoint): hands on to JavaCPP's OpenCV.
package org.opencv.core;

import org.bytedeco.javacpp.indexer.IntIndexer;

public class d_2 extends Mat {
    public d_2() {
    }

    public d_2(org.bytedeco.opencv.opencv_core.Mat nativeObj) {
        super(nativeObj);
    }

    /** toArray: the contour's points */
    public Point[] x() {
        Point[] points = new Point[(int) nativeObj.total()];

        try (IntIndexer indexer = nativeObj.createIndexer()) {
            for (int i = 0; i < points.length; i++) {
                points[i] = new Point(indexer.get(i, 0, 0), indexer.get(i, 0, 1));
            }
        }
        return points;
    }
}
