// Stand-in for OpenCV's Java API: each member hands on to JavaCPP's OpenCV.
package org.opencv.imgcodecs;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.opencv.core.Mat;

public class Imgcodecs {
    public static Mat imdecode(byte[] buf, int flags) {
        return new Mat(opencv_imgcodecs.imdecode(new org.bytedeco.opencv.opencv_core.Mat(buf), flags));
    }

    public static byte[] imencode(String ext, Mat img) {
        BytePointer buf = new BytePointer();

        opencv_imgcodecs.imencode(ext, img.nativeObj, buf);
        byte[] bytes = new byte[(int) buf.limit()];
        buf.get(bytes);
        return bytes;
    }
}
