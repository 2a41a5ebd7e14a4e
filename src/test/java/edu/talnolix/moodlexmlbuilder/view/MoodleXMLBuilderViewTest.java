/*
 * End-to-end tests of the converter window, driven through its private Swing fields and the
 * dialogs it opens, with every widget access run on the event thread through TestFiles.onEdt. Each
 * test writes a Blackboard export zip to a temporary folder, picks a format radio button, fills in
 * the input, output and prefix fields, and presses Start. It then waits until the window unlocks
 * and checks the produced Moodle XML, the dialogs shown, and the files left behind. Before each
 * test the update-check property points at a file holding the running version, and after each test
 * every window is disposed.
 */
package edu.talnolix.moodlexmlbuilder.view;

import static edu.talnolix.moodlexml.TestFiles.bb7Choices;
import static edu.talnolix.moodlexml.TestFiles.bb7Correct;
import static edu.talnolix.moodlexml.TestFiles.bb7Feedback;
import static edu.talnolix.moodlexml.TestFiles.bb7Item;
import static edu.talnolix.moodlexml.TestFiles.bb7Text;
import static edu.talnolix.moodlexml.TestFiles.dialog;
import static edu.talnolix.moodlexml.TestFiles.onEdt;
import static edu.talnolix.moodlexml.TestFiles.poolQuestion;
import static edu.talnolix.moodlexml.TestFiles.poolText;
import static edu.talnolix.moodlexml.TestFiles.question;
import static edu.talnolix.moodlexml.TestFiles.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.talnolix.moodlexml.TestFiles;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import nu.xom.Document;
import nu.xom.Element;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Drives the window as a user would: the source format, the two paths, Start, and the dialogs.
 */
public class MoodleXMLBuilderViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The conversion and dialog waits together stay inside this limit.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    private MoodleXMLBuilderView view;

    /**
     * Writes appVersion to a local file and points moodlexmlbuilder.updateUrl at it, so each
     * window starts against a published version equal to its own. The update test overrides the
     * property to get the Update Available prompt.
     */
    @Before
    public void sameVersionPublished() throws Exception {
        File version = tmp.newFile("version.txt");
        Files.write(version.toPath(), (MoodleXMLBuilderView.appVersion + "\n").getBytes("UTF-8"));
        System.setProperty("moodlexmlbuilder.updateUrl", version.toURI().toString());
    }

    /**
     * Disposes every window, including dialogs still open after a failure, so nothing carries over
     * into the next test; the property is cleared as well.
     */
    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
        System.clearProperty("moodlexmlbuilder.updateUrl");
    }

    /**
     * Reads a private field of the view by reflection on the event thread. The unchecked cast
     * means a wrong field type fails only at the caller's assignment, with ClassCastException.
     */
    private <T> T field(String name) throws Exception {
        Field field = MoodleXMLBuilderView.class.getDeclaredField(name);
        field.setAccessible(true);
        return onEdt(() -> (T) field.get(view));
    }

    private MoodleXMLBuilderView showWindow() throws Exception {
        view = onEdt(() -> {
            MoodleXMLBuilderView window = new MoodleXMLBuilderView();
            window.setVisible(true);
            return window;
        });
        return view;
    }

    /**
     * Searches the component tree depth-first and returns the message of the first JOptionPane as
     * a String, or "" when there is none.
     */
    private static String message(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane) {
                return String.valueOf(((JOptionPane) component).getMessage());
            }
            if (component instanceof Container && !message((Container) component).isEmpty()) {
                return message((Container) component);
            }
        }
        return "";
    }

    /**
     * Searches depth-first for a button whose text equals the given text and clicks it on the
     * event thread. A missing button leaves nothing clicked and raises no error.
     */
    private static void click(Container container, String text) throws Exception {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                onEdt(() -> {
                    ((AbstractButton) component).doClick();
                    return null;
                });
                return;
            }
            if (component instanceof Container) {
                click((Container) component, text);
            }
        }
    }

    /** Picks the format, types both paths and presses Start, as a user does. */
    private void start(String formatButton, File zip, File out) throws Exception {
        // The fields are read first, each in its own event-thread call, because onEdt cannot be
        // nested inside the task below.
        AbstractButton format = field(formatButton);
        JTextField input = field("openFileTextField");
        JTextField output = field("saveFileTextField");
        JTextField prefix = field("questionNamePrefixTextField");
        JButton startButton = field("startButton");
        // One event-thread task selects the format, then sets the paths and the "Unit" prefix, and
        // presses Start last, so Start sees all the values the test has set.
        onEdt(() -> {
            format.doClick();
            input.setText(zip.getPath());
            output.setText(out.getPath());
            prefix.setText("Unit");
            startButton.doClick();
            return null;
        });
    }

    /** Waits until the run has ended and the window is ready for the next one. */
    private void awaitReady() throws Exception {
        JButton startButton = field("startButton");
        JButton clearButton = field("clearButton");
        JTextField input = field("openFileTextField");
        JTextField output = field("saveFileTextField");
        for (int i = 0; i < 600; i++) {
            if (onEdt(() -> startButton.isEnabled() && clearButton.isEnabled() && input.isEnabled()
                    && output.isEnabled() && input.getText().isEmpty() && output.getText().isEmpty())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the window is still locked");
    }

    @Test
    public void windowShowsWithExamView6SelectedAndAFullStartButton() throws Exception {
        showWindow();
        JButton startButton = field("startButton");
        assertTrue(onEdt(() -> view.isShowing()));
        assertEquals("Moodle XML Builder  -  Riverside Technical Institute", view.getTitle());
        // The Start button is laid out at least as wide as it wants to be, so its label is not cut
        // off.
        assertTrue(onEdt(() -> startButton.getWidth() >= startButton.getPreferredSize().width));
        AbstractButton examView6 = field("examView6RadioButton");
        assertTrue(examView6.isSelected());
    }

    @Test
    public void differentPublishedVersionOffersTheUpdateAndNotNowGoesOn() throws Exception {
        System.setProperty("moodlexmlbuilder.updateUrl", new File("stubs/latest-version.txt").toURI().toString());
        AtomicReference<MoodleXMLBuilderView> window = new AtomicReference<MoodleXMLBuilderView>();
        // The window is built through invokeLater rather than onEdt, which keeps the test thread
        // free to find and answer the prompt. The reference is set only once the constructor
        // returns, which happens after Not Now; the loop below waits up to 10 seconds for it.
        EventQueue.invokeLater(() -> window.set(new MoodleXMLBuilderView()));

        Dialog prompt = dialog("Update Available");
        assertTrue(message(prompt).startsWith("There is a new version of MoodleXMLBuilder"));
        click(prompt, "Not Now");
        for (int i = 0; i < 100 && window.get() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(window.get());
        view = window.get();
    }

    @Test
    public void startConvertsABlackboard7plusZip() throws Exception {
        String dat = TestFiles.bb7Dat("Unit 1",
                bb7Item("Multiple Choice", bb7Text("flow", "Which gas do plants take in?"),
                        bb7Choices("a1", "Oxygen", "a2", "Carbon dioxide"), bb7Correct("2", "a2"),
                        bb7Feedback("Yes.", "They take in carbon dioxide.")),
                bb7Item("True/False", bb7Text("flow", "The sun is a star."),
                        "<response_lid ident=\"response\"><render_choice><flow_label class=\"Block\">"
                                + "<response_label ident=\"true\"><flow_mat class=\"Block\"><material><mattext>true</mattext></material></flow_mat></response_label>"
                                + "<response_label ident=\"false\"><flow_mat class=\"Block\"><material><mattext>false</mattext></material></flow_mat></response_label>"
                                + "</flow_label></render_choice></response_lid>",
                        bb7Correct("1", "true"), bb7Feedback("Correct. It does.", "It is.")),
                bb7Item("Numeric", bb7Text("flow", "2 + 2 = ?"), "<response_num ident=\"response\"/>",
                        "<outcomes><decvar maxvalue=\"3\"/></outcomes><respcondition title=\"answer_1\"><conditionvar>"
                                + "<varequal respident=\"response\">4</varequal><vargte>3.5</vargte><varlte>4.5</varlte>"
                                + "</conditionvar></respcondition>",
                        bb7Feedback("Right.", "Wrong.")),
                bb7Item("Essay", bb7Text("flow", "Explain photosynthesis."), "<response_str ident=\"response\"/>",
                        "<outcomes><decvar maxvalue=\"5\"/></outcomes>",
                        "<itemfeedback ident=\"solution\"><solution><solutionmaterial><flow_mat class=\"Block\">"
                                + "<material><mat_extension><mat_formattedtext>Light becomes sugar.</mat_formattedtext>"
                                + "</mat_extension></material></flow_mat></solutionmaterial></solution></itemfeedback>"));
        // The export holds a single res00001.dat entry and nothing else.
        File zip = TestFiles.zip(tmp.newFile("bb7.zip"), "res00001.dat", dat);
        File out = new File(tmp.getRoot(), "bb7.xml");
        showWindow();

        start("examView7PlusRadioButton", zip, out);
        awaitReady();

        Document doc = TestFiles.parse(out);
        // The category comes from the assessment title, under $course$.
        assertEquals("$course$/Unit 1", value(doc.getRootElement(), "question[@type='category']/category/text"));
        Element multiChoice = question(doc, "Unit q1 Which gas");
        // The maxvalue of "2" is written as the default grade "2.0".
        assertEquals("2.0", value(multiChoice, "defaultgrade"));
        assertEquals("100.0", value(multiChoice, "answer[text='Carbon dioxide']/@fraction"));
        assertEquals("0.0", value(multiChoice, "answer[text='Oxygen']/@fraction"));
        assertEquals("<p>They take in carbon dioxide.</p>", value(multiChoice, "incorrectfeedback/text"));
        Element trueFalse = question(doc, "Unit q2 The sun");
        assertEquals("100.0", value(trueFalse, "answer[text='true']/@fraction"));
        // the leading "Correct" of the correct feedback is dropped from the general feedback
        assertEquals("<p>. It does.</p>", value(trueFalse, "generalfeedback/text"));
        Element numerical = question(doc, "Unit q3 2 + 2");
        assertEquals("4", value(numerical, "answer/text"));
        // The bounds 3.5 and 4.5 around the answer 4 give the tolerance (4.5 - 3.5) / 2 = 0.5.
        assertEquals("0.5", value(numerical, "answer/tolerance"));
        assertEquals("<p>Light becomes sugar.</p>", value(question(doc, "Unit q4 Explain"), "graderinfo/text"));
        // The folder unpacked next to the zip, named after it without ".zip", is removed once the
        // run ends.
        assertFalse(new File(tmp.getRoot(), "bb7").exists());
    }

    @Test
    public void startConvertsABlackboard6PoolZipWithItsImage() throws Exception {
        String dat = TestFiles.pool("Unit 2",
                "<QUESTION id=\"q1\" class=\"QUESTION_MULTIPLECHOICE\" points=\"2\"/><QUESTION id=\"q4\" class=\"QUESTION_FILLINBLANK\" points=\"3\"/>",
                poolQuestion("QUESTION_MULTIPLECHOICE", "q1", "<p>Which gas do plants take in?</p><img src=\"images/leaf.png\">",
                        poolText("ANSWER", "q1_a1", "Oxygen") + poolText("ANSWER", "q1_a2", "Carbon dioxide")
                                + "<GRADABLE><CORRECTANSWER answer_id=\"q1_a2\"/><FEEDBACK_WHEN_CORRECT>Yes.</FEEDBACK_WHEN_CORRECT>"
                                + "<FEEDBACK_WHEN_INCORRECT>They take in carbon dioxide.</FEEDBACK_WHEN_INCORRECT></GRADABLE>"),
                poolQuestion("QUESTION_MULTIPLEANSWER", "q2", "Which are gases?",
                        poolText("ANSWER", "q2_a1", "Neon") + poolText("ANSWER", "q2_a2", "Iron") + poolText("ANSWER", "q2_a3", "Argon")
                                + "<GRADABLE><CORRECTANSWER answer_id=\"q2_a1\"/><CORRECTANSWER answer_id=\"q2_a3\"/></GRADABLE>"),
                poolQuestion("QUESTION_TRUEFALSE", "q3", "Water boils at 100 C at sea level.",
                        poolText("ANSWER", "q3_a1", "True") + poolText("ANSWER", "q3_a2", "False")
                                + "<GRADABLE><CORRECTANSWER answer_id=\"q3_a1\"/></GRADABLE>"),
                poolQuestion("QUESTION_FILLINBLANK", "q4", "The capital of France is ____.",
                        poolText("ANSWER", "q4_a1", "Paris") + poolText("ANSWER", "q4_a2", "paris") + "<GRADABLE/>"),
                poolQuestion("QUESTION_MATCH", "q5", "Match the capitals.",
                        poolText("ANSWER", "q5_a1", "Italy") + poolText("CHOICE", "q5_c1", "Rome")
                                + "<GRADABLE><CORRECTANSWER answer_id=\"q5_a1\" choice_id=\"q5_c1\"/></GRADABLE>"),
                poolQuestion("QUESTION_ESSAY", "q6", "Explain photosynthesis.", poolText("ANSWER", "q6_a1", "Light becomes sugar.")),
                poolQuestion("QUESTION_ORDER", "q7", "Order these.", ""));
        // Besides the pool the zip holds a manifest and the image that the first question's img
        // tag refers to.
        File zip = TestFiles.zip(tmp.newFile("bb6.zip"), "imsmanifest.xml", "<manifest/>", "res00001.dat", dat,
                "images/leaf.png", TestFiles.PNG);
        File out = new File(tmp.getRoot(), "bb6.xml");
        showWindow();

        start("ezTestRadioButton", zip, out);
        awaitReady();

        Document doc = TestFiles.parse(out);
        // 1 category question plus 6 converted questions; q7, the QUESTION_ORDER question, adds
        // nothing to the output.
        assertEquals(1 + 6, doc.query("/quiz/question").size());
        assertEquals("$course$/Unit 2", value(doc.getRootElement(), "question[@type='category']/category/text"));
        Element multiChoice = question(doc, "Unit q1 Which gas");
        assertEquals("true", value(multiChoice, "single"));
        assertEquals("2.0", value(multiChoice, "defaultgrade"));
        assertEquals("0.33", value(multiChoice, "penalty"));
        assertEquals("100.0", value(multiChoice, "answer[text='Carbon dioxide']/@fraction"));
        assertEquals("0.0", value(multiChoice, "answer[text='Oxygen']/@fraction"));
        assertEquals("<p>Yes.</p>", value(multiChoice, "correctfeedback/text"));
        assertEquals("<p>They take in carbon dioxide.</p>", value(multiChoice, "incorrectfeedback/text"));
        // The image src is rewritten to the @@PLUGINFILE@@ form, and the picture is embedded as a
        // Base64 file element. Whitespace is stripped before comparing in case the encoded text is
        // wrapped.
        assertTrue(value(multiChoice, "questiontext/text").contains("src=\"@@PLUGINFILE@@/leaf.png\""));
        assertEquals("leaf.png", value(multiChoice, "questiontext/file/@name"));
        assertEquals(Base64.getEncoder().encodeToString(TestFiles.PNG), value(multiChoice, "questiontext/file").replaceAll("\\s", ""));
        // Two correct answers out of three give each correct answer the fraction 50.
        assertEquals("50", value(question(doc, "Unit q2 Which are"), "answer[text='Neon']/@fraction"));
        assertEquals("100.0", value(question(doc, "Unit q3 Water"), "answer[text='true']/@fraction"));
        Element shortAnswer = question(doc, "Unit q4 The capital");
        assertEquals("3.0", value(shortAnswer, "defaultgrade"));
        // Both the "Paris" and the "paris" answer get full marks.
        assertEquals(2, shortAnswer.query("answer[@fraction='100.0']").size());
        assertEquals("Rome", value(question(doc, "Unit q5 Match"), "subquestion/answer/text"));
        assertEquals("<p>Light becomes sugar.</p>", value(question(doc, "Unit q6 Explain"), "graderinfo/text"));
        assertFalse(new File(tmp.getRoot(), "bb6").exists());
    }

    @Test
    public void zipWithoutDatFileShowsTheErrorAndLeavesTheWindowReady() throws Exception {
        File zip = TestFiles.zip(tmp.newFile("empty.zip"), "imsmanifest.xml", "<manifest/>");
        showWindow();
        // Both formats run in one window, and awaitReady between the runs confirms the error path
        // resets the window for the next Start.
        for (String format : new String[] {"examView6RadioButton", "examView7PlusRadioButton"}) {
            File out = new File(tmp.getRoot(), format + ".xml");
            start(format, zip, out);

            Dialog error = dialog("File Not Found");
            assertTrue(message(error).startsWith("There was an error locating the required file."));
            click(error, "OK");
            awaitReady();
            // A failed run writes no output file.
            assertFalse(out.exists());
        }
    }

    @Test
    public void cancelWhileConvertingLeavesNoOutputAndNoDialogAndTheProgramRuns() throws Exception {
        // Tens of thousands of copies of one question make the conversion long enough to still be
        // running when Cancel is clicked.
        String item = bb7Item("Multiple Choice", bb7Text("flow", "Which gas do plants take in?"),
                bb7Choices("a1", "Oxygen", "a2", "Carbon dioxide"), bb7Correct("2", "a2"), bb7Feedback("Yes.", "No."));
        String question = poolQuestion("QUESTION_MULTIPLECHOICE", "q1", "Which gas do plants take in?",
                poolText("ANSWER", "q1_a1", "Oxygen") + "<GRADABLE><CORRECTANSWER answer_id=\"q1_a1\"/></GRADABLE>");
        File bb7 = TestFiles.zip(tmp.newFile("big7.zip"), "res00001.dat",
                TestFiles.bb7Dat("Big", Collections.nCopies(40000, item).toArray(new String[0])));
        File bb6 = TestFiles.zip(tmp.newFile("big6.zip"), "res00001.dat",
                TestFiles.pool("Big", "", Collections.nCopies(60000, question).toArray(new String[0])));
        showWindow();
        for (String format : new String[] {"examView7PlusRadioButton", "examView6RadioButton"}) {
            File zip = format.startsWith("examView7") ? bb7 : bb6;
            File out = new File(tmp.getRoot(), format + ".xml");
            // Threads are snapshotted before Start, so threads started by the run can be told
            // apart afterwards.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            start(format, zip, out);

            click(dialog("Progress..."), "Cancel");
            awaitReady();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && !thread.isDaemon()) {
                    thread.join(20000); // the conversion thread ends, with no dialog holding it
                }
            }
            for (Window window : Window.getWindows()) {
                // If a dialog is still showing, its message becomes the failure text.
                assertFalse(window instanceof Dialog && window.isShowing() ? message((Dialog) window) : "",
                        window instanceof Dialog && window.isShowing());
            }
            assertFalse(out.exists());
            // Cancel also removes the folder unpacked next to the zip.
            assertFalse(zip.getPath(), new File(zip.getPath().replace(".zip", "")).exists());
        }
    }
}
