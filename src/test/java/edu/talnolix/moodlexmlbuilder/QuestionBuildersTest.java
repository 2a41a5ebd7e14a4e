/*
 * Checks that each question builder writes its images as well-formed file elements. Each test
 * fills the public fields of one builder, calls its XML method with the builder itself, and counts
 * the file elements in the parsed result. The counts prove that every image list the builder is
 * given reaches the output, and that the output parses.
 */
package edu.talnolix.moodlexmlbuilder;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nu.xom.Builder;

import org.junit.Test;

public class QuestionBuildersTest {

    /** One image entry, as ConverterUtilities.convertImage makes it, for item 0. */
    private static List<List> images() {
        // An entry holds the file name, its Base64 text, and "0" as the item index it belongs to.
        List<List> images = new ArrayList<List>();
        images.add(Arrays.asList("pic.png", "iVBORw0KGgo=", "0"));
        return images;
    }

    /** Image entries grouped per item, as the converters hand them to answers and subquestions. */
    private static List<List> groups() {
        List<List> groups = new ArrayList<List>();
        groups.add(images());
        return groups;
    }

    /** Parses the question, which fails unless it is well-formed, and counts its file elements. */
    private static int files(StringBuilder question) throws Exception {
        // The builders return one question, so it is wrapped in quiz to give the parser a single
        // root. Only file elements named pic.png and marked base64 are counted.
        return new Builder().build(new StringReader("<quiz>" + question + "</quiz>"))
                .query("//file[@name='pic.png' and @encoding='base64']").size();
    }

    @Test
    public void everyBuilderWritesWellFormedFileElements() throws Exception {
        MultiChoice multiChoice = new MultiChoice();
        multiChoice.questionImageList = images();
        multiChoice.correctfeedback = "Yes.";
        multiChoice.correctfeedbackImageList = images();
        multiChoice.answer = Arrays.asList("Fern");
        multiChoice.fraction = Arrays.asList("100.0");
        multiChoice.answerImageList = groups();
        // 3 = the question text, the correct feedback and the single answer, each given one image.
        assertEquals(3, files(multiChoice.multiChoiceXML(multiChoice)));

        TrueFalse trueFalse = new TrueFalse();
        trueFalse.generalfeedback = "It is.";
        trueFalse.generalfeedbackImageList = images();
        trueFalse.answer = Arrays.asList("true");
        trueFalse.fraction = Arrays.asList("100.0");
        trueFalse.feedback = Arrays.asList("Right.");
        trueFalse.feedbackImageList = groups();
        // 2 = the general feedback and the feedback of the single answer.
        assertEquals(2, files(trueFalse.trueFalseXML(trueFalse)));

        ShortAnswer shortAnswer = new ShortAnswer();
        shortAnswer.questionfile = "pic.png";
        shortAnswer.questionfileBase64 = "iVBORw0KGgo=";
        shortAnswer.answer = Arrays.asList("Paris");
        shortAnswer.fraction = Arrays.asList("100.0");
        shortAnswer.feedback = Arrays.asList("Right.");
        shortAnswer.feedbackImageList = groups();
        shortAnswer.hint = Arrays.asList("Think of the Seine.");
        shortAnswer.hintImageList = groups();
        // 3 = the question file, given here by name and Base64 rather than as a list, plus the
        // answer feedback and the hint.
        assertEquals(3, files(shortAnswer.shortAnswerXML(shortAnswer)));

        Numerical numerical = new Numerical();
        numerical.answer = Arrays.asList("4");
        numerical.fraction = Arrays.asList("100.0");
        numerical.tolerance = Arrays.asList("0.5");
        numerical.feedback = Arrays.asList("Right.");
        numerical.feedbackfile = Arrays.asList("pic.png");
        numerical.feedbackfileBase64 = Arrays.asList("iVBORw0KGgo=");
        // 1: Numerical takes its feedback image as parallel lists of names and Base64 texts.
        assertEquals(1, files(numerical.numericalXML(numerical)));

        Matching matching = new Matching();
        matching.subquestion = Arrays.asList("Italy");
        matching.subquestionImageList = groups();
        matching.answer = Arrays.asList("Rome");
        matching.incorrectfeedback = "No.";
        matching.incorrectfeedbackImageList = images();
        // 2 = the subquestion image and the incorrect feedback image.
        assertEquals(2, files(matching.matchingXML(matching)));

        Essay essay = new Essay();
        essay.graderinfo = Arrays.asList("Light becomes sugar.");
        essay.graderinfoImageList = groups();
        assertEquals(1, files(essay.essayXML(essay)));
    }
}
