/*
 * Turns a multiple-choice question into an XML `<question type="multichoice">` fragment and
 * returns it as a StringBuilder. Question.buildXMLQuestion writes the shared elements first. This
 * class then adds the single flag, up to three overall feedback blocks, one answer element per
 * entry of answer, and one hint element per hint. Answer text, fractions, per-answer files and
 * per-answer feedback sit in parallel lists indexed by answer position. Each image entry's string
 * form carries a file name, base64 data and, for answer, feedback and hint images, the index of
 * the item it belongs to.
 */
package edu.talnolix.moodlexmlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Every setting is a public mutable field that the caller fills before calling multiChoiceXML;
 * nothing is checked, so list lengths and text go into the XML as given.
 */
public class MultiChoice extends Question {
    
    /**
     * Written through String.valueOf, so the element holds the literal text true or false.
     */
    public boolean single = true;
    public String correctfeedback = "";
    /**
     * Name of one extra attachment for the correct-feedback block, written with
     * correctfeedbackFileBase64 as its content, but only when the block itself appears, which
     * needs correctfeedback text or an image entry.
     */
    public String correctfeedbackFile = "";
    public String correctfeedbackFileBase64 = "";
    /**
     * Each entry's toString must split into at least two comma-separated fields: getStrElement
     * takes field 0 as the file name and field 1 as the base64 content.
     */
    public List<List> correctfeedbackImageList = new ArrayList<List>();
    public String partiallycorrectfeedback = "";
    public String partiallycorrectfeedbackFile = "";
    public String partiallycorrectfeedbackFileBase64 = "";
    public List<List> partiallycorrectfeedbackImageList = new ArrayList<List>();
    public String incorrectfeedback = "";
    public String incorrectfeedbackFile = "";
    public String incorrectfeedbackFileBase64 = "";
    public List<List> incorrectfeedbackImageList = new ArrayList<List>();
    public String answernumbering = "abc";
    /**
     * Parallel to answer: fraction.get(i) becomes the fraction attribute of answer i, so it needs
     * at least as many entries as answer or the loop throws IndexOutOfBoundsException.
     */
    public List fraction = new ArrayList();
    public List answer = new ArrayList();
    /**
     * Two levels deep: each inner list holds entries whose string form reads like "[name, data,
     * index]", and an entry is attached to answer i only when its index field equals the decimal
     * text of i, e.g. "2" for the third answer.
     */
    public List<List> answerImageList = new ArrayList<List>();
    /**
     * Either empty or at least as long as answer; an empty string at position i means answer i has
     * no extra file, and answerfileBase64.get(i) is read only when that name is non-empty.
     */
    public List answerfile = new ArrayList();
    public List answerfileBase64 = new ArrayList();
    /**
     * Either empty or at least as long as answer; an empty string at i suppresses the whole
     * feedback element for answer i, including its images and file.
     */
    public List feedback = new ArrayList();
    public List feedbackfile = new ArrayList();
    public List feedbackfileBase64 = new ArrayList();
    public List<List> feedbackImageList = new ArrayList();
    public List hint = new ArrayList();
    public List hintImage = new ArrayList();
    public List<List> hintImageList = new ArrayList();
    /**
     * When true, an empty shownumcorrect element is added inside every hint; clearwrong does the
     * same for clearwrong. Both flags are read from this instance, not from the argument of
     * multiChoiceXML.
     */
    public boolean shownumcorrect = false;
    public boolean clearwrong = false;
    
    /**
     * Reads the argument's fields, yet the hint loop takes its bound and flags from this instance,
     * so the expected call is q.multiChoiceXML(q). A new builder is returned on each call and the
     * question's fields are not changed.
     */
    public StringBuilder multiChoiceXML(MultiChoice question){
        StringBuilder xmlQuestion = new StringBuilder("\t<!-- Multichoice Question -->\n");
        xmlQuestion.append("\t<question type=\"multichoice\">\n");
        // Appends name, question text and its files, general feedback, grade, penalty, hidden and,
        // when questiontype is exactly "MultiChoice", shuffleanswers, before any
        // multichoice-specific element.
        buildXMLQuestion(xmlQuestion, question);
        xmlQuestion.append("\t\t<single>").append(String.valueOf(question.single)).append("</single>\n");
        // The block appears when there is text or at least one image; a non-empty
        // correctfeedbackFile alone does not cause it. With empty text and one image, the output
        // holds an empty paragraph followed by the file element.
        if(!question.correctfeedback.equals("") || question.correctfeedbackImageList.size() > 0){
            xmlQuestion.append("\t\t<correctfeedback format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
            if(!question.correctfeedback.equals("")){
                xmlQuestion.append(question.correctfeedback);
            }
            xmlQuestion.append("</p>]]></text>\n");
            for(int i = 0; i < question.correctfeedbackImageList.size(); i++){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(getStrElement(question.correctfeedbackImageList.get(i).toString(), 0));
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(getStrElement(question.correctfeedbackImageList.get(i).toString(), 1));
                xmlQuestion.append("\t\t\t</file>\n");
            }
            if(!question.correctfeedbackFile.equals("")){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(question.correctfeedbackFile);
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(question.correctfeedbackFileBase64);
                xmlQuestion.append("\t\t\t</file>\n");
            }
            xmlQuestion.append("\t\t</correctfeedback>\n");
        }
        // Follows the same rules as the correct-feedback block: written only with text or images,
        // images first, then the optional single file.
        if(!question.partiallycorrectfeedback.equals("") || question.partiallycorrectfeedbackImageList.size() > 0){
            xmlQuestion.append("\t\t<partiallycorrectfeedback format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
            if(!question.partiallycorrectfeedback.equals("")){
                xmlQuestion.append(question.partiallycorrectfeedback);
            }
            xmlQuestion.append("</p>]]></text>\n");
            for(int i = 0; i < question.partiallycorrectfeedbackImageList.size(); i++){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(getStrElement(question.partiallycorrectfeedbackImageList.get(i).toString(), 0));
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(getStrElement(question.partiallycorrectfeedbackImageList.get(i).toString(), 1));
                xmlQuestion.append("\t\t\t</file>\n");
            }
            if(!question.partiallycorrectfeedbackFile.equals("")){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(question.partiallycorrectfeedbackFile);
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(question.partiallycorrectfeedbackFileBase64);
                xmlQuestion.append("\t\t\t</file>\n");
            }
            xmlQuestion.append("\t\t</partiallycorrectfeedback>\n");
        }
        // The three overall feedback blocks come out in the fixed order correct, partially
        // correct, incorrect, each only when it has content.
        if(!question.incorrectfeedback.equals("") || question.incorrectfeedbackImageList.size() > 0){
            xmlQuestion.append("\t\t<incorrectfeedback format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
            if(!question.incorrectfeedback.equals("")){
                xmlQuestion.append(question.incorrectfeedback);
            }
            xmlQuestion.append("</p>]]></text>\n");
            for(int i = 0; i < question.incorrectfeedbackImageList.size(); i++){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(getStrElement(question.incorrectfeedbackImageList.get(i).toString(), 0));
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(getStrElement(question.incorrectfeedbackImageList.get(i).toString(), 1));
                xmlQuestion.append("\t\t\t</file>\n");
            }
            if(!question.incorrectfeedbackFile.equals("")){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(question.incorrectfeedbackFile);
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(question.incorrectfeedbackFileBase64);
                xmlQuestion.append("\t\t\t</file>\n");
            }
            xmlQuestion.append("\t\t</incorrectfeedback>\n");
        }
        // Written unescaped; the default "abc" applies unless the caller replaces it.
        xmlQuestion.append("\t\t<answernumbering>").append(question.answernumbering).append("</answernumbering>\n");
        // One answer element per entry of answer, in list order; answer text goes into CDATA as
        // given, with no paragraph wrapper, unlike the feedback text.
        for(int i = 0; i < question.answer.size(); i++){
            xmlQuestion.append("\t\t<answer fraction=\"").append(question.fraction.get(i)).append("\" format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[").append(question.answer.get(i)).append("]]></text>\n");
            // Every entry of every inner list is tested for each answer, so the work grows with
            // answers times total image entries. Entries whose index matches no answer are never
            // written.
            for(int j = 0; j < question.answerImageList.size(); j++){
                for(int k = 0; k < question.answerImageList.get(j).size(); k++){
                    if(getStrElement(question.answerImageList.get(j).get(k).toString(), 2).equals(String.valueOf(i))){
                        xmlQuestion.append("\t\t\t<file name=\"");
                        xmlQuestion.append(getStrElement(question.answerImageList.get(j).get(k).toString(), 0));
                        xmlQuestion.append("\" encoding=\"base64\">");
                        xmlQuestion.append(getStrElement(question.answerImageList.get(j).get(k).toString(), 1));
                        xmlQuestion.append("\t\t\t</file>\n");
                    }
                }
            }
            // The isEmpty check lets callers leave per-answer files out entirely; once answerfile
            // has entries, both it and answerfileBase64 must reach index i.
            if(!question.answerfile.isEmpty() && !question.answerfile.get(i).equals("")){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(question.answerfile.get(i));
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(question.answerfileBase64.get(i));
                xmlQuestion.append("\t\t\t</file>\n");
            }
            if(!question.feedback.isEmpty() && !question.feedback.get(i).equals("")){
                xmlQuestion.append("\t\t\t<feedback format=\"html\">\n");
                xmlQuestion.append("\t\t\t\t<text><![CDATA[<p>");
                if(question.feedback.size() > 0){
                    xmlQuestion.append(question.feedback.get(i));
                }
                xmlQuestion.append("</p>]]></text>\n");
                // Feedback images are matched to answer i through field 2 in the same way as
                // answer images, but they are written only when feedback text for i is non-empty.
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
        // Each hint becomes its own element, with images matched by index as for answers; the hint
        // text line carries no leading tabs.
        if(hint.size() > 0){
            for(int i = 0; i < hint.size(); i++){
                xmlQuestion.append("\t\t<hint format=\"html\">\n");
                xmlQuestion.append("<text><![CDATA[<p>");
                xmlQuestion.append(question.hint.get(i)).append("</p>]]></text>\n");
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
                // The flags are repeated inside every hint rather than written once for the
                // question, so three hints with shownumcorrect set give three shownumcorrect
                // elements.
                if(shownumcorrect){
                    xmlQuestion.append("\t\t\t<shownumcorrect/>\n");
                }
                if(clearwrong){
                    xmlQuestion.append("\t\t\t<clearwrong/>\n");
                }
                xmlQuestion.append("\t\t</hint>\n");
            }
        }
        // Closes only this question; the surrounding quiz element comes from buildXMLHeader and
        // closeQuiz.
        xmlQuestion.append("\t</question>\n");
        return xmlQuestion;
    }
}
