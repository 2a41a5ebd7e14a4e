/*
 * Holds the fields and XML helpers shared by the question types. buildXMLHeader produces the XML
 * declaration, the opening quiz tag and a category entry. Subclasses then append their own
 * question fragments, using buildXMLQuestion for the common elements, and closeQuiz returns the
 * closing tag; the pieces must be joined in that order to form one quiz document. getStrElement
 * pulls the file name, base64 data and owner index out of the string form of the image entry lists
 * that the builders walk.
 */
package edu.talnolix.moodlexmlbuilder;

import com.stevesoft.pat.Regex;

import java.util.ArrayList;
import java.util.List;

public abstract class Question {
    
    /**
     * buildXMLQuestion compares this field with "MultiChoice" to decide whether shuffleanswers is
     * written; the default empty string leaves it out.
     */
    public String questiontype = "";
    public String name = "";
    public String questiontext = "";
    //question file
    public String questionfile = "";
    public String questionfileBase64 = "";
    /**
     * Each entry's string form must split into at least two comma-separated fields; fields 0 and 1
     * become the file name and content inside the question text.
     */
    public List<List> questionImageList = new ArrayList<List>();
    
    public String generalfeedback = "";
    /**
     * Written only when generalfeedback text is non-empty; images on their own are dropped.
     */
    public List generalfeedbackImageList = new ArrayList();
    /**
     * Written through String.valueOf, so the defaults appear as 1.0 and 0.1.
     */
    public float defaultgrade = 1f;
    public float penalty = .1f;
    /**
     * Written as an integer, so the element holds a number such as 0 or 1, and only for
     * questiontype "MultiChoice".
     */
    public int shuffleanswers = 0;
    
    /**
     * Static and independent of any question; category is inserted unescaped after the $course$/
     * prefix, so "Week1" gives $course$/Week1.
     */
    public static StringBuilder buildXMLHeader(String category){
        StringBuilder xmlHeader = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlHeader.append("<!-- ******************* Example Technical Institute ****************** -->\n");
        xmlHeader.append("<!-- *********************** Anytown, ST, USA ********************** -->\n");
        xmlHeader.append("<!-- ********************* Moodle XML Builder ******************** -->\n");
        xmlHeader.append("<!-- ********************* Developer: Jane Doe ********************* -->\n");
        xmlHeader.append("<quiz>\n\n");
        xmlHeader.append("\t<!-- Quiz Category  -->\n");
        xmlHeader.append("\t<question type=\"category\">\n");
        xmlHeader.append("\t\t<category>\n");
        xmlHeader.append("\t\t\t<text>$course$/").append(category).append("</text>\n");
        xmlHeader.append("\t\t</category>\n");
        xmlHeader.append("\t</question>\n\n");
        
        return xmlHeader;
    }
    /**
     * Picks one comma-separated field from a list's string form such as "[name, data, index]",
     * stripping the surrounding brackets from the first and third fields.
     */
    protected static String getStrElement(String str, int position){
        Regex r = new Regex();
        // Splits on every comma, so a field that itself contains a comma shifts the later fields.
        // For "[a.png, DATA, 2]", position 0 gives "a.png", position 1 gives " DATA" with its
        // leading space kept, and position 2 gives "2"; any other position returns the input
        // unchanged.
        String[] tokens = str.split(",");
        if(position == 0){
            r = new Regex("\\[", "");
            str = r.replaceAll(tokens[0]).trim();        
        }
        else if(position == 1){
            str = tokens[1];
        }
        else if(position == 2){
            r = new Regex("\\]", "");
            str = r.replaceAll(tokens[2]).trim();
        }
        return str;
    }

    /**
     * Appends to the builder it is given and returns that same builder; subclasses call it right
     * after their opening question tag, so it fixes the order name, question text, general
     * feedback, grade, penalty, hidden, shuffleanswers.
     */
    protected static StringBuilder buildXMLQuestion(StringBuilder baseQuestion, Question question){
        baseQuestion.append("\t\t<name>\n");
        baseQuestion.append("\t\t\t<text><![CDATA[").append(question.name).append("]]></text>\n");
        baseQuestion.append("\t\t</name>\n");
        baseQuestion.append("\t\t<questiontext format=\"html\">\n");
        baseQuestion.append("\t\t\t<text><![CDATA[<p>").append(question.questiontext).append("</p>]]></text>\n");
        for(int i = 0; i < question.questionImageList.size(); i++){
            baseQuestion.append("\t\t\t<file name=\"");
            baseQuestion.append(getStrElement(question.questionImageList.get(i).toString(), 0));
            baseQuestion.append("\" encoding=\"base64\">");
            baseQuestion.append(getStrElement(question.questionImageList.get(i).toString(), 1));
            baseQuestion.append("\t\t\t</file>\n");
        }
        // One extra file placed after the image entries, with questionfileBase64 as its content.
        if(!question.questionfile.isEmpty() && !question.questionfile.equals("")){
            baseQuestion.append("\t\t\t<file name=\"");
            baseQuestion.append(question.questionfile);
            baseQuestion.append("\" encoding=\"base64\">");
            baseQuestion.append(question.questionfileBase64);
            baseQuestion.append("\t\t\t</file>\n");
        }
        baseQuestion.append("\t\t</questiontext>\n");
        if(!question.generalfeedback.equals("")){
            baseQuestion.append("\t\t<generalfeedback format=\"html\">\n");
            baseQuestion.append("\t\t\t<text><![CDATA[<p>").append(question.generalfeedback).append("</p>]]></text>\n");
            if(question.generalfeedbackImageList.size() > 0){
                for(int i = 0; i < question.generalfeedbackImageList.size(); i++){
                    baseQuestion.append("\t\t\t<file name=\"");
                    baseQuestion.append(getStrElement(question.generalfeedbackImageList.get(i).toString(), 0));
                    baseQuestion.append("\" encoding=\"base64\">");
                    baseQuestion.append(getStrElement(question.generalfeedbackImageList.get(i).toString(), 1));
                    baseQuestion.append("\t\t\t</file>\n");
                }
            }
            baseQuestion.append("\t\t</generalfeedback>\n");
        }
        baseQuestion.append("\t\t<defaultgrade>").append(String.valueOf(question.defaultgrade)).append("</defaultgrade>\n");
        baseQuestion.append("\t\t<penalty>").append(String.valueOf(question.penalty)).append("</penalty>\n");
        // Always 0; no field controls it.
        baseQuestion.append("\t\t<hidden>0</hidden>\n");
        if(question.questiontype.equals("MultiChoice")){
            baseQuestion.append("\t\t<shuffleanswers>").append(String.valueOf(question.shuffleanswers)).append("</shuffleanswers>\n");
        }
        
        return baseQuestion;
    }
    /**
     * closes the XML quiz file.
     * @return the closing quiz tag
     */
    public String closeQuiz(){
        return "\n</quiz>";
    }
}
