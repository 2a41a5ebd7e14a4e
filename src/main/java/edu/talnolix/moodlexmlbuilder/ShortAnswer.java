/*
 * Holds the parallel per-answer lists of a short-answer question and turns them into one Moodle
 * XML question element. shortAnswerXML writes the opening tags and lets the inherited
 * buildXMLQuestion add the shared parts. It then emits the usecase value, one answer element per
 * entry of answer, and one hint element per hint. Image lists are flattened entries whose element
 * 2 names the answer or hint index they attach to. Elements 0 and 1 of each entry give the file
 * name and its base64 content.
 */
package edu.talnolix.moodlexmlbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Class ShortAnswer instantiates objects created from Short Answer questions
 *
 * <pre>
 * Summary: This class extends Question to populate data needed for creating a short 
 *          answer question.
 * </pre>
 * 
 */

public class ShortAnswer extends Question {

	// declare class variables and defaults
	public int usecase = 0;

	/**
	 * Parallel to answer by index, so it needs at least as many entries as answer, or get(i)
	 * throws IndexOutOfBoundsException.
	 */
	public List fraction = new ArrayList();

	public List answer = new ArrayList();

	public List feedback = new ArrayList();

	public List feedbackfile = new ArrayList();

	public List feedbackfileBase64 = new ArrayList();

	/**
	 * Each inner list holds entries read through getStrElement. Element 0 is the file name,
	 * element 1 the base64 data and element 2 the answer index as text.
	 */
	public List<List> feedbackImageList = new ArrayList<List>();

	public List answerfile = new ArrayList();

	public List answerfileBase64 = new ArrayList();

	public List hint = new ArrayList();

	public List hintImage = new ArrayList();

	public List<List> hintImageList = new ArrayList<List>();	
	
	/**
	 * Summary: Reads the question data and outputs the ShortAnswer
	 * Question Type in Moodle xml format
	 * 
	 * @param question
	 *            the short answer question to convert
	 * @return the question as Moodle xml
	 */
	public StringBuilder shortAnswerXML(ShortAnswer question) {
		
		// The builder starts with an XML comment line, so the caller receives a ready-to-append
		// fragment.
		StringBuilder xmlQuestion = new StringBuilder("\t<!-- Short Answer Question -->\n");
		
		xmlQuestion.append("\t<question type=\"shortanswer\">\n");

		// The common question parts go in before any short-answer tags, so their order in the
		// output stays fixed.
		buildXMLQuestion(xmlQuestion, question);

		xmlQuestion.append("\t\t<usecase>").append(String.valueOf(question.usecase))
				.append("</usecase>\n");
		
		// For example, answers ["Paris", "paris"] with fractions ["100", "50"] give two answer
		// elements with fraction="100" and fraction="50".
		for (int i = 0; i < question.answer.size(); i++) {
			xmlQuestion.append("\t\t<answer fraction=\"").append(question.fraction.get(i))
					.append("\" format=\"html\">\n");
			xmlQuestion.append("\t\t\t<text><![CDATA[").append(question.answer.get(i)).append("]]></text>\n");

			// Feedback is written only when the feedback list has entries, and then
			// feedback.get(i) must exist for every answer index.
			if ((!question.feedback.isEmpty())  && 
					(question.feedback.size() > 0 || (question.feedbackImageList.size() > 0))){
				xmlQuestion.append("\t\t\t<feedback format=\"html\">\n");
				xmlQuestion.append("\t\t\t\t<text><![CDATA[<div><p>");
				if (question.feedback.size() > 0) {
					xmlQuestion.append(question.feedback.get(i));
				}
				xmlQuestion.append("</p></div>]]></text>\n");		
				
				// get xml for the feedback images of this answer
				for (int j = 0; j <  question.feedbackImageList.size(); j++) {
					for (int k = 0; k <  question.feedbackImageList.get(j).size(); k++) {
						// An entry whose element 2 is "1" is written only under the second answer
						// (i = 1). Entries for other indexes are skipped here.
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
				
				// An empty file name means no attachment for this answer. A non-empty name needs a
				// matching feedbackfileBase64 entry at the same index.
				if (!question.feedbackfile.isEmpty() && !question.feedbackfile.get(i).equals("")) {
					xmlQuestion.append("\t\t\t<file name=\"").append(question.feedbackfile.get(i)).append("\" encoding=\"base64\">")
					           .append(question.feedbackfileBase64.get(i)).append("\t\t\t</file>\n");
				}
				xmlQuestion.append("\t\t\t</feedback>\n");
			}
			xmlQuestion.append("\t\t</answer>\n");
		}
		// Hint images are matched the same way as feedback images, by comparing element 2 with the
		// hint index.
		if (hint.size() > 0) {
			for (int i = 0; i < hint.size(); i++) {
				xmlQuestion.append("\t\t<hint format=\"html\">\n");
				xmlQuestion.append("<text><![CDATA[<p>").append(question.hint.get(i)).append("</p>]]></text>\n");
				// get xml for images
				for (int j = 0; j < question.hintImageList.size(); j++) {
					for (int k = 0; k < question.hintImageList.get(j).size(); k++) {
						if (getStrElement( question.hintImageList.get(j).get(k).toString(), 2)
								.equals(String.valueOf(i))) {
							xmlQuestion.append("\t\t\t<file name=\"")
									   .append(getStrElement( question.hintImageList.get(j).get(k).toString(), 0))
									   .append("\" encoding=\"base64\">")
									   .append(getStrElement( question.hintImageList.get(j).get(k).toString(), 1))
							           .append("\t\t\t</file>\n");
						}
					}
				}
				xmlQuestion.append("\t\t</hint>\n");
			}
		}
		xmlQuestion.append("\t</question>\n");
		
		// The builder itself is returned, so the caller can append further questions to it.
		return xmlQuestion;

	}
}
