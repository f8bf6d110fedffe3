/*
 * One answer option of a question: its id, its text and whether it is the right one.
 */
package com.torrerex.quizmix;

public class Answer {

    public int AnswerId;
    public String Answer;
    public boolean IsCorrect;

    public Answer(int AnswerId, String Answer, boolean IsCorrect) {
        this.AnswerId = AnswerId;
        this.Answer = Answer;
        this.IsCorrect = IsCorrect;
    }
}
