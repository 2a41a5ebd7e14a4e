/*
 * Converts a zipped export of question pools into one quiz XML file. ParseBlackboard6XML unpacks
 * the zip beside itself, findFiles gathers every .dat file below that folder, and each pool is
 * parsed with XOM. Each QUESTION_ child of a pool is copied into the builder for its type, and the
 * XML that builder returns is appended to a single writer, which is opened when the first pool is
 * seen. The output streams, the list of found files and the progress value are instance fields
 * shared by the whole loop. The unpacked folder is removed on every return path except a stop.
 */
package edu.talnolix.moodlexml;

import com.stevesoft.pat.Regex;

import edu.talnolix.moodlexmlbuilder.Essay;
import edu.talnolix.moodlexmlbuilder.Matching;
import edu.talnolix.moodlexmlbuilder.MultiChoice;
import edu.talnolix.moodlexmlbuilder.Question;
import edu.talnolix.moodlexmlbuilder.ShortAnswer;
import edu.talnolix.moodlexmlbuilder.TrueFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

/**
 * <b>Blackboard6Converter.java: </b>
 * <p>
 * Blackboard6Converter.java converts the Blackboard 6.0-7.0 export of a test
 * generator. The input file is a zip file whose .dat files are Blackboard
 * "pool" documents (root element POOL). The .dat files are extracted from the
 * zip file into a folder, each pool question is parsed and stored in an
 * instance of the matching question builder, and all of them are written to
 * one Moodle XML file.
 * </p>
 */

public class Blackboard6Converter {

	/**
	 * Progress of the current conversion, from 0 to 100. Each return path of
	 * ParseBlackboard6XML sets it to 100.
	 */
	public int percentComplete = 0;

	/**
	 * The folder the zip was unpacked into, named like the zip without its last four characters.
	 */
	public File zipFileFolder;
	public File outFile;
	/**
	 * The output file's stream and its UTF-8 writer. Both stay null until the first pool is found,
	 * and they are closed after the last file.
	 */
	public FileOutputStream outFileStream;
	public OutputStreamWriter xmlOutFile;
	/**
	 * Set by the task's stop() when the run is cancelled. The conversion then returns quietly
	 * and the task removes what it left behind.
	 */
	public volatile boolean stopped = false;

	/**
	 * Streams of the .dat file being read. Both are closed right after XOM builds the document,
	 * before any output is written for it.
	 */
	private FileInputStream inFileStream;
	private InputStreamReader xmlInFile;
	private File inFile;

	/**
	 * Absolute paths of the .dat files found by findFiles.
	 */
	protected List<String> inputFiles = new ArrayList<String>();

	/**
	 * Converts the Blackboard 6.0-7.0 pools of a zip file to one moodle XML
	 * file
	 * 
	 * @param zipFileName
	 *            the zip filename to convert
	 * @param outFileName
	 *            the moodle XML file to create
	 * @param namePrefix
	 *            the prefix to be prepended to every questions name. i.e.
	 *            Chapter 4 quiz Note: There is a one character space after the
	 *            prefix
	 */
	public void ParseBlackboard6XML(String zipFileName, String outFileName,
			String namePrefix) {
		// The header is written once, with the title of the first pool.
		boolean headerPresent = false;
		// A zip that cannot be read leaves the folder named below empty or missing. A missing
		// folder ends in the else branch at the bottom.
		FileUtilities.extractFolder(zipFileName);
		// Drops the ".zip" extension by length, so "C:/x/pool.zip" gives "C:/x/pool". A name of
		// exactly four characters gives "", which becomes the current folder.
		String rootDir = zipFileName.substring(0, zipFileName.length() - 4);
		rootDir = (rootDir == null || rootDir.equals("")) ? "." : rootDir;
		zipFileFolder = new File(rootDir);
		// list() returns null when the folder does not exist, which is how an unreadable zip is
		// noticed.
		String[] fileList = zipFileFolder.list();

		if (fileList != null) {

			// The wildcard becomes "^.*\.dat$", so only names ending in .dat match, and
			// setIgnoreCase lets ".DAT" match as well.
			Regex r = new Regex(FileUtilities.convert("*.dat"));
			r.setIgnoreCase(true);
			findFiles(rootDir, r, fileList);
			// With no pool files at all, the user is told and the folder is removed. The progress
			// is set to 100 so that a caller polling percentComplete sees the run end.
			if (inputFiles.isEmpty()) {
				JOptionPane
						.showMessageDialog(
								new JFrame(),
								"There was an error locating the required file."
										+ "\nEnsure you selected the zip file exported by"
										+ "\nyour test generator and please try again?",
								"File Not Found", JOptionPane.ERROR_MESSAGE);
				FileUtilities.removeDirectory(zipFileFolder);
				percentComplete = 100;
				return;
			}

			// Files are read in the order findFiles found them, which follows the folder listings.
			// z also drives the progress arithmetic below.
			for (int z = 0; z < inputFiles.size(); z++) {
				try {
					// Checked before each file, so a stop between files writes nothing more.
					if (stopped) {
						return;
					}
					inFile = new File(inputFiles.get(z));
					inFileStream = new FileInputStream(inFile);
					xmlInFile = new InputStreamReader(inFileStream, "UTF8");
					// A malformed file raises ParsingException here, which ends the whole program
					// in its handler below.
					Document doc = new Builder().build(xmlInFile);
					xmlInFile.close();
					inFileStream.close();
					Element root = doc.getRootElement();

					// A .dat file that is not a pool is skipped.
					if (root.getLocalName().equals("POOL")) {
						// The output file is created only once a pool is seen, so a zip whose .dat
						// files hold no pool produces no output file.
						if (!headerPresent) {
							outFile = new File(outFileName);
							outFileStream = new FileOutputStream(outFile);
							xmlOutFile = new OutputStreamWriter(outFileStream,
									"UTF8");
							Element title = root.getFirstChildElement("TITLE");
							// A missing TITLE gives an empty header title instead of a
							// NullPointerException.
							xmlOutFile.write(Question.buildXMLHeader(
									title == null ? "" : title.getAttributeValue("value")).toString());
							headerPresent = true;
						}

						// Points by question id, from the question list
						Map<String, String> pointsByID = new HashMap<String, String>();
						// Points live in QUESTIONLIST, not on the question elements, and are
						// matched to them by id. A pool without that list gives every question 1
						// point.
						Element questionList = root.getFirstChildElement("QUESTIONLIST");
						if (questionList != null) {
							Elements listed = questionList.getChildElements("QUESTION");
							for (int j = 0; j < listed.size(); j++) {
								pointsByID.put(listed.get(j).getAttributeValue("id"),
										listed.get(j).getAttributeValue("points"));
							}
						}

						// Collects every QUESTION_ child, including types that no branch below
						// handles. Those still count in the name numbering and the progress, but
						// they write nothing.
						List<Element> questions = new ArrayList<Element>();
						Elements children = root.getChildElements();
						for (int j = 0; j < children.size(); j++) {
							if (children.get(j).getLocalName().startsWith("QUESTION_")) {
								questions.add(children.get(j));
							}
						}

						for (int i = 0; i < questions.size(); i++) {
							if (stopped) {
								return;
							}
							Element questionElement = questions.get(i);
							String questionType = questionElement.getLocalName();
							// Only multiple answer questions are not single. The flag also chooses
							// the fraction share below.
							boolean single = !questionType.equals("QUESTION_MULTIPLEANSWER");
							StringBuilder questionXML = new StringBuilder();

							List<List> questionImageInfo = new ArrayList<List>();
							// value returns "" for a missing BODY or TEXT, so convertText always
							// gets a string.
							String questionText = convertText(
									value(questionElement.getFirstChildElement("BODY"), "TEXT"),
									0, questionImageInfo, fileList, rootDir);
							// Numbered by position i among all question elements, padded to the
							// width of their count.
							String name = questionName(namePrefix, i, questions.size(), questionText);
							float points = 1;
							// A question missing from QUESTIONLIST makes Float.valueOf receive
							// null, which throws NullPointerException. Text that is not a number
							// throws NumberFormatException. Both fall back to 1 point.
							try {
								points = Float.valueOf(pointsByID.get(questionElement
										.getAttributeValue("id"))).floatValue();
							} catch (NullPointerException ex) {
								points = 1;
							} catch (NumberFormatException ex) {
								points = 1;
							}

							// Answers in document order; index j means the same answer in every
							// array, and answer images carry j as their item number.
							Elements answerElements = questionElement.getChildElements("ANSWER");
							String[] answer = new String[answerElements.size()];
							String[] answerID = new String[answerElements.size()];
							// All answers add their images to this one list, wrapped once in
							// answerImageInfo. The builders therefore receive a list holding a
							// single list of every answer image.
							List answerImages = new ArrayList();
							List<List> answerImageInfo = new ArrayList<List>();
							answerImageInfo.add(answerImages);
							for (int j = 0; j < answerElements.size(); j++) {
								answerID[j] = answerElements.get(j).getAttributeValue("id");
								answer[j] = convertText(value(answerElements.get(j), "TEXT"),
										j, answerImages, fileList, rootDir);
							}

							Element gradable = questionElement.getFirstChildElement("GRADABLE");
							// A question without GRADABLE gets an empty detached element. The
							// lookups below then find no correct answers and empty feedback
							// instead of failing.
							gradable = (gradable == null) ? new Element("GRADABLE") : gradable;
							Elements correctAnswers = gradable.getChildElements("CORRECTANSWER");
							List<String> correctID = new ArrayList<String>();
							for (int j = 0; j < correctAnswers.size(); j++) {
								// Correct answers are named by answer id, so the order of answers
								// does not matter. A pool listing False before True still marks
								// True correct when its id is named.
								correctID.add(correctAnswers.get(j).getAttributeValue("answer_id"));
							}
							List<List> correctFeedbackImageInfo = new ArrayList<List>();
							String correctFeedback = convertText(
									value(gradable, "FEEDBACK_WHEN_CORRECT"), 0,
									correctFeedbackImageInfo, fileList, rootDir);
							List<List> incorrectFeedbackImageInfo = new ArrayList<List>();
							String incorrectFeedback = convertText(
									value(gradable, "FEEDBACK_WHEN_INCORRECT"), 0,
									incorrectFeedbackImageInfo, fileList, rootDir);

							// A correct answer gets 100, or on a multiple answer question an
							// equal share of 100; every fill in the blank answer is accepted.
							String[] fraction = new String[answer.length];
							// Example: three correct answers on a multiple answer question get
							// 100/3, rounded to "33.33" each. When single is set, a correct answer
							// gets "100.0".
							String share = single ? "100.0" : ConverterUtilities
									.roundTwoDecimals((float) 100 / correctID.size());
							for (int j = 0; j < answer.length; j++) {
								fraction[j] = (questionType.equals("QUESTION_FILLINBLANK")
										|| correctID.contains(answerID[j])) ? share : "0.0";
							}

							// The question element's name chooses the builder. The penalty and
							// shuffle values set in each branch are fixed per type.
							if (questionType.equals("QUESTION_MULTIPLECHOICE")
									|| questionType.equals("QUESTION_MULTIPLEANSWER")) {
								MultiChoice questionBuilder = new MultiChoice();
								setQuestion(questionBuilder, name, questionText, questionImageInfo, points);
								questionBuilder.correctfeedback = correctFeedback;
								questionBuilder.correctfeedbackImageList = correctFeedbackImageInfo;
								questionBuilder.incorrectfeedback = incorrectFeedback;
								questionBuilder.incorrectfeedbackImageList = incorrectFeedbackImageInfo;
								questionBuilder.answer = Arrays.asList(answer);
								questionBuilder.fraction = Arrays.asList(fraction);
								questionBuilder.answerImageList = answerImageInfo;
								questionBuilder.penalty = (float) 0.33;
								questionBuilder.shuffleanswers = 0;
								questionBuilder.single = single;
								questionXML.append(questionBuilder.multiChoiceXML(questionBuilder));
							} else if (questionType.equals("QUESTION_TRUEFALSE")) {
								TrueFalse questionBuilder = new TrueFalse();
								setQuestion(questionBuilder, name, questionText, questionImageInfo, points);
								questionBuilder.correctfeedback = correctFeedback;
								questionBuilder.correctfeedbackImageList = correctFeedbackImageInfo;
								// As for Blackboard 7.1+, the correct feedback without its
								// leading "correct" becomes the general feedback.
								questionBuilder.generalfeedback = new Regex("(?i)correct", "")
										.replaceAllRegion(correctFeedback, 0, 7).trim();
								// The same image list object serves both the correct and the
								// general feedback.
								questionBuilder.generalfeedbackImageList = correctFeedbackImageInfo;
								questionBuilder.incorrectfeedback = incorrectFeedback;
								questionBuilder.incorrectfeedbackImageList = incorrectFeedbackImageInfo;
								questionBuilder.answer = Arrays.asList(answer);
								questionBuilder.fraction = Arrays.asList(fraction);
								questionBuilder.penalty = 1;
								questionBuilder.shuffleanswers = 0;
								questionXML.append(questionBuilder.trueFalseXML(questionBuilder));
							} else if (questionType.equals("QUESTION_MATCH")) {
								// Each answer is a subquestion, paired with the choice that its
								// correct answer names; the choices left over are written after
								// them with empty subquestions.
								Elements choiceElements = questionElement.getChildElements("CHOICE");
								// Maps each choice id to its text, already turned into plain text
								// by html2text.
								Map<String, String> choiceByID = new HashMap<String, String>();
								for (int j = 0; j < choiceElements.size(); j++) {
									choiceByID.put(choiceElements.get(j).getAttributeValue("id"),
											ConverterUtilities.html2text(value(choiceElements.get(j), "TEXT")));
								}
								// A copy is needed because Arrays.asList is fixed in size and
								// leftover choices add entries below.
								List subquestion = new ArrayList(Arrays.asList(answer));
								List choice = new ArrayList();
								// choice[j] stays "" when no CORRECTANSWER names answer j. When
								// several do, the last one wins.
								for (int j = 0; j < answer.length; j++) {
									choice.add("");
									for (int k = 0; k < correctAnswers.size(); k++) {
										if (answerID[j].equals(correctAnswers.get(k).getAttributeValue("answer_id"))) {
											choice.set(j, choiceByID.get(correctAnswers.get(k).getAttributeValue("choice_id")));
										}
									}
								}
								// A choice counts as used by its text, so two choices with equal
								// text are written once. Example from the tests: France pairs with
								// Paris and Italy with Rome, then Madrid follows with an empty
								// subquestion.
								for (int j = 0; j < choiceElements.size(); j++) {
									String choiceText = choiceByID.get(choiceElements.get(j).getAttributeValue("id"));
									if (!choice.contains(choiceText)) {
										subquestion.add("");
										choice.add(choiceText);
									}
								}
								Matching questionBuilder = new Matching();
								setQuestion(questionBuilder, name, questionText, questionImageInfo, points);
								questionBuilder.subquestion = subquestion;
								// Subquestion images come from the answers, so their item numbers
								// match the first answer.length subquestions.
								questionBuilder.subquestionImageList = answerImageInfo;
								questionBuilder.answer = choice;
								questionBuilder.penalty = (float) 0.33;
								questionBuilder.shuffleanswers = 1;
								questionXML.append(questionBuilder.matchingXML(questionBuilder));
							} else if (questionType.equals("QUESTION_FILLINBLANK")) {
								ShortAnswer questionBuilder = new ShortAnswer();
								setQuestion(questionBuilder, name, questionText, questionImageInfo, points);
								questionBuilder.answer = Arrays.asList(answer);
								questionBuilder.fraction = Arrays.asList(fraction);
								questionBuilder.penalty = (float) 0.33;
								questionBuilder.shuffleanswers = 0;
								questionXML.append(questionBuilder.shortAnswerXML(questionBuilder));
							} else if (questionType.equals("QUESTION_ESSAY")) {
								Essay questionBuilder = new Essay();
								setQuestion(questionBuilder, name, questionText, questionImageInfo, points);
								// Only the first answer is used, as grader information, and only
								// when it has text. An essay with no answers gets none.
								if (answer.length > 0 && !answer[0].equals("")) {
									questionBuilder.graderinfo = Arrays.asList(answer[0]);
									questionBuilder.graderinfoImageList = answerImageInfo;
								}
								questionBuilder.penalty = (float) 0.1;
								questionXML.append(questionBuilder.essayXML(questionBuilder));
							}
							// Each question is written as soon as it is built, so the output holds
							// every question finished before an error or a stop.
							xmlOutFile.write(questionXML.toString());
							// Progress counts every question element, converted or not, over
							// all the pools.
							percentComplete = (int) Math.floor((z + (double) (i + 1)
									/ questions.size()) / inputFiles.size() * 100);
						}
					}

					// The closing quiz tag follows the last pool.
					if (z == inputFiles.size() - 1 && headerPresent) {
						xmlOutFile.write(new Essay().closeQuiz());
						xmlOutFile.flush();
						xmlOutFile.close();
						outFileStream.flush();
						outFileStream.close();
					}
				} catch (FileNotFoundException fnfe) { // catch file not found
														// error
					try { // the questions written so far are kept
						// Closing the writer flushes the buffered questions to disk before the
						// exit. A failure to close is ignored because the program ends anyway.
						if (xmlOutFile != null) {
							xmlOutFile.close();
						}
					} catch (IOException closeError) {
					}
					JOptionPane
							.showMessageDialog(
									new JFrame(),
									"An unrecoverable file not found error has occured."
											+ "\nIf the problem persist email supoort and report the issue."
											+ "\nExiting Program",
									"File Not Found Error",
									JOptionPane.ERROR_MESSAGE);
					FileUtilities.removeDirectory(zipFileFolder);
					// showMessageDialog blocks until the dialog is dismissed. Only then does the
					// JVM exit with -1.
					System.exit(-1);
				} catch (IOException ioe) { // catch io error
					// A stop that closes the writer makes the next write throw IOException. It is
					// recognised here and ends the run quietly, without removing the folder or
					// setting the progress.
					if (stopped) { // stop() closed the output
						return;
					}
					try { // the questions written so far are kept
						if (xmlOutFile != null) {
							xmlOutFile.close();
						}
					} catch (IOException closeError) {
					}
					JOptionPane
							.showMessageDialog(
									new JFrame(),
									"An unrecoverable IO error has occured.\n"
											+ "If the problem persist email supoort and report the issue.\nExiting Program",
									"IO Error", JOptionPane.ERROR_MESSAGE);
					FileUtilities.removeDirectory(zipFileFolder);
					System.exit(-1);
				} catch (ParsingException e) { // catch xml parsing error
					try { // the questions written so far are kept
						if (xmlOutFile != null) {
							xmlOutFile.close();
						}
					} catch (IOException closeError) {
					}
					JOptionPane
							.showMessageDialog(
									new JFrame(),
									"An unrecoverable XML parse error has occured.\n"
											+ "If the problem persist email supoort and report the issue.\nExiting Program",
									"XML Parse Error", JOptionPane.ERROR_MESSAGE);
					FileUtilities.removeDirectory(zipFileFolder);
					System.exit(-1);
				} catch (NullPointerException ex) { // a pool that lacks a part the
													// conversion reads
					JOptionPane
							.showMessageDialog(
									new JFrame(),
									"There was an error processing the file."
											+ "\nRe-export the file in your test generator"
											+ "\nand please try again?",
									"File Processing Error",
									JOptionPane.ERROR_MESSAGE);
				}
			}

			// Reached after all files have been handled, including any skipped by a
			// NullPointerException.
			FileUtilities.removeDirectory(zipFileFolder);
			percentComplete = 100; // set progress bar at 100%
		} else {
			JOptionPane
					.showMessageDialog(
							new JFrame(),
							"There were no files found in the zip file selected."
									+ "\nEnsure you selected the zip file exported by"
									+ "\nyour test generator and please try again?",
							"File Not Found", JOptionPane.ERROR_MESSAGE);
			FileUtilities.removeDirectory(zipFileFolder);
			percentComplete = 100;
		}
	}

	/**
	 * Recursively collects the absolute paths of files whose names match r, under rootDir and all
	 * its subdirectories.
	 */
	protected void findFiles(String rootDir, Regex r, String[] fileList) {
		// Matching paths are appended to the inputFiles field, so results accumulate over the
		// recursive calls. Subfolders are listed here with f.list().
		for (int i = 0; i < fileList.length; i++) {
			File f = new File(rootDir, fileList[i]);
			if (f.isDirectory()) {
				findFiles(f.getPath(), r, f.list());
			} else {
				// Only the file name is matched, not its path.
				r.search(f.getName());
				if (r.didMatch()) {
					inputFiles.add(f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns the text of the named child of parent, or "" when either is missing.
	 */
	private static String value(Element parent, String childName) {
		Element child = (parent == null) ? null : parent.getFirstChildElement(childName);
		return (child == null) ? "" : child.getValue();
	}

	/**
	 * Adds the images of the text, under itemNumber, to imageInfo, points its image tags at the
	 * embedded files and cleans the HTML.
	 */
	private static String convertText(String text, int itemNumber, List imageInfo,
			String[] fileList, String rootDir) {
		// Images are processed only when the text holds "<img ", in any case. Otherwise imageInfo
		// is left unchanged and only the HTML is cleaned.
		Regex r1 = new Regex("(?i)<img ");
		r1.search(text);
		if (r1.didMatch()) {
			// Appends what convertImage returns for this text, item number and unpacked folder.
			// The image tags are rewritten only afterwards, so convertImage still sees the
			// original tags.
			imageInfo.addAll(ConverterUtilities.convertImage(text, itemNumber, fileList, rootDir));
			text = ConverterUtilities.convertImageTags(text);
		}
		return ConverterUtilities.cleanHTML(text);
	}

	/**
	 * The prefix, "q" and the question number zero-padded to the width of the count, then the
	 * question's text, at most 80 characters in all.
	 */
	private static String questionName(String namePrefix, int index, int count, String questionText) {
		// A blank prefix adds no space. Example: prefix "Ch 4" for index 2 of 12 questions gives
		// "Ch 4 q03 " followed by the text, since a count of 12 pads the number to two digits.
		StringBuilder appendName = new StringBuilder(namePrefix.trim());
		if (!appendName.toString().equals("")) {
			appendName.append(" ");
		}
		appendName.append("q");
		String tempName = String.valueOf(index + 1);
		for (int j = tempName.length(); j < String.valueOf(count).length(); j++) {
			appendName.append("0");
		}
		appendName.append(tempName);
		appendName.append(" ");
		appendName.append(ConverterUtilities.html2text(questionText));
		// The 80-character limit includes the prefix and the number, so a long prefix leaves less
		// room for the question text.
		return (appendName.length() > 80) ? appendName.substring(0, 80) : appendName.toString();
	}

	/**
	 * Copies the fields every question type shares onto the builder. Each branch then sets the
	 * fields of its own type.
	 */
	private static void setQuestion(Question questionBuilder, String name, String questionText,
			List<List> questionImageInfo, float points) {
		questionBuilder.name = name;
		questionBuilder.questiontext = questionText;
		questionBuilder.questionImageList = questionImageInfo;
		questionBuilder.defaultgrade = points;
	}
}
