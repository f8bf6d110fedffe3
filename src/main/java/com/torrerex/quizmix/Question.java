/*
 * One quiz question: its id, its text and its answer options, one of which the tests find through
 * IsCorrect.
 */
package com.torrerex.quizmix;

import java.util.ArrayList;

public class Question {

    public int QuestionId;
    public String Question;
    public ArrayList<Answer> Answers;

    public Question(int QuestionId, String Question, ArrayList<Answer> Answers) {
        this.QuestionId = QuestionId;
        this.Question = Question;
        this.Answers = Answers;
    }
}
