package com.galmetra.gradeasy;

import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part: loads OpenCV, gets the module from its package, hands it a sheet image
 * as base64 and an answer key, and prints how the promise was settled. Run it as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GradeSheetExample {
    /**
     * Builds a fresh module on every call, obtained through the package as React Native would.
     */
    static RNOpenCvLibraryModule module() {
        // An app loads OpenCV's native library before it uses the module.
        Loader.load(opencv_java.class);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

        return (RNOpenCvLibraryModule) new RNOpenCvLibraryPackage().createNativeModules(context).get(0);
    }

    static RecordingPromise grade(String imageAsBase64, int[] answers, boolean skip, double contrast, double brightness) throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();

        module().gradeThreaded(imageAsBase64, new IntReadableArray(answers), skip, contrast, brightness, promise);
        // Waits up to 120 seconds. On timeout the promise comes back unsettled, and it prints as
        // "resolved null".
        promise.await(120);
        return promise;
    }

    @Test
    public void gradeSheet() throws Exception {
        // Needs -Dsheet set to an image path and -Danswers set to comma-separated ints. skip is
        // true only for "true"; contrast and brightness default to 1 and 0.
        String sheet = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(System.getProperty("sheet"))));
        int[] answers = Arrays.stream(System.getProperty("answers").split(",")).mapToInt(Integer::parseInt).toArray();

        System.out.println(grade(sheet, answers, Boolean.getBoolean("skip"),
                Double.parseDouble(System.getProperty("contrast", "1")),
                Double.parseDouble(System.getProperty("brightness", "0"))));
    }
}
