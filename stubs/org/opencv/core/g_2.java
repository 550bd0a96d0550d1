// Stand-in for OpenCV's renamed Java API (Scalar): turned into JavaCPP's OpenCV Scalar where used.
package org.opencv.core;

public class g_2 {
    public final double[] val;

    public g_2(double v0, double v1, double v2) {
        this.val = new double[] {v0, v1, v2};
    }
}
