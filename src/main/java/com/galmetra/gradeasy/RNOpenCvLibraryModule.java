/*
 * Grades a photographed multiple-choice answer sheet with OpenCV and returns the result to React
 * Native as JSON through a Promise. gradeThreaded posts grade to GraderThreadPool; grade decodes
 * the base64 image, optionally extracts and adjusts the paper, then gradePaper binarises it, finds
 * six rectangular quadrants and hands them to processQuadrants. For each quadrant, contours are
 * filtered into bubbles, grouped into question rows, repaired by cleanupFlawedQuestions, and
 * gradeQuadrant compares each row's filled bubble with its slice of the answer key and outlines
 * the expected bubbles. Native Mats are released in finally blocks at each stage, and known
 * failures become fixed Promise rejection codes.
 */
package com.galmetra.gradeasy;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import d.b.a.InsufficientScannedQuestionsException;
import d.b.a.NoPaperDetectedException;
import d.b.b.BubbleComparator;
import d.b.b.ImageUtils;
import d.b.b.QuadrantComparator;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class RNOpenCvLibraryModule extends ReactContextBaseJavaModule {
    /**
     * Height in pixels the photo is scaled to before the paper is extracted; used only when paper
     * processing is not skipped.
     */
    private static final int IMAGE_RESIZE_HEIGHT = 1440;
    /**
     * The answer key is split into chunks of this size, one per quadrant, so key index 12 is
     * graded as the first row of the second quadrant; also used to size the left margin in
     * findBubbleContoursInQuadrant.
     */
    private static final int QUESTIONS_PER_QUADRANT = 12;
    /**
     * A row counts as complete only with exactly this many bubbles, and answer key values must
     * index into it, so they must be 0 to 5.
     */
    private static final int CHOICES_PER_QUESTION = 6;
    /**
     * findQuadrants rejects the sheet unless this many rectangles are found.
     */
    private static final int MAX_QUADRANTS = 6;

    /**
     * Each code is passed to promise.reject as both code and message.
     */
    private static final String E_INSUFFICIENT_SCANNED_QUESTIONS = "E_INSUFFICIENT_SCANNED_QUESTIONS";
    private static final String E_NO_PAPER_DETECTED = "E_NO_PAPER_DETECTED";
    private static final String E_UNEXPECTED_ERROR = "E_UNEXPECTED_ERROR";

    /**
     * Event name used by sendDebugImageEvent.
     */
    public static final String DEBUG_IMAGE_EVENT_NAME = "DebugImageEvent";

    /**
     * Kept so events can be sent to JS through EventEmitterUtil.
     */
    private final ReactApplicationContext reactContext;

    public RNOpenCvLibraryModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    /**
     * Repairs rows that do not hold exactly six bubbles, using statistics from the complete rows:
     * the mean X of each column and 80% of the mean bubble width and height. Rows with too many
     * bubbles lose outliers; rows with too few are rebuilt column by column, searching the
     * quadrant's full contour list for missing bubbles. Nothing changes when every row is complete
     * or none is, since the averages need at least one complete row.
     */
    private void cleanupFlawedQuestions(ArrayList<ScannedQuestion> scannedQuestions, ArrayList<MatOfPoint> contours, Mat image) {
        // Per-column sums of bubble X over complete rows; complete rows are kept sorted by X, so
        // index j is column j.
        int[] bubbleXs = new int[CHOICES_PER_QUESTION];
        int totalContourWidth = 0;
        int totalContourHeight = 0;
        int completeQuestionCount = 0;

        ArrayList<Integer> indexesToCleanup = new ArrayList<>();

        for (int i = 0; i < scannedQuestions.size(); i++) {
            ScannedQuestion scannedQuestion = scannedQuestions.get(i);

            if (scannedQuestion.getScannedBubbles().size() == CHOICES_PER_QUESTION) {
                completeQuestionCount++;

                for (int j = 0; j < scannedQuestion.getScannedBubbles().size(); j++) {
                    ScannedBubble scannedBubble = scannedQuestion.getScannedBubbles().get(j);

                    bubbleXs[j] += scannedBubble.getX();
                    totalContourWidth += scannedBubble.getWidth();
                    totalContourHeight += scannedBubble.getHeight();
                }
            }
            else {
                indexesToCleanup.add(i);
            }
        }

        // completeQuestionCount > 0 keeps the divisions below from dividing by zero.
        if (indexesToCleanup.size() > 0 && completeQuestionCount > 0) {
            // Integer division, e.g. 2 complete rows with heights summing to 240 over 12 bubbles
            // give 20, so avgHeight becomes 16.
            int avgBubbleHeight = totalContourHeight / (completeQuestionCount * CHOICES_PER_QUESTION);

            // 80% multiplier to make sure we get any left-out bubbles
            int avgHeight = (int) (avgBubbleHeight * 0.8);
            // The integer division happens before the 0.8 multiply: widths summing to 250 over 12
            // bubbles give 20, then 16.
            int avgWidth = (int) ((totalContourWidth / (completeQuestionCount * CHOICES_PER_QUESTION)) * 0.8);

            // Finally update the X positions with the averaged positions
            int[] averagedXs = new int[CHOICES_PER_QUESTION];

            for (int column = 0; column < averagedXs.length; column++) {
                // Mean left edge of each column, e.g. sums 200 and 280 over 2 rows give 100 and
                // 140.
                averagedXs[column] = bubbleXs[column] / completeQuestionCount;
            }

            for (Integer indexToCleanup : indexesToCleanup) {
                ScannedQuestion flawedQuestion = scannedQuestions.get(indexToCleanup);

                // Too many bubbles: drop the ones that do not match the expected position and size
                if (flawedQuestion.getScannedBubbles().size() > CHOICES_PER_QUESTION) {
                    // Column 0's mean left edge is the minimum mid X; if the row still does not
                    // end with six bubbles, gradeQuadrant lists it as potentially flawed.
                    removeAdditionalBubbles(flawedQuestion, averagedXs[0], avgWidth, avgHeight);
                }
                else {
                    // Now that we know the expected pixel position of the bubbles,
                    // put each one into its respective position. The expected Y range starts
                    // at the top-most y position and spans the height of a bubble
                    ScannedBubble[] scannedBubbles = new ScannedBubble[CHOICES_PER_QUESTION];
                    // Top-most Y among bubbles matched so far in this row; stays -1 until the
                    // first match, so a missing bubble in a column before any match is not
                    // searched for.
                    int expectedY = -1;

                    for (int column = 0; column < CHOICES_PER_QUESTION; column++) {
                        // Each column's bin runs from its mean left edge to the next column's,
                        // matched by mid X: with means 100 and 140, a bubble with mid X 120 lands
                        // in this column.
                        int rangeFrom = averagedXs[column];
                        int rangeTo;
                        boolean bubbleFound = false;

                        // The last column has no next mean, so its bin extends to the right edge
                        // of the image.
                        if (column == CHOICES_PER_QUESTION - 1) {
                            rangeTo = image.cols();
                        }
                        else {
                            rangeTo = averagedXs[column + 1];
                        }

                        for (ScannedBubble scannedBubble : flawedQuestion.getScannedBubbles()) {
                            // Only the first bubble in the row's X order that falls in the bin is
                            // taken; others in the same bin are dropped from the row.
                            if (scannedBubble.getMidX() >= rangeFrom && scannedBubble.getMidX() < rangeTo) {
                                scannedBubbles[column] = scannedBubble;
                                bubbleFound = true;

                                if (expectedY == -1 || scannedBubble.getY() < expectedY) {
                                    expectedY = scannedBubble.getY();
                                }

                                break;
                            }
                        }

                        // We did not find a bubble, try to scan again the expected position
                        if (!bubbleFound && expectedY >= 0) {
                            // Band for the missing bubble's centre: from the top-most matched Y
                            // down one full average height, not the reduced 80% height.
                            int potentialMaxY = expectedY + avgBubbleHeight;

                            // Scans every contour of the quadrant, including ones already placed
                            // in rows, and takes the first whose centre lies in the band and whose
                            // box meets the 80% size limits.
                            for (MatOfPoint contour : contours) {
                                Rect rect = Imgproc.boundingRect(contour);
                                int midX = rect.x + rect.width / 2;
                                int midY = rect.y + rect.height / 2;

                                if (midX >= rangeFrom && midX < rangeTo
                                        && midY >= expectedY && midY <= potentialMaxY
                                        && rect.width >= avgWidth
                                        && rect.height >= avgHeight) {
                                    // A fresh zero mask for each check, so the fill count sees
                                    // only this contour.
                                    Mat mask = Mat.zeros(image.rows(), image.cols(), CvType.CV_8U);
                                    ScannedBubble scannedBubble = new ScannedBubble(contour);

                                    scannedBubble.Filled = this.isBubbleFilled(image, mask, contour, rect);
                                    mask.release();

                                    scannedBubbles[column] = scannedBubble;
                                    break;
                                }
                            }
                        }
                    }

                    // Keep the bubbles that were found, in position order
                    ArrayList<ScannedBubble> cleanScannedBubble = new ArrayList<>();

                    // Empty columns are skipped, so a row still missing a bubble keeps fewer than
                    // six entries and gradeQuadrant reports it as potentially flawed.
                    for (int column = 0; column < CHOICES_PER_QUESTION; column++) {
                        ScannedBubble scannedBubble = scannedBubbles[column];

                        if (scannedBubble != null) {
                            cleanScannedBubble.add(scannedBubble);
                        }
                    }

                    flawedQuestion.setScannedBubbles(cleanScannedBubble);
                }
            }
        }
    }

    /**
     * Keeps bubble-shaped contours: boxes larger than 12 by 12 pixels, width/height ratio 0.75 to
     * 1.25, starting right of a left margin. With RETR_TREE, a candidate is kept if it has no
     * parent, shares the parent last accepted through the area test, or its parent encloses more
     * than half the quadrant, so candidates nested in a small shape are dropped.
     */
    private ArrayList<MatOfPoint> findBubbleContoursInQuadrant(Mat quadrantGray) {
        ArrayList<MatOfPoint> bubbleContours = new ArrayList<>();
        ArrayList<MatOfPoint> allContours = new ArrayList<>();
        Mat hierarchy = new Mat();

        // For contour i, hierarchy holds next, previous, first child and parent at (0, i), which
        // is why index 3 is read below.
        Imgproc.findContours(quadrantGray, allContours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_NONE);

        double imageSize = quadrantGray.cols() * quadrantGray.rows();
        double maxContourSize = imageSize * 0.5;
        // Left margin of width / 12 + 4 pixels, e.g. 600 wide gives 54; contours whose box starts
        // at or left of it are skipped.
        int maxContourX = quadrantGray.cols() / QUESTIONS_PER_QUADRANT + 4;
        // Parent index last accepted through the area test; later candidates with that parent skip
        // the contourArea computation.
        int prevParent = -1;

        for (int i = 0; i < allContours.size(); i++) {
            MatOfPoint contour = allContours.get(i);
            Rect rect = Imgproc.boundingRect(contour);
            double ratio = (double) rect.width / rect.height;

            // Filter the contour
            if (rect.width > 12 && rect.height > 12 && ratio >= 0.75 && ratio <= 1.25 && rect.x > maxContourX) {
                int parentIndex = (int) hierarchy.get(0, i)[3];

                if (parentIndex == -1 || parentIndex == prevParent) {
                    // No parent, or the same parent as the last accepted contour: add it to the pool
                    bubbleContours.add(contour);
                }
                else {
                    // We have a new parent, only keep the contour if that parent is the
                    // outline of the quadrant itself
                    MatOfPoint parentContour = allContours.get(parentIndex);
                    double area = Imgproc.contourArea(parentContour);

                    // test for huge contour
                    if (area > maxContourSize) {
                        bubbleContours.add(contour);
                        prevParent = parentIndex;
                    }
                }
            }
        }

        // Only the hierarchy is released; the returned contours are used by the caller.
        hierarchy.release();
        return bubbleContours;
    }

    /**
     * Looks for the answer quadrants in the edge image: rectangles with area between 1/12 and 1/6
     * of the image and ratio limits 0.3 to 0.75, up to six. For example a 1000 by 1400 image
     * allows areas from about 116,667 to 233,333 pixels.
     */
    private ArrayList<MatOfPoint> findQuadrants(Mat image) throws NoPaperDetectedException {
        double imageSize = image.cols() * image.rows();
        double minArea = imageSize / 12.0;
        double maxArea = imageSize / 6.0;
        double minRatio = 0.3;
        double maxRatio = 0.75;

        ArrayList<MatOfPoint> quadrants = ImageUtils.findRectangles(image, minArea, maxArea, minRatio, maxRatio, MAX_QUADRANTS);

        // grade catches this and rejects with E_NO_PAPER_DETECTED.
        if (quadrants.size() < MAX_QUADRANTS) {
            // We do not have all quadrants, thus paper is not valid
            throw new NoPaperDetectedException();
        }

        return quadrants;
    }

    /**
     * Finds bubble contours in the binarised quadrant and groups them into repaired question rows.
     */
    private ArrayList<ScannedQuestion> findQuestionsInQuadrant(Mat quadrantImage) {
        ArrayList<MatOfPoint> scannedContours = this.findBubbleContoursInQuadrant(quadrantImage);

        return this.groupBubblesByQuestions(quadrantImage, scannedContours);
    }

    /**
     * Looks for one wide rectangle (area 1/15 to 1/6 of the image, ratio limits 2 to 6) in the
     * edge image and returns that area cut from the colored image as base64, or an empty string
     * when exactly one is not found. The edge image is derived from the colored one at the same
     * size, so the corner points apply to both.
     */
    private String findStudentInfo(Mat image, Mat coloredImage) {
        double imageSize = image.rows() * image.cols();
        double minArea = imageSize / 15.0f;
        double maxArea = imageSize / 6.0f;
        double minRatio = 2;
        double maxRatio = 6;

        ArrayList<MatOfPoint> rectangles = ImageUtils.findRectangles(image, minArea, maxArea, minRatio, maxRatio, 1);

        if (rectangles.size() == 1) {
            // We found a possible suitable rectangle, crop the image using ImageUtils.crop
            Mat croppedImage = new Mat();

            ImageUtils.crop(coloredImage, croppedImage, rectangles.get(0).toArray());
            String base64Image = ImageUtils.toBase64(croppedImage);

            croppedImage.release();
            return base64Image;
        }
        else {
            return "";
        }
    }

    /**
     * Builds two images from the input: an edge image (blur, Otsu threshold, Canny, 7 by 7
     * elliptical dilation) for locating rectangles, and the thresholded image, later opened with a
     * 4 by 4 kernel, for reading bubbles.
     */
    private GradedPaper gradePaper(Mat coloredImage, Integer[] expectedAnswers, Boolean fastGrading) throws InsufficientScannedQuestionsException, NoPaperDetectedException {
        Mat grayImage = new Mat();
        Mat thresholdedImage = new Mat();

        Imgproc.GaussianBlur(coloredImage, grayImage, new Size(5, 5), 0);
        // With THRESH_OTSU the 115 is ignored and the level comes from the histogram; Otsu needs a
        // single-channel 8-bit image, so coloredImage must be grayscale here, as the GRAY2RGB
        // conversion in processQuadrants also requires.
        Imgproc.threshold(grayImage, thresholdedImage, 115, 255, Imgproc.THRESH_OTSU);
        // Canny writes over the blurred image, which is no longer needed.
        Imgproc.Canny(thresholdedImage, grayImage, 0, 200);

        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(7, 7));
        Imgproc.dilate(grayImage, grayImage, kernel);
        GradedQuadrant[] gradedQuadrants;
        String studentInfo;

        try {
            ArrayList<MatOfPoint> quadrants = this.findQuadrants(grayImage);

            // One eighth of the image width is the comparator's parameter; the sorted order
            // decides which quadrant receives which 12-answer chunk.
            Collections.sort(quadrants, new QuadrantComparator(coloredImage.cols() / 8));

            // The 7 by 7 kernel is released before the variable is reassigned, otherwise its
            // native memory would not be freed by the finally block.
            kernel.release();
            kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(4, 4));
            // Opening removes small specks from the thresholded image before bubbles are read from
            // it.
            Imgproc.morphologyEx(thresholdedImage, thresholdedImage, Imgproc.MORPH_OPEN, kernel);

            gradedQuadrants = this.processQuadrants(quadrants, thresholdedImage, coloredImage, expectedAnswers);
            // Runs on the edge image, like findQuadrants, so rectangles come from the same
            // outlines.
            studentInfo = this.findStudentInfo(grayImage, coloredImage);
        }
        finally {
            kernel.release();
            thresholdedImage.release();
            grayImage.release();
        }

        String paperImage64 = "";

        // Callers pass skipPaperProcessing here, so the full page is encoded only when the paper
        // was extracted by grade.
        if (!fastGrading) {
            paperImage64 = ImageUtils.toBase64(coloredImage);
        }

        return new GradedPaper(paperImage64, gradedQuadrants, studentInfo);
    }

    /**
     * A row counts as correct only when it has six bubbles, exactly one is filled, and that one is
     * at the expected index. UserAnswers holds the filled index, or -1 when none or several are
     * filled or the row is incomplete; incomplete rows go to PotentialFlawedQuestions and get no
     * outline.
     */
    private GradedQuadrant gradeQuadrant(Mat coloredQuadrant, ArrayList<ScannedQuestion> scannedQuestions, Integer[] expectedAnswers) throws InsufficientScannedQuestionsException {
        // Extra scanned rows beyond the key are ignored; fewer rows than key entries aborts the
        // whole paper with E_INSUFFICIENT_SCANNED_QUESTIONS.
        if (expectedAnswers.length > scannedQuestions.size()) {
            // We do not have enough questions to grade
            throw new InsufficientScannedQuestionsException();
        }

        GradedQuadrant gradedQuadrant = new GradedQuadrant();

        gradedQuadrant.UserAnswers = new int[expectedAnswers.length];

        ArrayList<MatOfPoint> correctContours = new ArrayList<>();
        ArrayList<MatOfPoint> wrongContours = new ArrayList<>();

        for (int qIndex = 0; qIndex < expectedAnswers.length; qIndex++) {
            ScannedQuestion scannedQuestion = scannedQuestions.get(qIndex);
            ArrayList<ScannedBubble> scannedBubbles = scannedQuestion.getScannedBubbles();
            boolean userHasAnswerForQuestion = false;
            int numberOfUserBubbles = 0;
            gradedQuadrant.UserAnswers[qIndex] = -1;

            if (scannedBubbles.size() == CHOICES_PER_QUESTION) {
                for (int i = 0; i < scannedBubbles.size(); i++) {
                    ScannedBubble scannedBubble = scannedBubbles.get(i);

                    if (scannedBubble.Filled) {
                        gradedQuadrant.UserAnswers[qIndex] = i;
                        numberOfUserBubbles++;

                        if (i == expectedAnswers[qIndex]) {
                            userHasAnswerForQuestion = true;
                        }
                    }

                    // Stops at the second filled bubble; with fills at 1 and 3 the answer is -1,
                    // and userHasAnswerForQuestion may already be true, which is why the check
                    // below also requires exactly one.
                    if (numberOfUserBubbles > 1) {
                        gradedQuadrant.UserAnswers[qIndex] = -1;
                        break;
                    }
                }

                // A key value outside 0 to 5 throws here, and grade reports it as
                // E_UNEXPECTED_ERROR.
                ScannedBubble correctAnswerBubble = scannedBubbles.get(expectedAnswers[qIndex]);

                if (numberOfUserBubbles != 1 || !userHasAnswerForQuestion) {
                    // The expected bubble is outlined in both cases, so the image shows where the
                    // right answer was.
                    wrongContours.add(correctAnswerBubble.getContour());
                }
                else {
                    gradedQuadrant.Correct++;
                    correctContours.add(correctAnswerBubble.getContour());
                }
            }
            else {
                gradedQuadrant.PotentialFlawedQuestions.add(qIndex);
            }
        }

        Imgproc.drawContours(coloredQuadrant, correctContours, -1, new Scalar(0, 255, 0), 3);
        Imgproc.drawContours(coloredQuadrant, wrongContours, -1, new Scalar(0, 0, 255), 3);

        // Encoded after drawing, so the outlines are part of the returned image.
        gradedQuadrant.Image64 = ImageUtils.toBase64(coloredQuadrant);
        gradedQuadrant.ImageHeight = coloredQuadrant.rows();
        gradedQuadrant.ImageWidth = coloredQuadrant.width();

        return gradedQuadrant;
    }

    /**
     * Sorts contours with BubbleComparator, then starts a new row whenever a contour's top is at
     * least half its own height below the current row's first Y; for a row starting at y 100, a
     * 20-pixel-high bubble at y 110 starts the next row, one at y 109 does not. lastY changes only
     * when a row starts.
     */
    private ArrayList<ScannedQuestion> groupBubblesByQuestions(Mat quadrantImage, ArrayList<MatOfPoint> scannedContours) {
        ArrayList<ScannedQuestion> scannedQuestions = new ArrayList<>();
        ScannedQuestion nextScannedQuestion = new ScannedQuestion();
        Collections.sort(scannedContours, new BubbleComparator(10));

        // -1 marks that no contour has been seen yet.
        double lastY = -1;
        Mat mask = Mat.zeros(quadrantImage.rows(), quadrantImage.cols(), CvType.CV_8U);

        for (MatOfPoint contour : scannedContours) {
            ScannedBubble scannedBubble = new ScannedBubble(contour);
            Rect rect = Imgproc.boundingRect(contour);

            if (lastY < 0) {
                lastY = rect.y;
            }
            else {
                if (rect.y >= (lastY + rect.height / 2.0f)) {

                    scannedQuestions.add(nextScannedQuestion);
                    nextScannedQuestion = new ScannedQuestion();

                    lastY = rect.y;
                }
            }

            Imgproc.drawContours(mask, Arrays.asList(contour), -1, new Scalar(255, 255, 255), Imgproc.FILLED);
            Core.bitwise_and(quadrantImage, mask, mask);

            scannedBubble.Filled = this.isBubbleFilled(quadrantImage, mask, contour, rect);
            nextScannedQuestion.addScannedBubble(scannedBubble);
        }

        // Add last scanned question
        scannedQuestions.add(nextScannedQuestion);

        // The final row is always appended above, so an empty contour list still yields one empty
        // row; repair runs only once all rows exist because its averages come from every complete
        // row of the quadrant.
        this.cleanupFlawedQuestions(scannedQuestions, scannedContours, quadrantImage);

        mask.release();
        return scannedQuestions;
    }

    /**
     * Counts non-zero pixels of the inverted binary quadrant inside the filled contour, within its
     * bounding box, and calls the bubble filled above 72% of the box area; a 20 by 20 box needs
     * more than 288 pixels. The caller's mask is written in place.
     */
    private boolean isBubbleFilled(Mat quadrantImage, Mat mask, MatOfPoint contour, Rect rect) {
        Imgproc.drawContours(mask, Arrays.asList(contour), -1, new Scalar(255, 255, 255), Imgproc.FILLED);
        Core.bitwise_and(quadrantImage, mask, mask);

        // submat is a view into the mask, so releasing it frees only the header.
        Mat croppedMask = mask.submat(rect);
        double maskSize = rect.area() * 0.72;
        int numNonZeroPixels = Core.countNonZero(croppedMask);
        croppedMask.release();

        return numNonZeroPixels > maskSize;
    }

    /**
     * Splits the key into 12-answer chunks and grades one sorted quadrant per chunk, so a
     * 30-answer key gives chunks of 12, 12 and 6 graded in the first three quadrants. The working
     * Mats are reused across iterations and released in the finally block.
     */
    private GradedQuadrant[] processQuadrants(
            ArrayList<MatOfPoint> quadrants,
            Mat thresholdedImage,
            Mat coloredImage,
            Integer[] expectedAnswers) throws InsufficientScannedQuestionsException {
        ArrayList<Integer[]> expectedQuadrantAnswers = new ArrayList<>();
        Mat croppedGrayImage = new Mat();
        Mat croppedMaskedImage = new Mat();

        Mat kernel = new Mat();

        for (int i = 0; i < expectedAnswers.length; i += QUESTIONS_PER_QUADRANT) {
            expectedQuadrantAnswers.add(Arrays.copyOfRange(expectedAnswers, i, Math.min(expectedAnswers.length, i + QUESTIONS_PER_QUADRANT)));
        }

        GradedQuadrant[] gradedQuadrants = new GradedQuadrant[expectedQuadrantAnswers.size()];

        try {
            for (int i = 0; i < expectedQuadrantAnswers.size(); i++) {
                ImageUtils.crop(thresholdedImage, croppedGrayImage, quadrants.get(i).toArray());

                // Inverted Otsu makes ink and outlines non-zero, which the contour search and fill
                // count work on; the 60 is ignored by Otsu.
                Imgproc.threshold(croppedGrayImage, croppedMaskedImage, 60, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);

                // Releases the previous kernel before reassigning; on the first pass this is the
                // empty Mat made above.
                kernel.release();
                kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(3, 3));
                Imgproc.dilate(croppedMaskedImage, croppedMaskedImage, kernel);

                ArrayList<ScannedQuestion> scannedQuestions = this.findQuestionsInQuadrant(croppedMaskedImage);

                // croppedGrayImage is reused for the colored crop; three channels are needed to
                // draw coloured outlines.
                ImageUtils.crop(coloredImage, croppedGrayImage, quadrants.get(i).toArray());
                Imgproc.cvtColor(croppedGrayImage, croppedGrayImage, Imgproc.COLOR_GRAY2RGB);

                gradedQuadrants[i] = this.gradeQuadrant(croppedGrayImage, scannedQuestions, expectedQuadrantAnswers.get(i));
            }
        }
        finally {
            kernel.release();
            croppedGrayImage.release();
            croppedMaskedImage.release();
        }

        return gradedQuadrants;
    }

    /**
     * Removes answers with XPositions that are less than the minXPosition, or with a height and width
     * that are smaller than the minHeight and minWidth respectively
     *
     * @param scannedQuestion The scanned question to clean up
     * @param minXPosition    The minimum X position
     * @param minWidth        The minimum allowable width
     * @param minHeight       The minimum allowable height
     */
    private void removeAdditionalBubbles(ScannedQuestion scannedQuestion, int minXPosition, int minWidth, int minHeight) {
        if (scannedQuestion.getScannedBubbles().size() <= CHOICES_PER_QUESTION) {
            return;
        }

        ArrayList<ScannedBubble> bubblesToRemove = new ArrayList<>();

        for (ScannedBubble bubble : scannedQuestion.getScannedBubbles()) {
            // The X test uses the bubble's mid X: with minXPosition 100, a box from x 80 to 110
            // (mid 95) is removed.
            if (bubble.getMidX() < minXPosition || bubble.getWidth() < minWidth || bubble.getHeight() < minHeight) {
                bubblesToRemove.add(bubble);
            }
        }

        // Removal is done after the loop because removing from the list inside the for-each loop
        // would throw ConcurrentModificationException.
        scannedQuestion.removeScannedBubbles(bubblesToRemove);
    }

    /**
     * Encodes a Mat as base64 and sends it to JS under DEBUG_IMAGE_EVENT_NAME.
     */
    private void sendDebugImageEvent(Mat image) {
        String encodedImage = ImageUtils.toBase64(image);
        EventEmitterUtil.sendEvent(this.reactContext, DEBUG_IMAGE_EVENT_NAME, encodedImage);
    }

    /**
     * Sends any value to JS under the ConsoleLogEvent name.
     */
    private void sendLogEvent(Object message) {
        EventEmitterUtil.sendEvent(this.reactContext, "ConsoleLogEvent", message);
    }

    /**
     * Bridge method acting on the same pool that gradeThreaded posts to.
     */
    @ReactMethod
    public void clearThreadQueue() {
        GraderThreadPool.clearQueue();
    }

    /**
     * Name under which JS finds this module.
     */
    @Override
    public String getName() {
        return "RNOpenCvLibrary";
    }

    /**
     * Runs on the calling thread and settles the promise exactly once: resolves with the
     * GradedPaper as JSON, or rejects with one of the three codes. Without skipPaperProcessing the
     * photo is scaled, cropped to the paper, optionally adjusted and stretched; with it, the image
     * is loaded as grayscale and used as is.
     */
    public void grade(String imageAsBase64, ReadableArray inputAnswerKey, boolean skipPaperProcessing, double contrast, double brightness, Promise promise) {
        Mat coloredImage = null;

        try {
            // Key values are read as ints with no range check; gradeQuadrant relies on them being
            // 0 to 5.
            Integer[] expectedAnswers = new Integer[inputAnswerKey.size()];

            for (int i = 0; i < inputAnswerKey.size(); i++) {
                expectedAnswers[i] = inputAnswerKey.getInt(i);
            }

            if (skipPaperProcessing) {
                coloredImage = ImageUtils.loadImage(imageAsBase64, Imgcodecs.IMREAD_GRAYSCALE);
            }
            else {
                coloredImage = ImageUtils.loadImage(imageAsBase64, Imgcodecs.IMREAD_COLOR);

                ImageUtils.resizeToHeight(coloredImage, coloredImage, IMAGE_RESIZE_HEIGHT);
                // The result is reassigned, so the resized Mat is released and replaced by the
                // extracted paper, or by null when none is found.
                Mat resizedImage = coloredImage;
                coloredImage = ImageUtils.extractPaper(coloredImage, 5);
                resizedImage.release();

                if (coloredImage == null) {
                    // We do not have a valid paper, abort
                    throw new NoPaperDetectedException();
                }

                // convertScaleAbs computes the absolute value of pixel times contrast plus
                // brightness, saturated to 0 to 255; contrast 1.2 and brightness 10 turn 100 into
                // 130.
                if (contrast >= 1.0 || brightness > 0.0) {
                    Core.convertScaleAbs(coloredImage, coloredImage, contrast, brightness);
                }

                double ratio = (double) coloredImage.rows() / coloredImage.cols();

                // Pages with height/width below 1.3 are stretched to 1.4 times their width: 1000
                // by 1200 (ratio 1.2) becomes 1000 wide and 1400 high.
                if (ratio < 1.3) {
                    Imgproc.resize(coloredImage, coloredImage, new Size(coloredImage.cols(), coloredImage.cols() * 1.4));
                }
            }

            // skipPaperProcessing is passed as fastGrading.
            GradedPaper result = this.gradePaper(coloredImage, expectedAnswers, skipPaperProcessing);

            // Report the dimensions of the processed image
            result.ImageHeight = coloredImage.rows();
            result.ImageWidth = coloredImage.cols();

            // Gson serialises the result's fields into the JSON string sent to JS.
            promise.resolve(new Gson().toJson(result));
        }
        catch (NoPaperDetectedException e) {
            promise.reject(E_NO_PAPER_DETECTED, E_NO_PAPER_DETECTED);
        }
        catch (InsufficientScannedQuestionsException e) {
            promise.reject(E_INSUFFICIENT_SCANNED_QUESTIONS, E_INSUFFICIENT_SCANNED_QUESTIONS);
        }
        catch (Exception e) {
            // The stack trace is appended to the message so JS receives the full error text.
            StringWriter errors = new StringWriter();

            e.printStackTrace(new PrintWriter(errors));
            String errorStackTrace = errors.toString();

            promise.reject(E_UNEXPECTED_ERROR, e.getMessage() + System.lineSeparator() + errorStackTrace);
        }
        finally {
            // Null when loading threw before assignment or extractPaper found no paper.
            if (coloredImage != null) {
                coloredImage.release();
            }
        }
    }

    /**
     * Bridge entry point: the work is posted to GraderThreadPool and the promise is settled later
     * by grade when the job runs; parameters are final so the anonymous Runnable can capture them.
     */
    @ReactMethod
    public void gradeThreaded(final String imageAsBase64, final ReadableArray inputAnswerKey, final boolean skipPaperProcessing, final double contrast, final double brightness, final Promise promise) {
        GraderThreadPool.post(new Runnable() {
            @Override
            public void run() {
                grade(imageAsBase64, inputAnswerKey, skipPaperProcessing, contrast, brightness, promise);
            }
        });
    }
}
