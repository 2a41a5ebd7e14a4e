/*
 * Tests the pool converter end to end. Each test zips one pool in a temporary folder, runs the
 * conversion and reads the written quiz back with XPath. The question under test is taken as the
 * second question element, after the one the header writes. The tests check the fraction shares on
 * multiple answer questions and true/false grading by answer id. They also check the feedback
 * trimming and the pairing of matching choices.
 */
package edu.talnolix.moodlexml;

import static edu.talnolix.moodlexml.TestFiles.poolQuestion;
import static edu.talnolix.moodlexml.TestFiles.poolText;
import static edu.talnolix.moodlexml.TestFiles.value;
import static org.junit.Assert.assertEquals;

import java.io.File;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class Blackboard6ConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * The file is named res00001.dat so that findFiles picks it up. The assertion on
     * percentComplete checks that the run reached its normal end.
     */
    private Element convert(String question) throws Exception {
        File zip = TestFiles.zip(new File(tmp.getRoot(), "pool.zip"), "res00001.dat", TestFiles.pool("Rules", "", question));
        File out = new File(tmp.getRoot(), "pool.xml");
        Blackboard6Converter converter = new Blackboard6Converter();
        converter.ParseBlackboard6XML(zip.getPath(), out.getPath(), "");
        assertEquals(100, converter.percentComplete);
        Document doc = TestFiles.parse(out);
        return (Element) doc.query("/quiz/question[2]").get(0);
    }

    /**
     * Joins the trimmed values of the matching nodes with "|", giving compact strings such as
     * "0.0|100.0" to compare.
     */
    private static String answers(Element question, String xpath) {
        Nodes nodes = question.query(xpath);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            list.append(i == 0 ? "" : "|").append(nodes.get(i).getValue().trim());
        }
        return list.toString();
    }

    @Test
    public void multipleAnswerSharesHundredAmongTheCorrectAnswers() throws Exception {
        Element question = convert(poolQuestion("QUESTION_MULTIPLEANSWER", "q1", "Which are prime?",
                poolText("ANSWER", "a1", "2") + poolText("ANSWER", "a2", "3") + poolText("ANSWER", "a3", "4")
                        + poolText("ANSWER", "a4", "5")
                        + "<GRADABLE><CORRECTANSWER answer_id=\"a1\"/><CORRECTANSWER answer_id=\"a2\"/>"
                        + "<CORRECTANSWER answer_id=\"a4\"/></GRADABLE>"));
        assertEquals("false", value(question, "single"));
        // Each of the three correct answers gets 100/3, rounded to 33.33, while the answer 4 keeps
        // 0.0.
        assertEquals("33.33|33.33|0.0|33.33", answers(question, "answer/@fraction"));
    }

    @Test
    public void trueFalseFollowsTheCorrectAnswerIdWhateverTheOrder() throws Exception {
        Element question = convert(poolQuestion("QUESTION_TRUEFALSE", "q1", "Ice is cold.",
                poolText("ANSWER", "f", "False") + poolText("ANSWER", "t", "True")
                        + "<GRADABLE><CORRECTANSWER answer_id=\"t\"/>"
                        + "<FEEDBACK_WHEN_CORRECT>Correct, it is.</FEEDBACK_WHEN_CORRECT></GRADABLE>"));
        assertEquals("truefalse", question.getAttributeValue("type"));
        assertEquals("false|true", answers(question, "answer/text"));
        // The answers are listed False then True, and the 100 follows the correct id t rather than
        // the position.
        assertEquals("0.0|100.0", answers(question, "answer/@fraction"));
        // The leading "Correct" is dropped from the correct feedback, leaving ", it is.".
        assertEquals("<p>, it is.</p>", value(question, "generalfeedback/text"));
    }

    @Test
    public void matchingPairsEachAnswerWithTheChoiceItsCorrectAnswerNames() throws Exception {
        Element question = convert(poolQuestion("QUESTION_MATCH", "q1", "Match the capitals.",
                poolText("ANSWER", "a1", "France") + poolText("ANSWER", "a2", "Italy")
                        + poolText("CHOICE", "c1", "Rome") + poolText("CHOICE", "c2", "Madrid")
                        + poolText("CHOICE", "c3", "Paris")
                        + "<GRADABLE><CORRECTANSWER answer_id=\"a2\" choice_id=\"c1\"/>"
                        + "<CORRECTANSWER answer_id=\"a1\" choice_id=\"c3\"/></GRADABLE>"));
        StringBuilder pairs = new StringBuilder();
        for (int i = 0; i < question.getChildElements("subquestion").size(); i++) {
            Element subquestion = question.getChildElements("subquestion").get(i);
            pairs.append(value(subquestion, "text")).append("=").append(value(subquestion, "answer/text")).append("|");
        }
        // the choice no answer names is kept, under an empty subquestion
        assertEquals("<p>France</p>=Paris|<p>Italy</p>=Rome|=Madrid|", pairs.toString());
    }
}
