/*
 * Runs the grading module end to end through gradeThreaded on sheets drawn by Sheets. It checks
 * the results decoded from resolved JSON, the codes of rejected calls, queue clearing and event
 * emission. Every grading call goes through GradeSheetExample, which builds a fresh module and
 * waits up to 120 seconds on a RecordingPromise. Keys and marks cover six boxes of twelve rows, so
 * key index i belongs to box i / 12, row i % 12. Each mark is a bit mask over choices 0 to 5.
 */
package com.galmetra.gradeasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNOpenCvLibraryModuleTest {
    /**
     * An empty row list makes Sheets draw a box outline with no bubbles in it.
     */
    private static final int[] NO_ROWS = new int[0];

    /**
     * Fails unless the first word of toString is resolved, then parses the resolved value, cast to
     * String, as GradedPaper JSON.
     */
    private static GradedPaper resolved(RecordingPromise promise) {
        assertEquals("resolved", promise.toString().split(" ")[0]);
        return new Gson().fromJson((String) promise.value, GradedPaper.class);
    }

    /** Twelve rows, each with the one choice given, in every box. */
    private static int[][] marks(int[] choices) {
        // Example: index 31 lands in box 2, row 7. Rows without a choice stay 0 and are drawn with
        // no bubble filled. More than 72 choices would index past box 5.
        int[][] marks = new int[6][12];

        for (int i = 0; i < choices.length; i++) {
            marks[i / 12][i % 12] = 1 << choices[i];
        }
        return marks;
    }

    @Test
    public void gradesPhotoOfSheet() throws Exception {
        int[] answers = new int[72];
        int[] marked = new int[72];

        // The key cycles through 0 to 5. Only question 31 is marked 0 instead of 31 % 6 = 1, so
        // box 2 alone drops to 11.
        for (int i = 0; i < answers.length; i++) {
            answers[i] = i % 6;
            marked[i] = i == 31 ? 0 : answers[i];
        }
        BufferedImage photo = Sheets.photograph(Sheets.draw(marks(marked)));
        ImageIO.write(photo, "png", new File("target/sample-sheet.png"));

        // Uses skip false on the photo, which has the sheet turned on a darker ground. The next
        // test passes the bare drawing with skip true instead.
        GradedPaper paper = resolved(GradeSheetExample.grade(Sheets.base64(photo), answers, false, 1, 0));

        assertEquals(6, paper.GradedQuadrants.length);
        for (int box = 0; box < 6; box++) {
            GradedQuadrant quadrant = paper.GradedQuadrants[box];

            assertArrayEquals(Arrays.copyOfRange(marked, box * 12, box * 12 + 12), quadrant.UserAnswers);
            assertEquals(box == 2 ? 11 : 12, quadrant.Correct);
            assertTrue(quadrant.PotentialFlawedQuestions.isEmpty());
            assertTrue(quadrant.Image64.length() > 0);
        }
        assertNotEquals("", paper.StudentInfo);
        assertNotEquals("", paper.PaperImage64);
        assertTrue(paper.ImageHeight > paper.ImageWidth);
    }

    @Test
    public void gradesCroppedSheetByItsRules() throws Exception {
        // Each box is keyed to its own choice, so a box read out of order grades wrong.
        int[] answers = new int[72];

        for (int i = 0; i < answers.length; i++) {
            answers[i] = i / 12;
        }
        int[][] marks = marks(answers);
        // In box 0, row 0 is left blank and row 1 fills choices 1 and 2 (0b110), and both read as
        // -1. Row 2 marks 4 against a key of 0. That gives 12 - 3 = 9 correct.
        marks[0][0] = 0;
        marks[0][1] = 0b110;
        marks[0][2] = 1 << 4;

        GradedPaper paper = resolved(GradeSheetExample.grade(Sheets.base64(Sheets.draw(marks)), answers, true, 1, 0));

        assertArrayEquals(new int[] {-1, -1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0}, paper.GradedQuadrants[0].UserAnswers);
        assertEquals(9, paper.GradedQuadrants[0].Correct);
        for (int box = 1; box < 6; box++) {
            int[] expected = new int[12];
            Arrays.fill(expected, box);

            assertArrayEquals(expected, paper.GradedQuadrants[box].UserAnswers);
            assertEquals(12, paper.GradedQuadrants[box].Correct);
        }
        // With skip true, no sheet image comes back and the height is the drawing's own 1400.
        assertEquals("", paper.PaperImage64);
        assertEquals(1400, paper.ImageHeight);
    }

    @Test
    public void reportsFailuresThroughPromise() throws Exception {
        String blank = Sheets.base64(new BufferedImage(1000, 1400, BufferedImage.TYPE_3BYTE_BGR));
        // Box 0 gets eight rows and boxes 1 to 5 get none, fewer than the twelve rows a key of
        // twelve entries needs.
        String shortSheet = Sheets.base64(Sheets.draw(new int[][] {new int[8], NO_ROWS, NO_ROWS, NO_ROWS, NO_ROWS, NO_ROWS}));

        assertEquals("E_NO_PAPER_DETECTED", GradeSheetExample.grade(blank, new int[] {0}, false, 1, 0).code);
        assertEquals("E_INSUFFICIENT_SCANNED_QUESTIONS", GradeSheetExample.grade(shortSheet, new int[12], true, 1, 0).code);
        // This key has only two entries, so eight rows are enough. Its 6 lies outside choices 0 to
        // 5, and the call must end in E_UNEXPECTED_ERROR.
        assertEquals("E_UNEXPECTED_ERROR", GradeSheetExample.grade(shortSheet, new int[] {0, 6}, true, 1, 0).code);
    }

    @Test
    public void clearThreadQueueDropsWaitingCalls() throws Exception {
        RNOpenCvLibraryModule module = GradeSheetExample.module();
        CountDownLatch busy = new CountDownLatch(1);
        RecordingPromise[] promises = {new RecordingPromise(), new RecordingPromise(), new RecordingPromise()};
        String blank = Sheets.base64(new BufferedImage(100, 140, BufferedImage.TYPE_3BYTE_BGR));

        assertEquals("RNOpenCvLibrary", module.getName());
        // Relies on gradeThreaded using this same single-thread pool. Holding the worker on the
        // latch keeps the next two calls waiting in the queue.
        GraderThreadPool.post(() -> {
            try {
                busy.await();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        module.gradeThreaded(blank, new IntReadableArray(0), false, 1, 0, promises[0]);
        module.gradeThreaded(blank, new IntReadableArray(0), false, 1, 0, promises[1]);
        // Drops both queued calls while the worker is still blocked, so their promises are never
        // settled.
        module.clearThreadQueue();
        busy.countDown();
        // Posted after the latch opens, this call runs and settles normally.
        module.gradeThreaded(blank, new IntReadableArray(0), false, 1, 0, promises[2]);

        assertTrue(promises[2].await(60));
        assertFalse(promises[0].await(0));
        assertFalse(promises[1].await(0));
    }

    @Test
    public void sendEventEmitsThroughDeviceEventEmitter() {
        List<Object> emitted = new ArrayList<>();
        // Plays the bridge: the JavaScript module it hands out records what is called on it.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                emitted.add(jsInterface);
                // Each call on the proxy records the method name and its arguments, then returns
                // null to suit emit's void return.
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface}, (proxy, method, args) -> {
                    emitted.add(method.getName());
                    emitted.addAll(Arrays.asList(args));
                    return null;
                }));
            }
        };

        EventEmitterUtil.sendEvent(context, RNOpenCvLibraryModule.DEBUG_IMAGE_EVENT_NAME, "payload");

        // Checks the order of calls: the emitter class is looked up first, then emit is called
        // with the event name and the payload.
        assertEquals(Arrays.asList(DeviceEventManagerModule.RCTDeviceEventEmitter.class, "emit",
                RNOpenCvLibraryModule.DEBUG_IMAGE_EVENT_NAME, "payload"), emitted);
    }
}
