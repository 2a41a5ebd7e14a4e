/*
 * Turns a numerical question into an XML `<question type="numerical">` fragment. After the common
 * elements from Question.buildXMLQuestion, it writes one answer element per entry of answer, each
 * with its fraction, a tolerance element and optional feedback, then one hint element per hint.
 * Answer, fraction, tolerance and feedback data live in parallel lists indexed by answer position.
 * Images are tied to an answer or hint by the index field of their string form.
 */
package edu.talnolix.moodlexmlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are public and filled directly by the caller before numericalXML is called.
 */
public class Numerical extends Question{
    
    /**
     * Needs at least answer.size() entries; fraction.get(i) becomes the fraction attribute of
     * answer i.
     */
    public List fraction = new ArrayList();
    public String correctfeedback = "";
    public String correctfeedbackFile = "";
    public String correctfeedbackFileBase64 = "";
    public List<List> correctfeedbackImageList = new ArrayList<List>();
    public String incorrectfeedback = "";
    public String incorrectfeedbackFile = "";
    public String incorrectfeedbackFileBase64 = "";
    public List<List> incorrectfeedbackImageList = new ArrayList<List>();
    public List answer = new ArrayList();
    public List feedback = new ArrayList();
    public List feedbackfile = new ArrayList();
    public List feedbackfileBase64 = new ArrayList();
    public List<List> feedbackImageList = new ArrayList();
    public List answerfile = new ArrayList();
    public List answerfileBase64 = new ArrayList();
    public List hint = new ArrayList();
    public List hintImage = new ArrayList();
    public List<List> hintImageList = new ArrayList();
    /**
     * Needs an entry for every answer. Each value is converted with String.valueOf, so a Double
     * 0.5 is written as 0.5 and a null entry as the text null.
     */
    public List tolerance = new ArrayList();
    
    /**
     * Reads the argument's fields except the hint loop bound, which comes from this instance's
     * hint list, so the expected call is n.numericalXML(n).
     */
    public StringBuilder numericalXML(Numerical question){
        StringBuilder xmlQuestion = new StringBuilder("\t<!-- Numerical Question -->\n");
        xmlQuestion.append("\t<question type=\"numerical\">\n");
        buildXMLQuestion(xmlQuestion, question);
        for(int i = 0; i < question.answer.size(); i++){
            xmlQuestion.append("\t\t<answer fraction=\"").append(question.fraction.get(i)).append("\" format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[").append(question.answer.get(i)).append("]]></text>\n");
            
            // The tolerance element goes inside its answer element, right after the answer text.
            xmlQuestion.append("\t\t<tolerance>").append(String.valueOf(question.tolerance.get(i)));
            xmlQuestion.append("</tolerance>\n");
            // The first test requires a non-empty feedback list, so images alone never produce a
            // feedback element. Once feedback has entries, it needs one for every answer, and an
            // empty string still yields an element that wraps an empty paragraph.
            if(!question.feedback.isEmpty() && (question.feedback.size() > 0 || question.feedbackImageList.size() > 0)){
                xmlQuestion.append("\t\t\t<feedback format=\"html\">\n");
                xmlQuestion.append("\t\t\t\t<text><![CDATA[<div><p>");
                if(question.feedback.size() > 0){
                    xmlQuestion.append(question.feedback.get(i));
                }
                xmlQuestion.append("</p></div>]]></text>\n");
                for(int j = 0; j < question.feedbackImageList.size(); j++){
                    for(int k = 0; k < question.feedbackImageList.get(j).size(); k++){
                        if(getStrElement(question.feedbackImageList.get(j).get(k).toString(), 2).equals(String.valueOf(i))){
                            xmlQuestion.append("\t\t\t<file name=\"");
                            xmlQuestion.append(getStrElement(question.feedbackImageList.get(j).get(k).toString(), 0));
                            xmlQuestion.append("\" encoding=\"base64\">");
                            xmlQuestion.append(getStrElement(question.feedbackImageList.get(j).get(k).toString(), 1));
                            xmlQuestion.append("\t\t\t</file>\n");
                        }
                    }
                }
                // Optional per-answer file; feedbackfile may be empty, but once it has entries,
                // both it and feedbackfileBase64 must reach index i.
                if(!question.feedbackfile.isEmpty() && !question.feedbackfile.get(i).equals("")){
                    xmlQuestion.append("\t\t\t<file name=\"");
                    xmlQuestion.append(question.feedbackfile.get(i));
                    xmlQuestion.append("\" encoding=\"base64\">");
                    xmlQuestion.append(question.feedbackfileBase64.get(i));
                    xmlQuestion.append("\t\t\t</file>\n");
                }
                xmlQuestion.append("\t\t\t</feedback>\n");
            }
            xmlQuestion.append("\t\t</answer>\n");
        }
        // Hints carry text and index-matched images only; no shownumcorrect or clearwrong elements
        // are written here.
        if(hint.size() > 0){
            for(int i = 0; i < hint.size(); i++){
                xmlQuestion.append("\t\t<hint format=\"html\">\n");
                xmlQuestion.append("<text><![CDATA[<p>");
                xmlQuestion.append(question.hint.get(i));
                xmlQuestion.append("</p>]]></text>\n");
                for(int j = 0; j < question.hintImageList.size(); j++){
                    for(int k = 0; k < question.hintImageList.get(j).size(); k++){
                        if(getStrElement(question.hintImageList.get(j).get(k).toString(), 2).equals(String.valueOf(i))){
                            xmlQuestion.append("\t\t\t<file name=\"");
                            xmlQuestion.append(getStrElement(question.hintImageList.get(j).get(k).toString(), 0));
                            xmlQuestion.append("\" encoding=\"base64\">");
                            xmlQuestion.append(getStrElement(question.hintImageList.get(j).get(k).toString(), 1));
                            xmlQuestion.append("\t\t\t</file>\n");
                        }
                    }
                }
                xmlQuestion.append("\t\t</hint>\n");
            }
        }
        xmlQuestion.append("\t</question>\n");
        return xmlQuestion;
    }
}
