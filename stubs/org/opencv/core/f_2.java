// Stand-in for OpenCV's renamed Java API (Rect): turned into JavaCPP's OpenCV Rect where used.
package org.opencv.core;

public class f_2 {
    public int a;
    public int b;
    public int c;
    public int d;

    public f_2(int x, int y, int width, int height) {
        this.a = x;
        this.b = y;
        this.c = width;
        this.d = height;
    }

    /** area */
    public double a() {
        return (double) c * d;
    }
}
