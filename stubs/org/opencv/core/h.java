// Stand-in for OpenCV's renamed Java API (Size): turned into JavaCPP's OpenCV Size where used.
package org.opencv.core;

public class h {
    public double width;
    public double height;

    public h(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
