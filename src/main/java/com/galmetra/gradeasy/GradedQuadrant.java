/*
 * Result for one answer box. PotentialFlawedQuestions starts as an empty list, not null.
 */
package com.galmetra.gradeasy;

import java.util.ArrayList;

public class GradedQuadrant {
    public int[] UserAnswers;
    public int Correct;
    public ArrayList<Integer> PotentialFlawedQuestions = new ArrayList<>();
    public String Image64;
    public int ImageHeight;
    public int ImageWidth;
}
