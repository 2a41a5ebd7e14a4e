/*
 * Tests the converter for the newer assessment export through whole runs. Zips are built from
 * TestFiles snippets, converted, and the quiz XML is read back. The tests cover attached and
 * inline images embedded as base64 file elements, and matching pairs read from response
 * conditions. They also check that several assessment files merge into one quiz with a single
 * category. Finally, they check that a broken item or an unparseable file ends the run while the
 * earlier questions are kept.
 */
package edu.talnolix.moodlexml;

import static edu.talnolix.moodlexml.TestFiles.bb7Choices;
import static edu.talnolix.moodlexml.TestFiles.bb7Correct;
import static edu.talnolix.moodlexml.TestFiles.bb7Feedback;
import static edu.talnolix.moodlexml.TestFiles.bb7Item;
import static edu.talnolix.moodlexml.TestFiles.bb7Text;
import static edu.talnolix.moodlexml.TestFiles.dialog;
import static edu.talnolix.moodlexml.TestFiles.onEdt;
import static edu.talnolix.moodlexml.TestFiles.question;
import static edu.talnolix.moodlexml.TestFiles.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Base64;

import nu.xom.Document;
import nu.xom.Element;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class Blackboard7plusConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void attachedImageIsFoundInItsFolderAndWrittenAsAFileElement() throws Exception {
        // The image is referenced from a FILE_BLOCK by a path relative to the unpacked folder, and
        // the zip carries the file at that path.
        String item = bb7Item("Multiple Choice",
                bb7Text("flow", "Which plant is shown?")
                        + "<flow class=\"FILE_BLOCK\"><material><matapplication uri=\"res00001/pic.png\"/></material></flow>",
                bb7Choices("a1", "Fern", "a2", "Moss"), bb7Correct("1", "a1"), bb7Feedback("Yes.", "No."));
        File zip = TestFiles.zip(new File(tmp.getRoot(), "bb7.zip"), "res00002.dat", TestFiles.bb7Dat("Plants", item),
                "res00001/pic.png", TestFiles.PNG);
        File out = new File(tmp.getRoot(), "bb7.xml");

        new Blackboard7plusConverter().ParseBlackboard7plusXML(zip.getPath(), out.getPath(), "");

        Element file = (Element) TestFiles.parse(out).query("/quiz/question[2]/questiontext/file").get(0);
        assertEquals("pic.png", file.getAttributeValue("name"));
        assertEquals("base64", file.getAttributeValue("encoding"));
        // Whitespace is removed before comparing because the encoded data may be wrapped over
        // lines.
        assertEquals(Base64.getEncoder().encodeToString(TestFiles.PNG), file.getValue().replaceAll("\\s", ""));
    }

    @Test
    public void matchingWhoseFirstConditionIsTheCorrectOnePairsEachSubquestion() throws Exception {
        String subquestions = "<flow class=\"Block\">" + bb7Text("flow", "Italy") + "<response_lid ident=\"sq1\"><render_choice>"
                + "<flow_label class=\"Block\"><response_label ident=\"l1a\"/><response_label ident=\"l1b\"/></flow_label>"
                + "</render_choice></response_lid></flow><flow class=\"Block\">" + bb7Text("flow", "France")
                + "<response_lid ident=\"sq2\"><render_choice><flow_label class=\"Block\"><response_label ident=\"l2a\"/>"
                + "<response_label ident=\"l2b\"/></flow_label></render_choice></response_lid></flow>";
        String choices = "</flow><flow class=\"RIGHT_MATCH_BLOCK\"><flow class=\"Block\">" + bb7Text("flow", "Paris")
                + "</flow><flow class=\"Block\">" + bb7Text("flow", "Rome") + "</flow>";
        // The first condition has no varequal, so the pairing must come from the later ones. sq1
        // picks l1b, its second label, so Italy gets the second choice, Rome. sq2 picks l2a, its
        // first label, so France gets Paris.
        String conditions = "<respcondition title=\"correct\"><conditionvar/></respcondition>"
                + "<respcondition><conditionvar><varequal respident=\"sq1\">l1b</varequal></conditionvar></respcondition>"
                + "<respcondition><conditionvar><varequal respident=\"sq2\">l2a</varequal></conditionvar></respcondition>";
        File zip = TestFiles.zip(new File(tmp.getRoot(), "match.zip"), "res00001.dat", TestFiles.bb7Dat("Capitals",
                bb7Item("Matching", bb7Text("flow", "Match the capitals."), subquestions + choices, conditions, bb7Feedback("Yes.", "No."))));
        File out = new File(tmp.getRoot(), "match.xml");

        new Blackboard7plusConverter().ParseBlackboard7plusXML(zip.getPath(), out.getPath(), "");

        Element matching = question(TestFiles.parse(out), "q1 Match");
        assertEquals("Rome", value(matching, "subquestion[contains(text, 'Italy')]/answer/text"));
        assertEquals("Paris", value(matching, "subquestion[contains(text, 'France')]/answer/text"));
    }

    @Test
    public void imagesAreReadFromTheSrcOfTheirOwnTag() throws Exception {
        // The text is escaped HTML as in an export. It holds an embed tag, an img whose src points
        // at the zipped file, and an img without src that must come through unchanged.
        String text = "&lt;embed src=\"clip.swf\"&gt;&lt;/embed&gt;Which plant is shown? &lt;img src=\"res00001/pic.png\"&gt; &lt;img alt=\"none\"&gt;";
        File zip = TestFiles.zip(new File(tmp.getRoot(), "img.zip"), "res00002.dat", TestFiles.bb7Dat("Plants",
                bb7Item("Multiple Choice", bb7Text("flow", text), bb7Choices("a1", "Fern", "a2", "Moss"), bb7Correct("1", "a1"),
                        bb7Feedback("Yes.", "No."))), "res00001/pic.png", TestFiles.PNG);
        File out = new File(tmp.getRoot(), "img.xml");

        new Blackboard7plusConverter().ParseBlackboard7plusXML(zip.getPath(), out.getPath(), "");

        Element multiChoice = question(TestFiles.parse(out), "q1 Which plant");
        // The src is rewritten to the @@PLUGINFILE@@ form, keeping only the file name.
        assertTrue(value(multiChoice, "questiontext/text").contains("<img src=\"@@PLUGINFILE@@/pic.png\">"));
        assertTrue(value(multiChoice, "questiontext/text").contains("<img alt=\"none\">"));
        assertEquals("pic.png", value(multiChoice, "questiontext/file/@name"));
        assertEquals(Base64.getEncoder().encodeToString(TestFiles.PNG), value(multiChoice, "questiontext/file").replaceAll("\\s", ""));
    }

    @Test
    public void everyAssessmentFileGoesIntoOneWellFormedQuiz() throws Exception {
        String plants = bb7Item("Multiple Choice", bb7Text("flow", "Which is a fern?"), bb7Choices("a1", "Fern", "a2", "Moss"),
                bb7Correct("1", "a1"), bb7Feedback("Yes.", "No."));
        String gases = bb7Item("Multiple Choice", bb7Text("flow", "Which is a gas?"), bb7Choices("a1", "Neon", "a2", "Iron"),
                bb7Correct("1", "a1"), bb7Feedback("Yes.", "No."));
        File zip = TestFiles.zip(new File(tmp.getRoot(), "two.zip"), "res00001.dat", TestFiles.bb7Dat("Plants", plants),
                "res00002.dat", TestFiles.bb7Dat("Gases", gases), "res00003.dat", "<?xml version=\"1.0\"?><lom/>");
        File out = new File(tmp.getRoot(), "two.xml");

        new Blackboard7plusConverter().ParseBlackboard7plusXML(zip.getPath(), out.getPath(), "");

        Document doc = TestFiles.parse(out);
        assertEquals(1, doc.query("/quiz/question[@type='category']").size());
        assertEquals(2, doc.query("/quiz/question[@type='multichoice']").size());

        // an item that lacks a part it reads ends its file; the questions before it are kept
        zip = TestFiles.zip(new File(tmp.getRoot(), "broken.zip"), "res00001.dat",
                TestFiles.bb7Dat("Plants", plants, "<item><presentation/></item>"));
        out = new File(tmp.getRoot(), "broken.xml");

        new Blackboard7plusConverter().ParseBlackboard7plusXML(zip.getPath(), out.getPath(), "");

        assertEquals("Fern", value(question(TestFiles.parse(out), "q1 Which is a fern"), "answer[@fraction='100.0']/text"));
    }

    @Test
    public void aFileThatCannotBeParsedEndsTheRunWithTheQuestionsBeforeItSaved() throws Exception {
        // the files are read in their folder's order: the broken one is put where it comes second
        File probe = tmp.newFolder("probe");
        new File(probe, "res00001.dat").createNewFile();
        new File(probe, "res00002.dat").createNewFile();
        // The listing order depends on the file system, so the probe folder shows which name is
        // read first, and the broken content goes under the other name.
        boolean inOrder = probe.list()[0].equals("res00001.dat");
        String plants = TestFiles.bb7Dat("Plants", bb7Item("Multiple Choice", bb7Text("flow", "Which is a fern?"),
                bb7Choices("a1", "Fern", "a2", "Moss"), bb7Correct("1", "a1"), bb7Feedback("Yes.", "No.")));
        // "<questestinterop>" is a root that is never closed, so parsing it fails.
        File zip = TestFiles.zip(new File(tmp.getRoot(), "parse.zip"), "res00001.dat", inOrder ? plants : "<questestinterop>",
                "res00002.dat", inOrder ? "<questestinterop>" : plants);
        File out = new File(tmp.getRoot(), "parse.xml");
        // The conversion runs on its own thread because the error dialog blocks it until
        // dismissed. The empty handler swallows what escapes that thread, such as the refused
        // exit.
        Thread run = new Thread(() -> new Blackboard7plusConverter().ParseBlackboard7plusXML(zip.getPath(), out.getPath(), ""));
        run.setUncaughtExceptionHandler((thread, exit) -> { });
        run.start();

        Dialog error = dialog("XML Parse Error");
        System.setSecurityManager(new SecurityManager() { // OK ends the program; the test refuses the exit
            @Override
            public void checkExit(int status) {
                throw new SecurityException();
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // Disposing the dialog on the event thread releases the converter. Its System.exit
            // then throws the SecurityException, which ends that thread.
            onEdt(() -> {
                error.dispose();
                return null;
            });
            run.join();
        } finally {
            // The security manager is removed even when the wait fails, so it cannot affect later
            // tests.
            System.setSecurityManager(null);
        }
        // The first file's question reaches disk because the ParsingException handler closes the
        // writer before the exit.
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("Which is a fern?"));
    }
}
