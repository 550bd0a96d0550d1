/*
 * Result for one graded sheet, which the tests decode from JSON. The constructor sets three fields
 * and leaves ImageHeight and ImageWidth at zero.
 */
package com.galmetra.gradeasy;

public class GradedPaper {
    public String PaperImage64;
    public GradedQuadrant[] GradedQuadrants;
    public String StudentInfo;
    public int ImageHeight;
    public int ImageWidth;

    public GradedPaper(String paperImage64, GradedQuadrant[] gradedQuadrants, String studentInfo) {
        this.PaperImage64 = paperImage64;
        this.GradedQuadrants = gradedQuadrants;
        this.StudentInfo = studentInfo;
    }
}
