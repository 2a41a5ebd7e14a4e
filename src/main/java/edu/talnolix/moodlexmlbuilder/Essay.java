/*
 * Essay question model whose essayXML writes one Moodle XML question element: the fields shared by
 * all questions come from buildXMLQuestion in Question, followed by the response settings and one
 * graderinfo block per grader text, each carrying the images whose item number matches that
 * block's index.
 */
package edu.talnolix.moodlexmlbuilder;

import java.util.ArrayList;
import java.util.List;

public class Essay extends Question {
    //Grader data
    public List graderinfo = new ArrayList();
    /**
     * Each inner list groups image entries from ConverterUtilities.convertImage, whose third value
     * is the index of the graderinfo text the image belongs to.
     */
    public List<List> graderinfoImageList = new ArrayList<List>();
    //general fields
    String responseformat = "editor";
    int responsefieldlines = 15;
    int attachments = 0;
    
    public Essay(){
        super();
    }
    
    /**
     * The response settings come from the fields of the object this is called on, while grader
     * text and images come from the question argument.
     */
    public StringBuilder essayXML(Essay question){
        StringBuilder xmlQuestion = new StringBuilder("\t<!-- Essay Question -->\n");
        xmlQuestion.append("\t<question type=\"essay\">\n");
        buildXMLQuestion(xmlQuestion,question);
        //generic fields
        xmlQuestion.append("\t\t<responseformat>");
        xmlQuestion.append(responseformat);
        xmlQuestion.append("</responseformat>\n");
        xmlQuestion.append("\t\t<responsefieldlines>");
        xmlQuestion.append(responsefieldlines);
        xmlQuestion.append("</responsefieldlines>\n");
        xmlQuestion.append("\t\t<attachments>");
        xmlQuestion.append(attachments);
        xmlQuestion.append("</attachments>\n");
        for (int i=0; i<question.graderinfo.size(); i++){
            //<graderinfo>
            xmlQuestion.append("\t\t<graderinfo format=\"html\">\n");
            // The grader text is inserted into CDATA without escaping, so it may hold raw HTML.
            xmlQuestion.append("\t\t\t<text><![CDATA[<p>");
            xmlQuestion.append(question.graderinfo.get(i));
            xmlQuestion.append("</p>]]></text>\n");
            for (int j = 0; j<question.graderinfoImageList.size();j++){
                for (int k = 0; k<question.graderinfoImageList.get(j).size();k++){
                    // An image whose stored item number is "0" lands in the first graderinfo
                    // block, "1" in the second, and so on; an image whose number matches no index
                    // is not written.
                    if (getStrElement(question.graderinfoImageList.get(j).get(k).toString(),2).equals(String.valueOf(i))){
                        xmlQuestion.append("\t\t\t<file name=\"");
                        xmlQuestion.append(getStrElement(question.graderinfoImageList.get(j).get(k).toString(),0));
                        xmlQuestion.append("\" encoding=\"base64\">");
                        xmlQuestion.append(getStrElement(question.graderinfoImageList.get(j).get(k).toString(),1));
                        xmlQuestion.append("\t\t\t</file>\n");
                    }
                }
            }
            xmlQuestion.append("\t\t</graderinfo>\n");
        }
        xmlQuestion.append("\t</question>\n");
        return xmlQuestion;
    }
}
