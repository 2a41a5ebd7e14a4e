package edu.talnolix.moodlexmlbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class TrueFalse instantiates objects created from True False questions
 *
 * <pre>
 * Summary: This class extends Question to populate data needed for creating a True/False 
 *          question.
 * </pre>
 * 
 */

public class TrueFalse extends Question {

	// declare class variables and defaults
	public List fraction = new ArrayList();

	public List answer = new ArrayList();

	public List feedback = new ArrayList();

	public List feedbackfile = new ArrayList();

	public List feedbackfileBase64 = new ArrayList();

	public List<List> feedbackImageList = new ArrayList<List>();

	public String correctfeedback = "";

	public List<List> correctfeedbackImageList = new ArrayList<List>();

	public String incorrectfeedback = "";

	public List<List> incorrectfeedbackImageList = new ArrayList<List>();
	
	/**
	 * Summary: Reads the question data and outputs the True False
	 * Question Type in Moodle xml format
	 * 
	 * @param question
	 *            the true/false question to convert
	 * @return the question as Moodle xml
	 */
	public StringBuilder trueFalseXML(TrueFalse question) {
		
		// Index i in fraction, answer, feedback, feedbackfile and feedbackfileBase64 refers to the
		// same answer.
		StringBuilder xmlQuestion = new StringBuilder("\n\t<!-- TrueFalse Question -->\n");
		
		xmlQuestion.append("\t<question type=\"truefalse\">\n");

		buildXMLQuestion(xmlQuestion, question);
		// now build answers
		for (int i = 0; i < question.answer.size(); i++) {
			xmlQuestion.append("\t\t<answer fraction=\"").append(question.fraction.get(i))
					.append("\" format=\"moodle_auto_format\">\n");
			// Locale.US keeps the case mapping independent of the default locale, so "TRUE" or
			// "True" always becomes "true".
			xmlQuestion.append("\t\t\t<text>").append(question.answer.get(i).toString().toLowerCase(Locale.US))
					.append("</text>\n");
			
			// Feedback is written only for answers whose feedback entry is non-empty. When
			// feedback has entries, it must have one for each answer.
			if (!question.feedback.isEmpty() && !question.feedback.get(i).equals("")) {
				xmlQuestion.append("\t\t\t<feedback format=\"html\">\n");
				xmlQuestion.append("\t\t\t\t<text><![CDATA[<p>");
				if (question.feedback.size() > 0) {
					xmlQuestion.append(question.feedback.get(i));
				}
				xmlQuestion.append("</p>]]></text>\n");
				
				// get xml for the feedback images of this answer
				for (int j = 0; j <  question.feedbackImageList.size(); j++) {
					for (int k = 0; k <  question.feedbackImageList.get(j).size(); k++) {
						// Element 2 of each image entry, compared as text, selects the answer
						// index. Element 0 is the file name and element 1 the base64 data.
						if (getStrElement(question.feedbackImageList.get(j).get(k).toString(), 2)
								.equals(String.valueOf(i))) {
							xmlQuestion.append("\t\t\t<file name=\"")
							   .append(getStrElement( question.feedbackImageList.get(j).get(k).toString(), 0))
							   .append("\" encoding=\"base64\">")
							   .append(getStrElement( question.feedbackImageList.get(j).get(k).toString(), 1))
							   .append("\t\t\t</file>\n");
						}
					}
				}
				
				// An empty name means no file for this answer. feedbackfileBase64 must hold the
				// data at the same index.
				if (!question.feedbackfile.isEmpty() && !question.feedbackfile.get(i).equals("")) {
					xmlQuestion.append("\t\t\t<file name=\"").append(question.feedbackfile.get(i)).append("\" encoding=\"base64\">")
					           .append(question.feedbackfileBase64.get(i)).append("\t\t\t</file>\n");
				}
				xmlQuestion.append("\t\t\t</feedback>\n");
			}
			xmlQuestion.append("\t\t</answer>\n");
		}

		xmlQuestion.append("\t</question>\n");
		return xmlQuestion;
						
	}

}
