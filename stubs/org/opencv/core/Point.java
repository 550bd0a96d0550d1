// Stand-in for OpenCV's Java API: a point, turned into JavaCPP's OpenCV points where used.
package org.opencv.core;

public class Point {
    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
