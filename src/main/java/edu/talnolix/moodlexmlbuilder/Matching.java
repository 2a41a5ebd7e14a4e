/*
 * Matching question model whose matchingXML writes one Moodle XML question element: the fields
 * shared by all questions come from buildXMLQuestion in Question, then the three feedback blocks,
 * one subquestion per entry with its answer and files, and the hints. The list fields run in
 * parallel: subquestion, subquestionfile, subquestionfileBase64 and answer are read at the same
 * index, and every image list holds entries of file name, Base64 data and item number whose item
 * number picks the subquestion or hint they belong to.
 */
package edu.talnolix.moodlexmlbuilder;

import java.util.ArrayList;
import java.util.List;

public class Matching extends Question {
    public String correctfeedback = ""; 
    public String correctfeedbackFile = "";
    /**
     * Base64 text of the file named by correctfeedbackFile, written inside that file element.
     */
    public String correctfeedbackFileBase64 = "";
    public List<List>correctfeedbackImageList = new ArrayList<List>();
    public String partiallycorrectfeedback = ""; 
    public String partiallycorrectfeedbackFile = "";
    public String partiallycorrectfeedbackFileBase64 = "";
    public List<List>partiallycorrectfeedbackImageList = new ArrayList<List>();
    public String incorrectfeedback = ""; 
    public String incorrectfeedbackFile = "";
    public String incorrectfeedbackFileBase64 = "";
    public List<List>incorrectfeedbackImageList = new ArrayList<List>();
    /**
     * Indexes here line up with answer, subquestionfile and subquestionfileBase64; answer must be
     * at least as long as this list or the loop below throws IndexOutOfBoundsException.
     */
    public List subquestion = new ArrayList();
    public List<List>subquestionImageList = new ArrayList<List>();
    /**
     * Either empty, which skips per-subquestion files entirely, or at least as long as
     * subquestion, with "" marking a subquestion that has no file.
     */
    public List subquestionfile = new ArrayList();
    public List subquestionfileBase64 = new ArrayList();
    public List answer = new ArrayList();
    public List hint = new ArrayList();
    public List hintImage = new ArrayList();
    public List<List> hintImageList = new ArrayList<List>();
    /**
     * Both flags are written into every hint block, not per hint.
     */
    public boolean shownumcorrect = false;
    public boolean clearwrong = false;
    public Matching(){
        super();
    }
    
    /**
     * Feedback and subquestion data are read from the question argument, while the hint count and
     * both hint flags come from the object this is called on.
     */
    public StringBuilder matchingXML(Matching question){
        StringBuilder xmlQuestion = new StringBuilder("\t<!-- Match Question -->\n");
        xmlQuestion.append("\t<question type=\"matching\">\n");
        buildXMLQuestion(xmlQuestion,question);
        //correctfeedback
        if (!question.correctfeedback.equals("") || question.correctfeedbackImageList.size()>0){
            //<correctfeedback>
            xmlQuestion.append("\t\t<correctfeedback format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
            if (!question.correctfeedback.equals("")){
                xmlQuestion.append(question.correctfeedback);
            }
            xmlQuestion.append("</p>]]></text>\n");
            // Every image in this list is attached without an index check, since there is only one
            // correct feedback block.
            for (int i = 0; i<question.correctfeedbackImageList.size();i++){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(getStrElement(question.correctfeedbackImageList.get(i).toString(),0));
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(getStrElement(question.correctfeedbackImageList.get(i).toString(),1));
                xmlQuestion.append("\t\t\t</file>\n");
            }
            if (!question.correctfeedbackFile.equals("")){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(question.correctfeedbackFile);
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(question.correctfeedbackFileBase64);
                xmlQuestion.append("\t\t\t</file>\n");
            }
            xmlQuestion.append("\t\t</correctfeedback>\n");
        }
        
        //partially correctfeedback
        if (!question.partiallycorrectfeedback.equals("") || question.partiallycorrectfeedbackImageList.size()>0){
            //<partiallycorrectfeedback>
            xmlQuestion.append("\t\t<partiallycorrectfeedback format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
            if (!question.partiallycorrectfeedback.equals("")){
                xmlQuestion.append(question.partiallycorrectfeedback);
            }
            xmlQuestion.append("</p>]]></text>\n");
            for (int i = 0; i<question.partiallycorrectfeedbackImageList.size();i++){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(getStrElement(question.partiallycorrectfeedbackImageList.get(i).toString(),0));
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(getStrElement(question.partiallycorrectfeedbackImageList.get(i).toString(),1));
                xmlQuestion.append("\t\t\t</file>\n");
            }
            if (!question.partiallycorrectfeedbackFile.equals("")){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(question.partiallycorrectfeedbackFile);
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(question.partiallycorrectfeedbackFileBase64);
                xmlQuestion.append("\t\t\t</file>\n");
            }
            xmlQuestion.append("\t\t</partiallycorrectfeedback>\n");
        }
        
        //incorrect feedback
        if (!question.incorrectfeedback.equals("") || question.incorrectfeedbackImageList.size()>0){
            //<incorrectfeedback>
            xmlQuestion.append("\t\t<incorrectfeedback format=\"html\">\n");
            xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
            if (!question.incorrectfeedback.equals("")){
                xmlQuestion.append(question.incorrectfeedback);
            }
            xmlQuestion.append("</p>]]></text>\n");
            for (int i = 0; i<question.incorrectfeedbackImageList.size();i++){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(getStrElement(question.incorrectfeedbackImageList.get(i).toString(),0));
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(getStrElement(question.incorrectfeedbackImageList.get(i).toString(),1));
                xmlQuestion.append("\t\t\t</file>\n");
            }
            if (!question.incorrectfeedbackFile.equals("")){
                xmlQuestion.append("\t\t\t<file name=\"");
                xmlQuestion.append(question.incorrectfeedbackFile);
                xmlQuestion.append("\" encoding=\"base64\">");
                xmlQuestion.append(question.incorrectfeedbackFileBase64);
                xmlQuestion.append("\t\t\t</file>\n");
            }
            xmlQuestion.append("\t\t</incorrectfeedback>\n");
        }
     
        for (int i=0; i<question.subquestion.size(); i++){
            // An empty or null subquestion writes an empty text element without CDATA, but its
            // files and answer are still written.
            if (question.subquestion.get(i) == null || question.subquestion.get(i).equals("")){
                xmlQuestion.append("\t\t<subquestion format=\"html\">\n");
                xmlQuestion.append("\t\t\t<text>");
                xmlQuestion.append("</text>\n");
            }
            else{
                xmlQuestion.append("\t\t<subquestion format=\"html\">\n");
                xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
                xmlQuestion.append(question.subquestion.get(i));
                xmlQuestion.append("</p>]]></text>\n");
            }
            
            for (int j = 0; j<question.subquestionImageList.size();j++){
                for (int k = 0; k<question.subquestionImageList.get(j).size();k++){
                    // Only images whose stored item number equals this subquestion's index are
                    // attached, e.g. "2" goes under the third subquestion.
                    if (getStrElement(question.subquestionImageList.get(j).get(k).toString(),2).equals(String.valueOf(i))){
                        xmlQuestion.append("\t\t\t<file name=\"");
                        xmlQuestion.append(getStrElement(question.subquestionImageList.get(j).get(k).toString(),0));
                        xmlQuestion.append("\" encoding=\"base64\">");
                        xmlQuestion.append(getStrElement(question.subquestionImageList.get(j).get(k).toString(),1));
                        xmlQuestion.append("\t\t\t</file>\n");
                    }
                }
            }
            // The emptiness check guards the whole list, so get(i) on a non-empty list assumes one
            // entry per subquestion.
            if (!question.subquestionfile.isEmpty()){
                if (!question.subquestionfile.get(i).equals("")){
                    xmlQuestion.append("\t\t\t<file name=\"");
                    xmlQuestion.append(question.subquestionfile.get(i));
                    xmlQuestion.append("\" encoding=\"base64\">");
                    xmlQuestion.append(question.subquestionfileBase64.get(i));
                    xmlQuestion.append("\t\t\t</file>\n");
                }
            }
	    //<answer>
            xmlQuestion.append("\t\t\t<answer>\n");
            xmlQuestion.append("\t\t\t\t<text><![CDATA[");
            // The answer is placed in CDATA without the paragraph wrapper used for question and
            // feedback text.
            xmlQuestion.append(question.answer.get(i));
            xmlQuestion.append("]]></text>\n");
            xmlQuestion.append("\t\t\t</answer>\n");
            xmlQuestion.append("\t\t</subquestion>\n");
        }
        //hint
        if(hint.size()>0){
            // question.hint is read at each index of this object's hint list, so it must be at
            // least as long.
            for (int i=0; i<hint.size(); i++){
                xmlQuestion.append("\t\t<hint format=\"html\">\n");
                xmlQuestion.append("<text><![CDATA[<p>");
                xmlQuestion.append(question.hint.get(i));
                xmlQuestion.append("</p>]]></text>\n");
                for (int j = 0; j<question.hintImageList.size();j++){
                    for (int k = 0; k<question.hintImageList.get(j).size();k++){
                        // Hint images are matched to a hint by item number, in the same way as
                        // subquestion images.
                        if (getStrElement(question.hintImageList.get(j).get(k).toString(),2).equals(String.valueOf(i))){
                            xmlQuestion.append("\t\t\t<file name=\"");
                            xmlQuestion.append(getStrElement(question.hintImageList.get(j).get(k).toString(),0));
                            xmlQuestion.append("\" encoding=\"base64\">");
                            xmlQuestion.append(getStrElement(question.hintImageList.get(j).get(k).toString(),1));
                            xmlQuestion.append("\t\t\t</file>\n");
                        }
                    }
                }
                if (shownumcorrect){
                    xmlQuestion.append("\t\t\t<shownumcorrect/>\n");
                }
                //<clearwrong>
                if (clearwrong){
                    xmlQuestion.append("\t\t\t<clearwrong/>\n");
                }
                //</hint>
                xmlQuestion.append("\t\t</hint>\n");
            }
        }
        xmlQuestion.append("\t</question>\n");
        return xmlQuestion;
    }
}
