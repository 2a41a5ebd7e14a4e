/*
 * Converts a Blackboard test export, given as a zip, into one Moodle XML quiz file.
 * ParseBlackboard7plusXML unpacks the zip and uses findFiles to collect the path of every .dat
 * file under the extracted folder into inputFiles. It then parses each file with XOM and turns
 * each item of a supported type into a set of parallel arrays and image lists, which it hands to
 * the matching builder class (MultiChoice, Matching, TrueFalse, ShortAnswer, Numerical or Essay).
 * The builder's XML goes straight to the shared writer xmlOutFile, which the first usable file
 * opens and closeQuiz finishes after the last file. Progress is published through percentComplete,
 * a set stopped flag makes the loops return early, and the extracted folder is removed when the
 * run ends or reports an error.
 */
package edu.talnolix.moodlexml;

import com.stevesoft.pat.Regex;

import edu.talnolix.moodlexmlbuilder.Essay;
import edu.talnolix.moodlexmlbuilder.Matching;
import edu.talnolix.moodlexmlbuilder.MultiChoice;
import edu.talnolix.moodlexmlbuilder.Numerical;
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
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

/**
 * <b>Blackboard7plusConverter.java: </b>
 * <p>
 * Blackboard7plusConverter.java Represents the main program to convert
 * Blackboard Test Generator XML files for Blackboard version 7 and above. The
 * input file is a zip file that contains all the question files required. The
 * .dat files have been extracted from the zip file and placed in a folder. As
 * the Blackboard XML file is read in, its questions are parsed and stored in
 * an instance of the matching question builder, which generates the Moodle
 * XML file.
 * </p>
 */

public class Blackboard7plusConverter {

	/**
	 * Progress from 0 to 100, recomputed after every question and forced to 100 when the run
	 * finishes or finds no input; an early return on stopped leaves it at its last value.
	 */
	public int percentComplete = 0;

	/**
	 * Folder holding the extracted zip contents, named after the zip path without its extension;
	 * FileUtilities.removeDirectory deletes it when the run ends or reports an error.
	 */
	public File zipFileFolder;
	/**
	 * Stays null until a file with a readable assessment title is reached, so it also marks
	 * whether output has been opened and whether the closing quiz tag must be written.
	 */
	public File outFile;
	/**
	 * Byte stream under xmlOutFile; it is flushed and closed after the writer when the last file
	 * has been handled.
	 */
	public FileOutputStream outFileStream;
	/**
	 * UTF-8 writer that every builder's XML is written to, one question at a time, so output grows
	 * as items are parsed rather than at the end.
	 */
	public OutputStreamWriter xmlOutFile;
	/**
	 * Set by the task's stop() when the run is cancelled. The conversion then returns quietly
	 * and the task removes what it left behind.
	 */
	public volatile boolean stopped = false;

	/**
	 * Streams for the .dat file being parsed; they are replaced for each entry of inputFiles and
	 * closed right after the document is built.
	 */
	private FileInputStream inFileStream;
	private InputStreamReader xmlInFile;
	private File inFile;

	/**
	 * Absolute paths of the matching files found by findFiles, in the order the directory listings
	 * return them; that order decides the order of questions in the output.
	 */
	protected List<String> inputFiles = new ArrayList<String>();

	/**
	 * Blackboard7plusConverter Converts a Blackboard7plus XML file to a moodle
	 * XML file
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
	public void ParseBlackboard7plusXML(String zipFileName, String outFileName,
			String namePrefix) {
		// The quiz header is written only once per call, before the first converted question of
		// any file, so later files add their questions under the same header.
		boolean headerPresent = false;
		// Holds at most the header and one question at a time: each builder's XML is appended,
		// written to xmlOutFile, and the buffer is emptied again.
		StringBuilder questionXML = new StringBuilder();
		FileUtilities.extractFolder(zipFileName);
		// The folder name is the zip path minus its last four characters, so "exports/quiz.zip"
		// gives "exports/quiz"; the .dat files and images are looked up under that folder.
		String rootDir = zipFileName.substring(0, zipFileName.length() - 4);
		// A path of exactly four characters leaves an empty name, which falls back to the current
		// directory.
		rootDir = (rootDir == null || rootDir.equals("")) ? "." : rootDir;
		zipFileFolder = new File(rootDir); // get sub-directory containing files
											// from zip made by blackboard
		boolean unzipped = true;
		// File.list returns null when the folder is missing or is not a directory, which sends
		// control to the "no files found" dialog at the end.
		String[] fileList = zipFileFolder.list(); // get file names

		if (fileList != null) {

			// The pattern comes from FileUtilities.convert on the wildcard text and is matched
			// case-insensitively, so names ending in ".DAT" are also picked up; findFiles searches
			// subfolders as well.
			Regex r = new Regex(FileUtilities.convert("*.dat"));
			r.setIgnoreCase(true);
			findFiles(rootDir, r, fileList);
			// Without any .dat file no output is created: the user sees a dialog, the folder is
			// removed and progress is set to 100 before returning.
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

			// Each file has its own try block, so its errors are handled inside the loop; z also
			// drives progress and decides when the quiz is closed after the last file.
			for (int z = 0; z < inputFiles.size(); z++) {
				try {
					// A stop is checked before each file and again before each question, so a
					// cancel takes effect within one question.
					if (stopped) {
						return;
					}
					// Open the Blackboard my test quiz xml file
					boolean badFile = false;
					// Files are read as UTF-8, whatever the platform's default encoding.
					inFile = new File(inputFiles.get(z));
					inFileStream = new FileInputStream(inFile);
					xmlInFile = new InputStreamReader(inFileStream, "UTF8");

					// Initialize objects for XML parsing
					Builder builder = new Builder();
					// The whole file is parsed into a XOM tree first, so the input streams can be
					// closed at once and all later lookups work on the tree in memory.
					Document doc = builder.build(xmlInFile);
					xmlInFile.close();
					inFileStream.close();
					Element root = doc.getRootElement();
					String title = "";

					// A file without an assessment element, or where it is missing, throws a
					// NullPointerException here; the file is then marked bad, none of its
					// questions are read, but it can still close the quiz if it is the last file.
					try {
						title = root.getFirstChildElement("assessment")
								.getAttributeValue("title");
					} catch (NullPointerException ex) {
						badFile = true;
					}

					if (!badFile) {

						// Initialize file for output
						// The first assessment file opens outFileName for writing, and the later
						// files add their questions to the same quiz.
						if (outFile == null) {
							outFile = new File(outFileName);
							// FileOutputStream replaces any existing file of that name, so a
							// repeated run writes a new quiz rather than appending to an old one.
							outFileStream = new FileOutputStream(outFile);
							xmlOutFile = new OutputStreamWriter(outFileStream,
									"UTF8");
						}

						// Get questions from bbmd file
						Elements questions = root.getFirstChildElement(
								"assessment").getFirstChildElement("section")
								.getChildElements("item");

						// Parse each bbmd question

						for (int i = 0; i < questions.size(); i++) { // iterate
																		// through
																		// questions
																		// and
																		// parse
																		// them
							if (stopped) {
								// Returning here leaves the output stream open and skips the final
								// closeQuiz.
								return;
							}
							// Only "Multiple Answer" clears this flag; it selects the per-option
							// fraction rule when the correct response is read and is passed on to
							// the MultiChoice builder.
							boolean single = true;
							Element questionElement = (Element) questions
									.get(i);
							// Get question type
							String questionType = questionElement
									.getFirstChildElement("itemmetadata")
									.getFirstChildElement("bbmd_questiontype")
									.getValue();
							// Only these eight type strings are converted. An item of any other
							// type writes nothing, yet it still counts toward the question numbers
							// in names and toward progress, so names can skip numbers.
							if (questionType.equals("Multiple Choice")
									|| questionType.equals("Multiple Answer")
									|| questionType.equals("Matching")
									|| questionType.equals("True/False")
									|| questionType
											.equals("Fill in the Blank")
									|| questionType.equals("Short Response")
									|| questionType.equals("Numeric")
									|| questionType.equals("Essay")) {
								// Initialize variables
								if (questionType.equals("Multiple Answer")) {
									single = false;
								}
								// Each part starts empty and is filled as matching blocks are
								// found; points default to 1 when the item carries no maximum
								// score.
								float points = 1;
								String[] tolerance = new String[0];
								String questionFile = "";
								String questionFileImageData = "";
								String questionLink = "";
								String itemFeedbackLink = "";
								String[] itemFeedbackFile = new String[0];
								String[] itemFeedbackImageData = new String[0];
								String correctFeedbackFile = "";
								String correctFeedbackImageData = "";
								String correctFeedbackLink = "";
								String incorrectFeedbackFile = "";
								String incorrectFeedbackImageData = "";
								String incorrectFeedbackLink = "";
								// answer, answerID, fraction, answerFile and answerFileImageData
								// are kept parallel: index j refers to the same answer option in
								// every one, and the builders receive them as lists in that order.
								String[] answer = new String[0], answerID = new String[0]; // answer
																							// and
																							// answer
																							// ID
																							// for
																							// multichoice
																							// questions
								List<List> choicesLabel = new ArrayList<List>();
								String answerLink = "";
								String[] answerFile = new String[0];
								String[] answerFileImageData = new String[0];
								// choice holds the right-hand texts of a Matching item, and
								// graderinfo the Essay's grader text, which is only ever written
								// at index 0.
								String[] choice = new String[0], graderinfo = new String[0]; // choices
																								// and
																								// grader
																								// info
								String name = "";
								String[] itemFeedback = new String[0];
								// Each list gathers the image info that
								// ConverterUtilities.convertImage returns for one kind of text; a
								// builder takes a list only when it is non-empty and otherwise
								// keeps its own default list.
								List<List> itemFeedbackImageInfo = new ArrayList<List>();
								String correctFeedback = "";
								List<List> correctFeedbackImageInfo = new ArrayList<List>();
								String incorrectFeedback = "";
								List<List> incorrectFeedbackImageInfo = new ArrayList<List>();
								String generalFeedback = "";
								List<List> generalFeedbackImageInfo = new ArrayList<List>();
								String questionText = "";
								List<List> questionImageInfo = new ArrayList<List>();
								List<List> answerImageInfo = new ArrayList<List>();
								List<List> graderinfoImageInfo = new ArrayList<List>();
								String[] fraction = new String[0];
								// r1 is reassigned in place: it becomes the case-insensitive img
								// pattern once question text is read, and the decimal-point
								// pattern after a Numeric tolerance. Every later img check uses
								// whatever pattern it holds at that moment.
								Regex r1 = new Regex(); // define regex use
														// throughout

								// Get question text and file
								try {

									// The question's own blocks are the flow children three levels
									// under presentation, and each one's class attribute says what
									// kind of content it holds.
									Elements questionFileElements = questionElement
											.getFirstChildElement(
													"presentation")
											.getFirstChildElement("flow")
											.getFirstChildElement("flow")
											.getChildElements("flow");
									// A block without a class attribute throws a
									// NullPointerException, which ends the scan at the outer
									// catch; text and files already collected are kept.
									for (int j = 0; j < questionFileElements
											.size(); j++) {
										Element questionFileElement = (Element) questionFileElements
												.get(j);
										if (questionFileElement
												.getAttributeValue("class")
												.equals("FORMATTED_TEXT_BLOCK")) {
											// If the formatted-text path is missing, the question
											// text becomes empty instead of aborting the item.
											try {
												questionText = questionFileElement
														.getFirstChildElement(
																"material")
														.getFirstChildElement(
																"mat_extension")
														.getFirstChildElement(
																"mat_formattedtext")
														.getValue();
												// When the text contains an img tag, convertImage
												// records the image info with index 0 for the
												// question, and convertImageTags then rewrites the
												// tags in the text.
												r1 = new Regex("(?i)<img ");
												r1.search(questionText);
												if (r1.didMatch()) {
													questionImageInfo = ConverterUtilities
															.convertImage(
																	questionText,
																	0,
																	fileList,
																	rootDir);
												}
												questionText = ConverterUtilities
														.convertImageTags(questionText);
											} catch (NullPointerException ex) {
												questionText = "";
											}
										} else if (questionFileElement
												.getAttributeValue("class")
												.equals("FILE_BLOCK")) {
											// For a file block, only the last segment of the uri
											// is kept as the file name, and an img tag pointing at
											// @@PLUGINFILE@@ with that name is appended to the
											// text. For example, "a/b/pic.png" gives "pic.png".
											questionFile = questionFileElement
													.getFirstChildElement(
															"material")
													.getFirstChildElement(
															"matapplication")
													.getAttributeValue("uri");
											if (!questionFile.equals("")) {
												String[] tokens = questionFile
														.split("/");
												questionFile = tokens[tokens.length - 1];
												StringBuilder file = new StringBuilder(
														"<br><img src=\"@@PLUGINFILE@@/");
												file.append(tokens[tokens.length - 1]);
												file.append("\">");
												questionText += file.toString();
												// With at least two segments, the segment before the
												// name (for "a/b/pic.png" that is "b") becomes a
												// case-insensitive pattern, and findDir looks for a
												// matching folder under rootDir. If a folder is
												// found, the image there is base64-encoded into
												// questionFileImageData; a single-segment uri gets
												// no image data.
												if (tokens.length > 1) {
													Regex r3 = new Regex(FileUtilities.convert(tokens[tokens.length - 2]));
													r3.setIgnoreCase(true);
													StringBuilder imagePath = new StringBuilder(FileUtilities.findDir(rootDir,r3,fileList));
													if(!imagePath.toString().equals("")){
														// The directory and file name are joined with the
														// platform's separator.
														imagePath.append(File.separator);
														imagePath.append(tokens[tokens.length - 1]);
														questionFileImageData = ConverterUtilities.convert2Base64(imagePath.toString());
													}
												}
											}
										} else if (questionFileElement
												.getAttributeValue("class")
												.equals("LINK_BLOCK")) {
											// For a link block, the uri from mattext is appended
											// as an img source as it stands, without looking for a
											// local file or embedding any data.
											questionLink = questionFileElement
													.getFirstChildElement(
															"material")
													.getFirstChildElement(
															"mattext")
													.getAttributeValue("uri");
											if (!questionLink.equals("")) {
												StringBuilder link = new StringBuilder(
														"<br><img src=\"");
												link.append(questionLink);
												link.append("\">");
												questionText += link.toString();
											}
										} else {
											// For a block of any other class, the encoded image
											// data is blanked and a null file name or link becomes
											// an empty string.
											questionFile = questionFile == null ? ""
													: questionFile;
											questionFileImageData = "";
											questionLink = questionLink == null ? ""
													: questionLink;
										}
									}
								} catch (NullPointerException ex) {
								}
								// HTML cleaning runs after every block has been read, so the img
								// tags appended for file and link blocks are cleaned too.
								questionText = ConverterUtilities
										.cleanHTML(questionText);

								// Get question name
								StringBuilder appendName = new StringBuilder(
										namePrefix.trim());
								if (!appendName.toString().equals("")) {
									appendName.append(" ");
								}
								appendName.append("q");
								// For example, with prefix "Ch4", 120 items and i = 6, the width
								// is 3 and "7" has 1 digit, so two zeros are added, which gives
								// "Ch4 q007 " followed by the text.
								int len = String.valueOf(questions.size())
										.length();
								String tempName = String.valueOf(i + 1);
								len -= tempName.length();
								for (int j = 0; j < len; j++) {
									appendName.append("0");
								}
								appendName.append(tempName);
								appendName.append(" ");
								appendName.append(ConverterUtilities
										.html2text(questionText));
								// Names longer than 80 characters are cut to their first 80, which
								// can cut a word in the middle.
								if (appendName.length() > 80) {
									name = appendName.toString().substring(0,
											80);
								} else {
									name = appendName.toString();
								}

								// Get and parse solution fields
								Elements flow = questionElement
										.getFirstChildElement("presentation")
										.getFirstChildElement("flow")
										.getChildElements("flow");
								// This second pass goes over the flow children one level higher
								// than the question blocks, looking for the answer block and, for
								// Matching, the right-hand choice block.
								for (int h = 0; h < flow.size(); h++) { // if
																		// multichoice
																		// get
																		// answers
																		// and
																		// answerID
									Element flowElement = (Element) flow.get(h);
									// Answer options are read from the response block only for
									// choice-like types; the text-entry types (Essay, Fill in the
									// Blank, Short Response, Numeric) get their answers from the
									// response conditions and feedback later.
									if (flowElement
											.getAttributeValue("class").equals(
													"RESPONSE_BLOCK")
											&& !questionType.equals("Essay")
											&& !questionType
													.equals("Fill in the Blank")
											&& !questionType
													.equals("Short Response")
											&& !questionType.equals("Numeric")) {
										Elements answerElements;
										// Where the options sit depends on the type. True/False
										// has one response_label per option under a single
										// flow_label, each flow child of a Matching block is one
										// left-hand item, and the other types have one flow_label
										// per option, each holding a response_label.
										if (questionType.equals("True/False")
												|| questionType
														.equals("Either/Or")) {
											answerElements = flowElement
													.getFirstChildElement(
															"response_lid")
													.getFirstChildElement(
															"render_choice")
													.getFirstChildElement(
															"flow_label")
													.getChildElements(
															"response_label");
										} else if (questionType
												.equals("Matching")) {
											answerElements = flowElement
													.getChildElements("flow");
										} else {
											answerElements = flowElement
													.getFirstChildElement(
															"response_lid")
													.getFirstChildElement(
															"render_choice")
													.getChildElements(
															"flow_label");
										}
										// The parallel arrays are sized to the option count;
										// answerFile and its image data follow answer.length,
										// which equals that count at this point.
										fraction = (String[]) ConverterUtilities
												.resizeArray(fraction,
														answerElements.size());
										answer = (String[]) ConverterUtilities
												.resizeArray(answer,
														answerElements.size());
										answerID = (String[]) ConverterUtilities
												.resizeArray(answerID,
														answerElements.size());
										answerFile = (String[]) ConverterUtilities
												.resizeArray(answerFile,
														answer.length);
										answerFileImageData = (String[]) ConverterUtilities
												.resizeArray(
														answerFileImageData,
														answer.length);
										for (int j = 0; j < answerElements
												.size(); j++) {
											if (questionType
													.equals("True/False")) {
												// A True/False option's answer is its mattext value.
												// The correct response is later compared with this
												// text rather than with the ident, so the two must
												// be spelled the same.
												answer[j] = answerElements
														.get(j)
														.getFirstChildElement(
																"flow_mat")
														.getFirstChildElement(
																"material")
														.getFirstChildElement(
																"mattext")
														.getValue();
											} else if (questionType
													.equals("Either/Or")) {
												answer[j] = answerElements
														.get(j)
														.getFirstChildElement(
																"flow_mat")
														.getFirstChildElement(
																"material")
														.getFirstChildElement(
																"mattext")
														.getValue();
												if (answer[j].equals("yes_no.true")) {
													answer[j] = "yes";
													answerID[j] = "yes_no.true";
												} else if (answer[j]
														.equals("yes_no.false")) {
													answer[j] = "no";
													answerID[j] = "yes_no.false";
												} else if (answer[j]
														.equals("agree_disagree.true")) {
													answer[j] = "agree";
													answerID[j] = "agree_disagree.true";
												} else if (answer[j]
														.equals("agree_disagree.false")) {
													answer[j] = "disagree";
													answerID[j] = "agree_disagree.false";
												} else if (answer[j]
														.equals("right_wrong.true")) {
													answer[j] = "right";
													answerID[j] = "right_wrong.true";
												} else if (answer[j]
														.equals("right_wrong.false")) {
													answer[j] = "wrong";
													answerID[j] = "right_wrong.false";
												} else if (answer[j]
														.equals("true_false.true")) {
													answer[j] = "true";
													answerID[j] = "true_false.true";
												} else if (answer[j]
														.equals("true_false.false")) {
													answer[j] = "false";
													answerID[j] = "true_false.false";
												}
											} else if (questionType
													.equals("Matching")) {
												// For each Matching item, answerID is the ident of
												// its response_lid, and the idents of the choices
												// offered for that item are stored in choicesLabel
												// at the same position as the item.
												Elements flow_match = answerElements
														.get(j)
														.getChildElements("flow");
												answerID[j] = answerElements
														.get(j)
														.getFirstChildElement(
																"response_lid")
														.getAttributeValue(
																"ident");
												Elements response_label = answerElements
														.get(j)
														.getFirstChildElement(
																"response_lid")
														.getFirstChildElement(
																"render_choice")
														.getFirstChildElement(
																"flow_label")
														.getChildElements(
																"response_label");
												List<String> responseLabel = new ArrayList<String>();
												for (int b = 0; b < response_label
														.size(); b++) {
													responseLabel
															.add(response_label
																	.get(b)
																	.getAttributeValue(
																			"ident"));
												}
												choicesLabel
														.add(responseLabel);
												// An item's text, file and link blocks are read in
												// order; a file or link is appended to the text
												// gathered so far, and a missing element in one
												// block only skips that block.
												for (int f = 0; f < flow_match
														.size(); f++) {
													try {
														if (flow_match
																.get(f)
																.getAttributeValue(
																		"class")
																.equals("FORMATTED_TEXT_BLOCK")) {
															answer[j] = flow_match
																	.get(f)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"mat_extension")
																	.getFirstChildElement(
																			"mat_formattedtext")
																	.getValue();
														} else if (flow_match
																.get(f)
																.getAttributeValue(
																		"class")
																.equals("FILE_BLOCK")) {
															answerFile[j] = flow_match
																	.get(f)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"matapplication")
																	.getAttributeValue(
																			"uri");
															if (!answerFile[j]
																	.equals("")) {
																String[] tokens = answerFile[j]
																		.split("/");
																answerFile[j] = tokens[tokens.length - 1];
																StringBuilder file = new StringBuilder(
																		"<br><img src=\"@@PLUGINFILE@@/");
																file.append(tokens[tokens.length - 1]);
																file.append("\">");
																answer[j] += file.toString();
																if (tokens.length > 1) {
																	Regex r3 = new Regex(FileUtilities.convert(tokens[tokens.length - 2]));
																	r3.setIgnoreCase(true);
																	StringBuilder imagePath = new StringBuilder(FileUtilities.findDir(rootDir,r3,fileList));
																	if(!imagePath.toString().equals("")){
																		imagePath.append(File.separator);
																		imagePath.append(tokens[tokens.length - 1]);
																		answerFileImageData[j] = ConverterUtilities.convert2Base64(imagePath.toString());
																	}
																}
															}
														} else if (flow_match
																.get(f)
																.getAttributeValue(
																		"class")
																.equals("LINK_BLOCK")) {
															answerLink = flow_match
																	.get(f)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"mattext")
																	.getAttributeValue(
																			"uri");
															if (!answerLink
																	.equals("")) {
																StringBuilder link = new StringBuilder(
																		"<br><img src=\"");
																link.append(answerLink);
																link.append("\">");
																answer[j] += link
																		.toString();
															}
														}
													} catch (NullPointerException ex) {
													}
												}
											} else {
												// For Multiple Choice and Multiple Answer, each
												// option's content is in the flow_mat blocks of its
												// response_label.
												Elements flow_mat = answerElements
														.get(j)
														.getFirstChildElement(
																"response_label")
														.getChildElements(
																"flow_mat");
												for (int g = 0; g < flow_mat
														.size(); g++) {
													try {
														if (flow_mat
																.get(g)
																.getAttributeValue(
																		"class")
																.equals("FORMATTED_TEXT_BLOCK")) {
															answer[j] = flow_mat
																	.get(g)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"mat_extension")
																	.getFirstChildElement(
																			"mat_formattedtext")
																	.getValue();
															// The option index j is passed to convertImage, so
															// each recorded image is tied to the option it came
															// from.
															r1.search(answer[j]);
															if (r1.didMatch()) {
																answerImageInfo
																		.add(ConverterUtilities
																				.convertImage(
																						answer[j],
																						j,
																						fileList,
																						rootDir));
																answer[j] = ConverterUtilities
																		.convertImageTags(answer[j]);
															}
														} else if (flow_mat
																.get(g)
																.getAttributeValue(
																		"class")
																.equals("FILE_BLOCK")) {
															answerFile[j] = flow_mat
																	.get(g)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"matapplication")
																	.getAttributeValue(
																			"uri");
															String[] tokens = answerFile[j]
																	.split("/");
															answerFile[j] = tokens[tokens.length - 1];
															if (!answerFile[j]
																	.equals("")) {
																StringBuilder file = new StringBuilder(
																		"<br><img src=\"@@PLUGINFILE@@/");
																file.append(tokens[tokens.length - 1]);
																file.append("\">");
																answer[j] += file.toString();
																if (tokens.length > 1) {
																	Regex r3 = new Regex(FileUtilities.convert(tokens[tokens.length - 2]));
																	r3.setIgnoreCase(true);
																	StringBuilder imagePath = new StringBuilder(FileUtilities.findDir(rootDir,r3,fileList));
																	if(!imagePath.toString().equals("")){
																		imagePath.append(File.separator);
																		imagePath.append(tokens[tokens.length - 1]);
																		answerFileImageData[j] = ConverterUtilities.convert2Base64(imagePath.toString());
																	}
																}
															}
														} else if (flow_mat
																.get(g)
																.getAttributeValue(
																		"class")
																.equals("LINK_BLOCK")) {
															answerLink = flow_mat
																	.get(g)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"mattext")
																	.getAttributeValue(
																			"uri");
															if (!answerLink
																	.equals("")) {
																StringBuilder link = new StringBuilder(
																		"<br><img src=\"");
																link.append(answerLink);
																link.append("\">");
																answer[j] += link
																		.toString();
															}
														}
													} catch (NullPointerException ex) {
													}
												}
											}
											// Cleaning runs once per option, after all of its
											// blocks, so appended image tags are cleaned together
											// with the text.
											answer[j] = ConverterUtilities
													.cleanHTML(answer[j]);
											// The ident used to match correct responses and
											// feedback comes from the option element for
											// True/False and from its response_label for the other
											// choice types; Matching items already took theirs
											// from response_lid.
											if (questionType.equals("True/False")) {
												answerID[j] = answerElements
														.get(j)
														.getAttributeValue(
																"ident");
											} else if (!questionType.equals("Matching") && !questionType.equals("Either/Or")) {
												answerID[j] = answerElements
														.get(j)
														.getFirstChildElement(
																"response_label")
														.getAttributeValue(
																"ident");
											}
										}
									}
									// The right-hand block lists the Matching choices; each choice
									// text is reduced to plain text before it is stored.
									if (questionType.equals("Matching")
											&& flowElement
													.getAttributeValue("class")
													.equals("RIGHT_MATCH_BLOCK")) {
										Elements choiceElements = flowElement
												.getChildElements("flow");
										choice = (String[]) ConverterUtilities
												.resizeArray(choice,
														choiceElements.size());
										for (int j = 0; j < choiceElements
												.size(); j++) {
											choice[j] = choiceElements
													.get(j)
													.getFirstChildElement(
															"flow")
													.getFirstChildElement(
															"material")
													.getFirstChildElement(
															"mat_extension")
													.getFirstChildElement(
															"mat_formattedtext")
													.getValue();
											choice[j] = ConverterUtilities
													.html2text(choice[j]);
										}
										// When there are more choices than left-hand items, answer
										// and its file arrays are padded to the choice count, and
										// the added answers are set to empty strings, which gives
										// extra subquestions with no text.
										if (choice.length > answer.length) {
											answer = (String[]) ConverterUtilities
													.resizeArray(answer,
															choice.length);
											answerFile = (String[]) ConverterUtilities
													.resizeArray(answerFile,
															choice.length);
											answerFileImageData = (String[]) ConverterUtilities
													.resizeArray(
															answerFileImageData,
															choice.length);
											for (int j = 0; j < answer.length; j++) {
												if (answer[j] == null) {
													answer[j] = "";
												}
											}
										}
									}
									// After each flow block, any option without a file gets empty
									// strings for both its file name and its image data; an option
									// with a file but no found image keeps whatever its image slot
									// held.
									for (int j = 0; j < answerFile.length; j++) {
										if (answerFile[j] == null) {
											answerFile[j] = "";
											answerFileImageData[j] = "";
										}
									}
								}
								// Get question points
								try {
									// The score is the maxvalue attribute of
									// resprocessing/outcomes/decvar; if any element on that path
									// is missing, the NullPointerException resets it to 1.
									points = Float
											.valueOf(questionElement
													.getFirstChildElement(
															"resprocessing")
													.getFirstChildElement(
															"outcomes")
													.getFirstChildElement(
															"decvar")
													.getAttributeValue(
															"maxvalue"))
											.floatValue();
								} catch (NullPointerException ex) {
									points = 1;
								}

								// Parse solutions
								Elements respcondition = questionElement
										.getFirstChildElement("resprocessing")
										.getChildElements("respcondition");
								// Each row pairs a Matching item's respident with the label ident
								// of its correct choice.
								String[][] matchAnswerID = new String[0][2];
								// Response conditions are handled in document order, and j + 1
								// forms the "answer_N" title that is expected for the N-th given
								// answer.
								for (int j = 0; j < respcondition.size(); j++) { // iterate
																					// through
																					// answers

									Element respconditionElement = respcondition
											.get(j);
									try {
										String answerNum = "answer_"
												+ String.valueOf(j + 1);
										// A missing title attribute is treated as an empty string,
										// so it matches none of the branches below.
										String respconditionTitle = "";
										try {
											respconditionTitle = respconditionElement
													.getAttributeValue("title");
											respconditionTitle = (respconditionTitle == null) ? ""
													: respconditionTitle;
										} catch (Exception ex) {
											respconditionTitle = "";
										}
										// The condition titled "correct" sets fractions on the
										// options already read from the response block.
										if (respconditionTitle.equals("correct")) { // correct
																					// response:
																					// assign
																					// fractions
																					// to
																					// the
																					// answer
																					// options
											if (single
													&& !questionType
															.equals("Fill in the Blank")) { // if
																															// single
																															// answer
																															// question
																															// determine
																															// the
																															// correct
																															// answer
																															// from
																															// the
																															// correct
																															// ID
																															// and
																															// assign
																															// 100%
																															// fraction
												String correctAnswerID = respconditionElement
														.getFirstChildElement(
																"conditionvar")
														.getFirstChildElement(
																"varequal")
														.getValue();
												// Single-answer case: the varequal value is the
												// correct ident, so that option gets "100.0" and
												// every other option gets "0.0". With four options
												// and the second one correct, the result is ["0.0",
												// "100.0", "0.0", "0.0"].
												for (int k = 0; k < answerID.length; k++) {
													if (questionType
															.equals("True/False")) {
														if (answer[k]
																.equals(correctAnswerID)) {
															fraction[k] = "100.0";
														} else {
															fraction[k] = "0.0";
														}
													} else {
														if (answerID[k]
																.equals(correctAnswerID)) {
															fraction[k] = "100.0";
														} else {
															fraction[k] = "0.0";
														}
													}
												}
											} else if (!single
													&& questionType
															.equals("Multiple Answer")) { // if
																							// multiple
																							// answer
																							// question
												Elements answers = respconditionElement
														.getFirstChildElement(
																"conditionvar")
														.getFirstChildElement(
																"and")
														.getChildElements();
												Elements correctAnswers = respconditionElement
														.getFirstChildElement(
																"conditionvar")
														.getFirstChildElement(
																"and")
														.getChildElements(
																"varequal");
												for (int k = 0; k < answers
														.size(); k++) {
													for (int x = 0; x < answerID.length; x++) {
														// fraction of points
														// is for the correct
														// ID selected. If none
														// or incorrect then
														// assign 0%
														if (answers.get(x)
																.getLocalName()
																.equals("not")) {
															fraction[k] = "0.0";
														} else if (answers
																.get(x)
																.getLocalName()
																.equals("varequal")) {
															fraction[x] = String
																	.valueOf(ConverterUtilities
																			.roundTwoDecimals((float) 100 / correctAnswers
																					.size()));
														}
													}
												}
											}
										} else if (respconditionTitle
												.equals(answerNum)
												|| ((questionType
														.equals("Numeric") || questionType
														.equals("Fill in the Blank")) && !respconditionTitle
														.equals("incorrect"))) { // check
																					// for
																					// given
																					// answers
																					// for
																					// short
																					// answer
																					// and
																					// numeric
																					// types
											fraction = (String[]) ConverterUtilities
													.resizeArray(fraction,
															fraction.length + 1);
											answer = (String[]) ConverterUtilities
													.resizeArray(answer,
															answer.length + 1);
											answer[answer.length - 1] = respconditionElement
													.getFirstChildElement(
															"conditionvar")
													.getFirstChildElement(
															"varequal")
													.getValue();
											r1.search(answer[answer.length - 1]);
											if (r1.didMatch()) {
												answerImageInfo
														.add(ConverterUtilities
																.convertImage(
																		answer[answer.length - 1],
																		answer.length - 1,
																		fileList,
																		rootDir));
												answer[answer.length - 1] = ConverterUtilities
														.convertImageTags(answer[answer.length - 1]);
											}
											// The tolerance is half the span between vargte and
											// varlte, rounded to as many decimal places as varlte
											// has in its string form. For example, 9.5 and 10.5
											// give (10.5 - 9.5) / 2 = 0.5, rounded to 1 place,
											// which is 0.5.
											if (questionType.equals("Numeric")) { // numeric
																					// question
																					// determine
																					// tolerance
																					// number
												try {
													// The tolerance array grows before the bounds are
													// read, so each numeric answer has a tolerance
													// entry; if a bound is missing, that entry becomes
													// "0.0".
													tolerance = (String[]) ConverterUtilities
															.resizeArray(
																	tolerance,
																	tolerance.length + 1);
													double vargte = Double
															.valueOf(
																	respconditionElement
																			.getFirstChildElement(
																					"conditionvar")
																			.getFirstChildElement(
																					"vargte")
																			.getValue())
															.doubleValue();
													double varlte = Double
															.valueOf(
																	respconditionElement
																			.getFirstChildElement(
																					"conditionvar")
																			.getFirstChildElement(
																					"varlte")
																			.getValue())
															.doubleValue();
													int numPlaces = 0;
													r1 = new Regex("\\.");
													r1.search(String
															.valueOf(varlte));
													if (r1.didMatch()) {
														String[] tokens = String
																.valueOf(varlte)
																.split("\\.");
														numPlaces = tokens[tokens.length - 1]
																.length();
													}
													tolerance[tolerance.length - 1] = String
															.valueOf(ConverterUtilities
																	.round((varlte
																			- vargte)
																			/ 2.0,
																			numPlaces));// append
																						// the
																						// tolerance
																						// number
																						// to
																						// the
																						// list
												} catch (NullPointerException ex) {
													tolerance[tolerance.length - 1] = "0.0";
												}
											}
											fraction[fraction.length - 1] = "100.0";
										} else if (questionType
												.equals("Matching")) {
											if (!respconditionElement
													.getFirstChildElement(
															"conditionvar")
													.getFirstChildElement(
															"varequal")
													.getValue().equals("")) {
												matchAnswerID = (String[][]) ConverterUtilities
														.resizeArray(
																matchAnswerID,
																matchAnswerID.length + 1);
												// Rows added by resizeArray start as null, so each
												// row is given its two slots of respident and label
												// value before use. A row whose condition has no
												// respident is skipped by the null check below.
												for (int a = 0; a < matchAnswerID.length; a++) {
													if (matchAnswerID[a] == null) {
														matchAnswerID[a] = new String[2];
													} else {
														matchAnswerID[a] = (String[]) ConverterUtilities
																.resizeArray(
																		matchAnswerID[a],
																		2);
													}
												}
												// The new last row takes this condition, as the
												// array grows by one row only for each non-empty
												// varequal.
												matchAnswerID[matchAnswerID.length - 1][0] = respconditionElement
														.getFirstChildElement(
																"conditionvar")
														.getFirstChildElement(
																"varequal")
														.getAttributeValue(
																"respident");
												matchAnswerID[matchAnswerID.length - 1][1] = respconditionElement
														.getFirstChildElement(
																"conditionvar")
														.getFirstChildElement(
																"varequal")
														.getValue();
											}
										}
									} catch (NullPointerException ex) {
									}
								}

								// tempChoice reorders the choices so that index b holds the text
								// chosen for matchAnswerID row b. The row's label ident is
								// searched for in every item's label list, and the choice at the
								// same position e is taken. This relies on each label list
								// following the order of the right-hand block.
								String[] tempChoice = new String[matchAnswerID.length];
								// When there are more choices than matched rows, the array is
								// widened so the unmatched choices still have room.
								if (choice.length > tempChoice.length) {
									tempChoice = (String[]) ConverterUtilities
											.resizeArray(tempChoice,
													choice.length);
								}
								for (int b = 0; b < matchAnswerID.length; b++) {
									for (int c = 0; c < answerID.length; c++) {
										// This skips rows whose condition has no respident.
										if (matchAnswerID[b][0] != null) {
											if (matchAnswerID[b][0]
													.equals(answerID[c])) {
												for (int d = 0; d < choicesLabel
														.size(); d++) {
													for (int e = 0; e < choicesLabel
															.get(d).size(); e++) {
														String tempChoiceLabel = (String) choicesLabel
																.get(d).get(e);
														if (matchAnswerID[b][1]
																.equals(tempChoiceLabel)) {
															tempChoice[b] = choice[e];
														}
													}

												}
											}
										}
									}
								}

								// Choices that no row selected are placed from the last slot
								// backward. With three matched rows and four choices, for example,
								// the one unused choice lands at index 3. For types other than
								// Matching, both arrays are empty and nothing happens.
								int position = tempChoice.length - 1;
								for (int p = 0; p < choice.length; p++) {
									boolean choiceFound = false;
									for (int q = 0; q < tempChoice.length; q++) {
										if (choice[p].equals(tempChoice[q])) {
											choiceFound = true;
										}

									}
									if (choiceFound == false) {
										tempChoice[position] = choice[p];
										position--;
									}
								}
								if (choice.length < tempChoice.length) {
									choice = (String[]) ConverterUtilities
											.resizeArray(choice,
													tempChoice.length);
								}
								// From here on, choice is in matched order and is what the
								// Matching builder receives as its answers.
								choice = tempChoice;

								// Parse feedback
								Elements itemfeedback = questionElement
										.getChildElements("itemfeedback");
								// Per-option feedback arrays are sized to the number of answer
								// idents, so feedback lines up with the parallel answer arrays.
								itemFeedback = (String[]) ConverterUtilities
										.resizeArray(itemFeedback,
												answerID.length);
								itemFeedbackFile = (String[]) ConverterUtilities
										.resizeArray(itemFeedbackFile,
												answerID.length);
								itemFeedbackImageData = (String[]) ConverterUtilities
										.resizeArray(itemFeedbackImageData,
												answerID.length);
								// Every itemfeedback element is compared with every option ident;
								// a match reads the blocks under
								// solution/solutionmaterial/flow_mat.
								for (int j = 0; j < itemfeedback.size(); j++) {
									Element itemfeedbackElement = itemfeedback
											.get(j);
									for (int k = 0; k < answerID.length; k++) { // match
																				// feedback
																				// to
																				// selected
																				// answer
																				// option
										if (!questionType.equals("Essay")) {
											// Empty strings replace nulls so that the appends
											// below and the cleaning after the match always have
											// text to work on.
											if (itemFeedback[k] == null) {
												itemFeedback[k] = "";
											}
											try {
												if (answerID[k]
														.equals(itemfeedbackElement
																.getAttributeValue("ident"))) { // match
																								// feedback
																								// ID
																								// with
																								// options
																								// ID
																								// and
																								// add
																								// fetch
																								// solution
																								// field
																								// for
																								// feedback
																								// of
																								// the
																								// answer
																								// listed
													Elements flow_mat = itemfeedbackElement
															.getFirstChildElement(
																	"solution")
															.getFirstChildElement(
																	"solutionmaterial")
															.getFirstChildElement(
																	"flow_mat")
															.getChildElements(
																	"flow_mat");
													for (int x = 0; x < flow_mat
															.size(); x++) {
														if (flow_mat
																.get(x)
																.getAttributeValue(
																		"class")
																.equals("FORMATTED_TEXT_BLOCK")) {
															itemFeedback[k] = flow_mat
																	.get(x)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"mat_extension")
																	.getFirstChildElement(
																			"mat_formattedtext")
																	.getValue();
															// The option index k is passed with the image info,
															// so each feedback image stays tied to its option.
															r1.search(itemFeedback[k]);
															if (r1.didMatch()) {
																itemFeedbackImageInfo
																		.add(ConverterUtilities
																				.convertImage(
																						itemFeedback[k],
																						k,
																						fileList,
																						rootDir));
																itemFeedback[k] = ConverterUtilities
																		.convertImageTags(itemFeedback[k]);
															}
														} else if (flow_mat
																.get(x)
																.getAttributeValue(
																		"class")
																.equals("FILE_BLOCK")) {
															// A file in option feedback is handled like the
															// question's file: the last uri segment becomes the
															// name, a @@PLUGINFILE@@ img tag is appended, and
															// the image is base64-encoded if its folder is
															// found.
															itemFeedbackFile[k] = flow_mat
																	.get(x)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"matapplication")
																	.getAttributeValue(
																			"uri");
															if (!itemFeedbackFile[k]
																	.equals("")) {
																String[] tokens = itemFeedbackFile[k]
																		.split("/");
																itemFeedbackFile[k] = tokens[tokens.length - 1];
																StringBuilder file = new StringBuilder(
																		"<br><img src=\"@@PLUGINFILE@@/");
																file.append(tokens[tokens.length - 1]);
																file.append("\">");
																itemFeedback[k] += file
																		.toString();
																if (tokens.length > 1) {
																	Regex r3 = new Regex(FileUtilities.convert(tokens[tokens.length - 2]));
																	r3.setIgnoreCase(true);
																	StringBuilder imagePath = new StringBuilder(FileUtilities.findDir(rootDir,r3,fileList));
																	if(!imagePath.toString().equals("")){
																		imagePath.append(File.separator);
																		imagePath.append(tokens[tokens.length - 1]);
																		itemFeedbackImageData[k] = ConverterUtilities.convert2Base64(imagePath.toString());
																	}
																}
															}
														} else if (flow_mat
																.get(x)
																.getAttributeValue(
																		"class")
																.equals("LINK_BLOCK")) {
															itemFeedbackLink = flow_mat
																	.get(x)
																	.getFirstChildElement(
																			"material")
																	.getFirstChildElement(
																			"mattext")
																	.getAttributeValue(
																			"uri");
															if (!itemFeedbackLink
																	.equals("")) {
																StringBuilder link = new StringBuilder(
																		"<br><img src=\"");
																link.append(itemFeedbackLink);
																link.append("\">");
																itemFeedback[k] += link
																		.toString();
															}
														}
													}
												}
											} catch (NullPointerException ex) {
											}
										}
										// Cleaning runs for every option on every feedback
										// element, not only on a match, so option feedback can
										// pass through cleanHTML several times.
										itemFeedback[k] = ConverterUtilities
												.cleanHTML(itemFeedback[k]);
									}
									// Feedback with the ident "correct" or "incorrect" is read
									// from flow_mat/flow_mat directly under the element, without
									// the solution wrapper that option feedback uses.
									try {
										if (itemfeedbackElement
												.getAttributeValue("ident")
												.equals("correct")) { // assign
																		// correct
																		// feedback
											Elements flow_mat = itemfeedbackElement
													.getFirstChildElement(
															"flow_mat")
													.getChildElements(
															"flow_mat");
											for (int k = 0; k < flow_mat
													.size(); k++) {
												if (flow_mat.get(k)
														.getAttributeValue(
																"class")
														.equals("FORMATTED_TEXT_BLOCK")) {
													correctFeedback = flow_mat
															.get(k)
															.getFirstChildElement(
																	"material")
															.getFirstChildElement(
																	"mat_extension")
															.getFirstChildElement(
																	"mat_formattedtext")
															.getValue();
													// The image info for this feedback uses index 0,
													// because it belongs to the whole question rather
													// than to one option.
													r1.search(correctFeedback);
													if (r1.didMatch()) {
														correctFeedbackImageInfo
																.add(ConverterUtilities
																		.convertImage(
																				correctFeedback,
																				0,
																				fileList,
																				rootDir));
														correctFeedback = ConverterUtilities
																.convertImageTags(correctFeedback);
													}
												} else if (flow_mat.get(k)
														.getAttributeValue(
																"class")
														.equals("FILE_BLOCK")) {
													correctFeedbackFile = flow_mat
															.get(k)
															.getFirstChildElement(
																	"material")
															.getFirstChildElement(
																	"matapplication")
															.getAttributeValue(
																	"uri");
													if (!correctFeedbackFile
															.equals("")) {
														String[] tokens = correctFeedbackFile
																.split("/");
														correctFeedbackFile = tokens[tokens.length - 1];
														StringBuilder file = new StringBuilder(
																"<br><img src=\"@@PLUGINFILE@@/");
														file.append(tokens[tokens.length - 1]);
														file.append("\">");
														correctFeedback += file
																.toString();
														if (tokens.length > 1) {
															Regex r3 = new Regex(FileUtilities.convert(tokens[tokens.length - 2]));
															r3.setIgnoreCase(true);
															StringBuilder imagePath = new StringBuilder(FileUtilities.findDir(rootDir,r3,fileList));
															if(!imagePath.toString().equals("")){
																imagePath.append(File.separator);
																imagePath.append(tokens[tokens.length - 1]);
																correctFeedbackImageData = ConverterUtilities.convert2Base64(imagePath.toString());
															}
														}
													}
												} else if (flow_mat.get(k)
														.getAttributeValue(
																"class")
														.equals("LINK_BLOCK")) {
													correctFeedbackLink = flow_mat
															.get(k)
															.getFirstChildElement(
																	"material")
															.getFirstChildElement(
																	"mattext")
															.getAttributeValue(
																	"uri");
													if (!correctFeedbackLink
															.equals("")) {
														StringBuilder link = new StringBuilder(
																"<br><img src=\"");
														link.append(correctFeedbackLink);
														link.append("\">");
														correctFeedback += link
																.toString();
													}
												} else {
													correctFeedbackFile = correctFeedbackFile == null ? ""
															: correctFeedbackFile;
													correctFeedbackImageData = "";
													correctFeedbackLink = correctFeedbackLink == null ? ""
															: correctFeedbackLink;
												}

												// Correct feedback is cleaned after each block,
												// while incorrect feedback is cleaned once after all
												// its blocks.
												correctFeedback = ConverterUtilities
														.cleanHTML(correctFeedback);
											}
										} else if (itemfeedbackElement
												.getAttributeValue("ident")
												.equals("incorrect")) { // assign
																		// incorrect
																		// feedback
											Elements flow_mat = itemfeedbackElement
													.getFirstChildElement(
															"flow_mat")
													.getChildElements(
															"flow_mat");
											for (int k = 0; k < flow_mat
													.size(); k++) {
												if (flow_mat.get(k)
														.getAttributeValue(
																"class")
														.equals("FORMATTED_TEXT_BLOCK")) {
													incorrectFeedback = flow_mat
															.get(k)
															.getFirstChildElement(
																	"material")
															.getFirstChildElement(
																	"mat_extension")
															.getFirstChildElement(
																	"mat_formattedtext")
															.getValue();
													r1.search(incorrectFeedback);
													if (r1.didMatch()) {
														incorrectFeedbackImageInfo
																.add(ConverterUtilities
																		.convertImage(
																				incorrectFeedback,
																				0,
																				fileList,
																				rootDir));
														incorrectFeedback = ConverterUtilities
																.convertImageTags(incorrectFeedback);
													}
												} else if (flow_mat.get(k)
														.getAttributeValue(
																"class")
														.equals("FILE_BLOCK")) {
													incorrectFeedbackFile = flow_mat
															.get(k)
															.getFirstChildElement(
																	"material")
															.getFirstChildElement(
																	"matapplication")
															.getAttributeValue(
																	"uri");
													if (!incorrectFeedbackFile
															.equals("")) {
														String[] tokens = incorrectFeedbackFile
																.split("/");
														incorrectFeedbackFile = tokens[tokens.length - 1];
														StringBuilder file = new StringBuilder(
																"<br><img src=\"@@PLUGINFILE@@/");
														file.append(tokens[tokens.length - 1]);
														file.append("\">");
														incorrectFeedback += file
																.toString();
														if (tokens.length > 1) {
															Regex r3 = new Regex(FileUtilities.convert(tokens[tokens.length - 2]));
															r3.setIgnoreCase(true);
															StringBuilder imagePath = new StringBuilder(FileUtilities.findDir(rootDir,r3,fileList));
															if(!imagePath.toString().equals("")){
																imagePath.append(File.separator);
																imagePath.append(tokens[tokens.length - 1]);
																incorrectFeedbackImageData = ConverterUtilities.convert2Base64(imagePath.toString());
															}
														}
													}
												} else if (flow_mat.get(k)
														.getAttributeValue(
																"class")
														.equals("LINK_BLOCK")) {
													incorrectFeedbackLink = flow_mat
															.get(k)
															.getFirstChildElement(
																	"material")
															.getFirstChildElement(
																	"mattext")
															.getAttributeValue(
																	"uri");
													if (!incorrectFeedbackLink
															.equals("")) {
														StringBuilder link = new StringBuilder(
																"<br><img src=\"");
														link.append(incorrectFeedbackLink);
														link.append("\">");
														incorrectFeedback += link
																.toString();
													}
												} else {
													incorrectFeedbackFile = incorrectFeedbackFile == null ? ""
															: incorrectFeedbackFile;
													incorrectFeedbackImageData = "";
													incorrectFeedbackLink = incorrectFeedbackLink == null ? ""
															: incorrectFeedbackLink;
												}
											}
											incorrectFeedback = ConverterUtilities
													.cleanHTML(incorrectFeedback);
										} else if (itemfeedbackElement
												.getAttributeValue("ident")
												.equals("solution")) { // assign
																		// solution
																		// field
																		// to
																		// grader
																		// info
																		// for
																		// essays,
																		// or
																		// to
																		// the
																		// answer
																		// with
																		// 100%
																		// fraction
																		// for
																		// short
																		// responses
											if (questionType.equals("Essay")) {
												// For an Essay, the solution text becomes the grader
												// information at index 0; the array grows by one
												// each time such an element appears, but only index
												// 0 is filled.
												graderinfo = (String[]) ConverterUtilities
														.resizeArray(
																graderinfo,
																graderinfo.length + 1);
												graderinfo[0] = itemfeedbackElement
														.getFirstChildElement(
																"solution")
														.getFirstChildElement(
																"solutionmaterial")
														.getFirstChildElement(
																"flow_mat")
														.getFirstChildElement(
																"material")
														.getFirstChildElement(
																"mat_extension")
														.getFirstChildElement(
																"mat_formattedtext")
														.getValue();
												r1.search(graderinfo[0]);
												if (r1.didMatch()) {
													graderinfoImageInfo
															.add(ConverterUtilities
																	.convertImage(
																			graderinfo[0],
																			0,
																			fileList,
																			rootDir));
													graderinfo[0] = ConverterUtilities
															.convertImageTags(graderinfo[0]);
												}
											} else if (questionType
													.equals("Short Response")) {
												// For a Short Response, the solution text becomes
												// the first answer with a full "100.0" fraction,
												// after its images are recorded and it has been
												// cleaned.
												answer = (String[]) ConverterUtilities
														.resizeArray(answer,
																answer.length + 1);
												fraction = (String[]) ConverterUtilities
														.resizeArray(fraction,
																fraction.length + 1);
												fraction[0] = "100.0";
												answer[0] = itemfeedbackElement
														.getFirstChildElement(
																"solution")
														.getFirstChildElement(
																"solutionmaterial")
														.getFirstChildElement(
																"flow_mat")
														.getFirstChildElement(
																"material")
														.getFirstChildElement(
																"mat_extension")
														.getFirstChildElement(
																"mat_formattedtext")
														.getValue();
												r1.search(answer[0]);
												if (r1.didMatch()) {
													answerImageInfo
															.add(ConverterUtilities
																	.convertImage(
																			answer[0],
																			0,
																			fileList,
																			rootDir));
													answer[0] = ConverterUtilities
															.convertImageTags(answer[0]);
												}
												answer[0] = ConverterUtilities
														.cleanHTML(answer[0]);
											}
										}
									} catch (NullPointerException ex) {
									}
									// After each feedback element, any option without a feedback
									// file gets empty strings for both its file name and its image
									// data, so the builders never receive null in these slots.
									for (int k = 0; k < itemFeedbackFile.length; k++) {
										if (itemFeedbackFile[k] == null) {
											itemFeedbackFile[k] = "";
											itemFeedbackImageData[k] = "";
										}
									}
								}

								// Pass parsed information for each question
								// type to its corresponding question object and
								// build the XML
								if (questionType.equals("Multiple Choice")
										|| questionType
												.equals("Multiple Answer")
										|| questionType.equals("Either/Or")) {
									// Multiple Choice and Multiple Answer share the MultiChoice
									// builder; the single flag tells it which of the two to build,
									// and the parallel arrays become its lists in the same order.
									MultiChoice questionBuilder = new MultiChoice();
									questionBuilder.name = name;
									questionBuilder.questiontext = questionText;
									questionBuilder.questionImageList = (questionImageInfo
											.size() > 0) ? questionImageInfo
											: questionBuilder.questionImageList;
									questionBuilder.questionfile = questionFile;
									questionBuilder.questionfileBase64 = questionFileImageData;
									questionBuilder.generalfeedback = generalFeedback;
									questionBuilder.generalfeedbackImageList = (generalFeedbackImageInfo
											.size() > 0) ? generalFeedbackImageInfo
											: questionBuilder.generalfeedbackImageList;
									questionBuilder.correctfeedback = correctFeedback;
									questionBuilder.correctfeedbackImageList = (correctFeedbackImageInfo
											.size() > 0) ? correctFeedbackImageInfo
											: questionBuilder.correctfeedbackImageList;
									questionBuilder.correctfeedbackFile = correctFeedbackFile;
									questionBuilder.correctfeedbackFileBase64 = correctFeedbackImageData;
									questionBuilder.incorrectfeedback = incorrectFeedback;
									questionBuilder.incorrectfeedbackImageList = (incorrectFeedbackImageInfo
											.size() > 0) ? incorrectFeedbackImageInfo
											: questionBuilder.incorrectfeedbackImageList;
									questionBuilder.incorrectfeedbackFile = incorrectFeedbackFile;
									questionBuilder.incorrectfeedbackFileBase64 = incorrectFeedbackImageData;
									questionBuilder.answer = Arrays
											.asList(answer);
									questionBuilder.fraction = Arrays
											.asList(fraction);
									questionBuilder.answerImageList = (answerImageInfo
											.size() > 0) ? answerImageInfo
											: questionBuilder.answerImageList;
									questionBuilder.answerfile = Arrays
											.asList(answerFile);
									questionBuilder.answerfileBase64 = Arrays
											.asList(answerFileImageData);
									questionBuilder.feedback = Arrays
											.asList(itemFeedback);
									questionBuilder.feedbackImageList = (itemFeedbackImageInfo
											.size() > 0) ? itemFeedbackImageInfo
											: questionBuilder.feedbackImageList;
									questionBuilder.feedbackfile = Arrays
											.asList(itemFeedbackFile);
									questionBuilder.feedbackfileBase64 = Arrays
											.asList(itemFeedbackImageData);
									// Multiple Choice gets a fixed penalty of 0.33 and unshuffled
									// answers, and its grade is the points read from the item.
									questionBuilder.penalty = (float) 0.33;
									questionBuilder.shuffleanswers = 0;
									try {
										questionBuilder.defaultgrade = points;
									} catch (NullPointerException ex) {
										questionBuilder.defaultgrade = 1;
									}
									questionBuilder.single = single;
									// The header carries the assessment title of the file where
									// the first converted question was found.
									if (!headerPresent) {
										questionXML.append(questionBuilder
												.buildXMLHeader(title));
										headerPresent = true;
									}
									questionXML.append(questionBuilder
											.multiChoiceXML(questionBuilder));
									// Each question is written as soon as it is built, and the
									// buffer is then emptied so the next question starts from
									// nothing.
									xmlOutFile.write(questionXML.toString());
									questionXML.delete(0,
											questionXML.length());
								} else if (questionType
										.equals("Matching")) {
									// For Matching, the left-hand items become subquestions and
									// the reordered choices become answers; unlike the other
									// types, its answers are shuffled.
									Matching questionBuilder = new Matching();
									questionBuilder.name = name;
									questionBuilder.questiontext = questionText;
									questionBuilder.questionImageList = (questionImageInfo
											.size() > 0) ? questionImageInfo
											: questionBuilder.questionImageList;
									questionBuilder.questionfile = questionFile;
									questionBuilder.questionfileBase64 = questionFileImageData;
									questionBuilder.generalfeedback = generalFeedback;
									questionBuilder.generalfeedbackImageList = (generalFeedbackImageInfo
											.size() > 0) ? generalFeedbackImageInfo
											: questionBuilder.generalfeedbackImageList;
									questionBuilder.subquestion = Arrays
											.asList(answer);
									questionBuilder.subquestionImageList = (answerImageInfo
											.size() > 0) ? answerImageInfo
											: questionBuilder.subquestionImageList;
									questionBuilder.subquestionfile = Arrays
											.asList(answerFile);
									questionBuilder.subquestionfileBase64 = Arrays
											.asList(answerFileImageData);
									questionBuilder.answer = Arrays
											.asList(choice);
									questionBuilder.penalty = (float) 0.33;
									questionBuilder.shuffleanswers = 1;
									try {
										questionBuilder.defaultgrade = points;
									} catch (NullPointerException ex) {
										questionBuilder.defaultgrade = 1;
									}
									if (!headerPresent) {
										questionXML.append(questionBuilder
												.buildXMLHeader(title));
										headerPresent = true;
									}
									questionXML
											.append(questionBuilder
													.matchingXML(questionBuilder));
									xmlOutFile
											.write(questionXML
													.toString());
									questionXML
											.delete(0,
													questionXML
															.length());
								} else if (questionType
										.equals("True/False")) {
									// True/False gets a penalty of 1, so a wrong attempt loses the
									// full mark.
									TrueFalse questionBuilder = new TrueFalse();
									questionBuilder.name = name;
									questionBuilder.questiontext = questionText;
									questionBuilder.questionImageList = (questionImageInfo
											.size() > 0) ? questionImageInfo
											: questionBuilder.questionImageList;
									questionBuilder.questionfile = questionFile;
									questionBuilder.questionfileBase64 = questionFileImageData;
									questionBuilder.correctfeedback = correctFeedback;
									questionBuilder.correctfeedbackImageList = (correctFeedbackImageInfo
											.size() > 0) ? correctFeedbackImageInfo
											: questionBuilder.correctfeedbackImageList;
									// The unchanged correct feedback has already been stored
									// above. A case-insensitive "correct" in the first seven
									// characters (its own length) is then removed, and the trimmed
									// rest becomes the general feedback, so "Correct. Well done"
									// becomes ". Well done".
									r1 = new Regex("(?i)correct", "");
									correctFeedback = r1.replaceAllRegion(
											correctFeedback, 0, 7).trim();
									questionBuilder.generalfeedback = correctFeedback;
									questionBuilder.generalfeedbackImageList = (correctFeedbackImageInfo
											.size() > 0) ? correctFeedbackImageInfo
											: questionBuilder.generalfeedbackImageList;
									questionBuilder.incorrectfeedback = incorrectFeedback;
									questionBuilder.incorrectfeedbackImageList = (incorrectFeedbackImageInfo
											.size() > 0) ? incorrectFeedbackImageInfo
											: questionBuilder.incorrectfeedbackImageList;
									// "yes" and "no" answers of any case become "true" and
									// "false"; Locale.US keeps the lowercasing free of
									// locale-specific rules such as Turkish dotted and dotless i.
									for (int j = 0; j < answer.length; j++) {
										answer[j] = (answer[j].toLowerCase(Locale.US)
												.equals("yes")) ? "true"
												: answer[j];
										answer[j] = (answer[j].toLowerCase(Locale.US)
												.equals("no")) ? "false"
												: answer[j];
									}
									questionBuilder.feedback = Arrays
											.asList(itemFeedback);
									questionBuilder.feedbackImageList = (itemFeedbackImageInfo
											.size() > 0) ? itemFeedbackImageInfo
											: questionBuilder.feedbackImageList;
									questionBuilder.feedbackfile = Arrays
											.asList(itemFeedbackFile);
									questionBuilder.feedbackfileBase64 = Arrays
											.asList(itemFeedbackImageData);
									questionBuilder.answer = Arrays
											.asList(answer);
									questionBuilder.fraction = Arrays
											.asList(fraction);
									questionBuilder.penalty = 1;
									questionBuilder.shuffleanswers = 0;
									try {
										questionBuilder.defaultgrade = points;
									} catch (NullPointerException ex) {
										questionBuilder.defaultgrade = 1;
									}
									if (!headerPresent) {
										questionXML.append(questionBuilder
												.buildXMLHeader(title));
										headerPresent = true;
									}
									questionXML
											.append(questionBuilder
													.trueFalseXML(questionBuilder));
									xmlOutFile
											.write(questionXML
													.toString());
									questionXML
											.delete(0,
													questionXML
															.length());
								} else if (questionType
										.equals("Fill in the Blank")
										|| questionType
												.equals("Short Response")) {
									// Fill in the Blank and Short Response both use the
									// ShortAnswer builder; their answers all carry a "100.0"
									// fraction from the response conditions or the solution.
									ShortAnswer questionBuilder = new ShortAnswer();
									questionBuilder.name = name;
									questionBuilder.questiontext = questionText;
									questionBuilder.questionImageList = (questionImageInfo
											.size() > 0) ? questionImageInfo
											: questionBuilder.questionImageList;
									questionBuilder.questionfile = questionFile;
									questionBuilder.questionfileBase64 = questionFileImageData;
									questionBuilder.generalfeedback = generalFeedback;
									questionBuilder.generalfeedbackImageList = (generalFeedbackImageInfo
											.size() > 0) ? generalFeedbackImageInfo
											: questionBuilder.generalfeedbackImageList;
									questionBuilder.answer = Arrays
											.asList(answer);
									questionBuilder.fraction = Arrays
											.asList(fraction);
									questionBuilder.answerfile = Arrays
											.asList(answerFile);
									questionBuilder.answerfileBase64 = Arrays
											.asList(answerFileImageData);
									questionBuilder.feedback = Arrays
											.asList(itemFeedback);
									questionBuilder.feedbackImageList = (itemFeedbackImageInfo
											.size() > 0) ? itemFeedbackImageInfo
											: questionBuilder.feedbackImageList;
									questionBuilder.feedbackfile = Arrays
											.asList(itemFeedbackFile);
									questionBuilder.feedbackfileBase64 = Arrays
											.asList(itemFeedbackImageData);
									questionBuilder.penalty = (float) 0.33;
									questionBuilder.shuffleanswers = 0;
									try {
										questionBuilder.defaultgrade = points;
									} catch (NullPointerException ex) {
										questionBuilder.defaultgrade = 1;
									}
									if (!headerPresent) {
										questionXML.append(questionBuilder
												.buildXMLHeader(title));
										headerPresent = true;
									}
									questionXML
											.append(questionBuilder
													.shortAnswerXML(questionBuilder));
									xmlOutFile
											.write(questionXML
													.toString());
									questionXML
											.delete(0,
													questionXML
															.length());
								} else if (questionType
										.equals("Numeric")) {
									// The tolerance list runs parallel to the answers, so the N-th
									// accepted numeric answer uses the N-th tolerance.
									Numerical questionBuilder = new Numerical();
									questionBuilder.name = name;
									questionBuilder.questiontext = questionText;
									questionBuilder.questionImageList = (questionImageInfo
											.size() > 0) ? questionImageInfo
											: questionBuilder.questionImageList;
									questionBuilder.questionfile = questionFile;
									questionBuilder.questionfileBase64 = questionFileImageData;
									questionBuilder.generalfeedback = generalFeedback;
									questionBuilder.generalfeedbackImageList = (generalFeedbackImageInfo
											.size() > 0) ? generalFeedbackImageInfo
											: questionBuilder.generalfeedbackImageList;
									questionBuilder.answer = Arrays
											.asList(answer);
									questionBuilder.fraction = Arrays
											.asList(fraction);
									questionBuilder.answerfile = Arrays
											.asList(answerFile);
									questionBuilder.answerfileBase64 = Arrays
											.asList(answerFileImageData);
									questionBuilder.tolerance = Arrays
											.asList(tolerance);
									questionBuilder.feedback = Arrays
											.asList(itemFeedback);
									questionBuilder.feedbackImageList = (itemFeedbackImageInfo
											.size() > 0) ? itemFeedbackImageInfo
											: questionBuilder.feedbackImageList;
									questionBuilder.feedbackfile = Arrays
											.asList(itemFeedbackFile);
									questionBuilder.feedbackfileBase64 = Arrays
											.asList(itemFeedbackImageData);
									questionBuilder.penalty = (float) 0.33;
									questionBuilder.shuffleanswers = 0;
									try {
										questionBuilder.defaultgrade = points;
									} catch (NullPointerException ex) {
										questionBuilder.defaultgrade = 1;
									}
									if (!headerPresent) {
										questionXML.append(questionBuilder
												.buildXMLHeader(title));
										headerPresent = true;
									}
									questionXML
											.append(questionBuilder
													.numericalXML(questionBuilder));
									xmlOutFile
											.write(questionXML
													.toString());
									questionXML
											.delete(0,
													questionXML
															.length());
								} else if (questionType.equals("Essay")) {
									// An Essay has no answers; it carries only the grader
									// information and a penalty of 0.1.
									Essay questionBuilder = new Essay();
									questionBuilder.name = name;
									questionBuilder.questiontext = questionText;
									questionBuilder.questionImageList = (questionImageInfo
											.size() > 0) ? questionImageInfo
											: questionBuilder.questionImageList;
									questionBuilder.questionfile = questionFile;
									questionBuilder.questionfileBase64 = questionFileImageData;
									questionBuilder.graderinfo = Arrays
											.asList(graderinfo);
									questionBuilder.graderinfoImageList = (graderinfoImageInfo
											.size() > 0) ? graderinfoImageInfo
											: questionBuilder.graderinfoImageList;
									questionBuilder.penalty = (float) 0.1;
									try {
										questionBuilder.defaultgrade = points;
									} catch (NullPointerException ex) {
										questionBuilder.defaultgrade = 1;
									}
									if (!headerPresent) {
										questionXML.append(questionBuilder
												.buildXMLHeader(title));
										headerPresent = true;
									}
									questionXML.append(questionBuilder
											.essayXML(questionBuilder));
									xmlOutFile.write(questionXML.toString());
									questionXML.delete(0,
											questionXML.length());
								}
							}
							// Progress is the share of questions handled over all the files,
							// rounded down. For example, question 1 of 3 in the only file gives
							// 33, and the last question of the last file gives 100.
							percentComplete = (int) Math
									.floor((z + (double) (i + 1) / questions.size())
											/ inputFiles.size() * 100);
						}
					}

					// Add an end quiz tag and generate XML to a file and
					// closeQuiz after the last file
					if (z == inputFiles.size() - 1 && outFile != null) {
						// After the last file, the closing quiz tag from closeQuiz is written and
						// both output streams are flushed and closed. This runs only if some file
						// opened the output.
						Essay endQuiz = new Essay();
						xmlOutFile.write(endQuiz.closeQuiz());
						xmlInFile.close();
						inFileStream.close();
						xmlOutFile.flush();
						xmlOutFile.close();
						outFileStream.flush();
						outFileStream.close();
					}
				} catch (FileNotFoundException fnfe) { // catch file not found
														// error
					try { // the questions written so far are kept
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
					if (unzipped) {
						FileUtilities.removeDirectory(zipFileFolder);
					}
					// System.exit ends the whole application, not just this conversion, after the
					// folder has been removed.
					System.exit(-1);
				} catch (IOException ioe) { // catch io error
					if (stopped) { // stop() closed the output
						return;
					}
					// The partial output is kept here as well, without the closing tag, before the
					// dialog and exit.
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
					if (unzipped) {
						FileUtilities.removeDirectory(zipFileFolder);
					}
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
					if (unzipped) {
						FileUtilities.removeDirectory(zipFileFolder);
					}
					System.exit(-1);
				} catch (NullPointerException ex) {
					// A missing element ends this file. After the last file the quiz is still
					// closed, so that the questions written are kept.
					try {
						if (z == inputFiles.size() - 1 && outFile != null) {
							xmlOutFile.write(new Essay().closeQuiz());
							xmlOutFile.close();
						}
					} catch (IOException ioe) {
					}
					if (z >= inputFiles.size()) {
						JOptionPane
								.showMessageDialog(
										new JFrame(),
										"There was an error processing the file."
												+ "\nRe-export the file in your test generator"
												+ "\nand please try again?",
										"File Processing Error",
										JOptionPane.ERROR_MESSAGE);
						if (unzipped) {
							FileUtilities.removeDirectory(zipFileFolder);
						}
					}
				}
			}

			// After all files, the extracted folder is deleted and progress is set to 100, even
			// when some files were skipped as bad or cut short.
			FileUtilities.removeDirectory(zipFileFolder);
			unzipped = false;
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
	 * Walks the directory tree depth first. Subfolders are searched recursively, and each plain
	 * file whose name matches r is added to inputFiles by absolute path, so the result order
	 * follows File.list, which does not guarantee any order.
	 */
	protected void findFiles(String rootDir, Regex r, String[] fileList) {
		for (int i = 0; i < fileList.length; i++) {
			File f = new File(rootDir, fileList[i]);
			if (f.isDirectory()) {
				String path = f.getPath();
				findFiles(path, r, f.list());
			} else {
				r.search(f.getName());
				if (r.didMatch()) {
					inputFiles.add(f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Splits str on commas and returns one of the first three parts: part 0 without its "["
	 * characters and trimmed, part 1 unchanged, or part 2 without its "]" characters and trimmed.
	 * For "[a, b, c]" that gives "a", " b" and "c". Any other position returns str unchanged, and
	 * an input with too few commas for the requested position throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static String getStrElement(String str, int position) {
		Regex r = new Regex();
		String[] tokens = str.split(",");
		if (position == 0) {
			r = new Regex("\\[", "");
			str = r.replaceAll(tokens[0]).trim();
		} else if (position == 1) {
			str = tokens[1];
		} else if (position == 2) {
			r = new Regex("\\]", "");
			str = r.replaceAll(tokens[2]).trim();
		}
		return str;
	}
}
