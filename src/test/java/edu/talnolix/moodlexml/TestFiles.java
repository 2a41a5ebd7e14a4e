/*
 * Helpers shared by the converter tests: they write zip files from name and content pairs, build
 * Blackboard source documents as plain strings, read the produced XML with XOM, and run code on
 * the Swing event thread. The bb7 and pool builders nest into each other, so a test writes one
 * item or question per call and joins them into one .dat entry for zip. Titles, ids and texts go
 * into the markup unescaped, so they must already be valid in that position.
 */
package edu.talnolix.moodlexml;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;

/**
 * Builds export zips for the tests and reads the Moodle XML they convert to.
 */
public class TestFiles {

    /**
     * Short binary content used as an image entry in the zips; tests compare it byte for byte and
     * as Base64 in the output.
     */
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    /** Writes a zip of name/content pairs; a content is a String or a byte[]. */
    public static File zip(File zipFile, Object... entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        // Entries come in pairs: an even index holds the entry name and the next index holds its
        // content. An odd count makes entries[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            Object content = entries[i + 1];
            // Content that is neither byte[] nor String fails the cast with ClassCastException.
            out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return zipFile;
    }

    /** Parses the output, which fails unless it is well-formed XML. */
    public static Document parse(File xml) throws Exception {
        return new Builder().build(xml);
    }

    /** The question element whose name text starts with the given name. */
    public static Element question(Document doc, String name) {
        // The name is placed inside a single-quoted XPath literal and matched as a prefix of
        // name/text. Only the first match in document order is returned, or null when nothing
        // matches.
        Nodes nodes = doc.query("/quiz/question[starts-with(name/text, '" + name + "')]");
        return nodes.size() == 0 ? null : (Element) nodes.get(0);
    }

    public static String value(Element element, String xpath) {
        Nodes nodes = element.query(xpath);
        // The XPath may select an element or an attribute; getValue gives its text, trimmed so
        // that indented output compares equal.
        return nodes.size() == 0 ? null : nodes.get(0).getValue().trim();
    }

    /**
     * Queues the call on the AWT event thread and blocks the caller until it finishes; a thrown
     * exception comes back wrapped in ExecutionException. It must not be called from the event
     * thread itself, because get would then wait for a task queued behind itself.
     */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        EventQueue.invokeLater(task);
        return task.get();
    }

    /** Waits for a showing dialog with this title and returns it. */
    public static Dialog dialog(String title) throws Exception {
        // Polls 300 times at 100 ms, about 30 seconds, and reads the window list on the event
        // thread each time. A dialog that exists but is not yet showing is not counted.
        for (int i = 0; i < 300; i++) {
            Dialog found = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                        return (Dialog) window;
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog titled " + title);
    }

    // ---- Blackboard 7.1+ (QTI) documents ----

    public static String bb7Dat(String title, String... items) {
        // Wraps the items in one assessment section whose title attribute carries the given title.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><questestinterop><assessment title=\"" + title + "\"><section>"
                + String.join("", items) + "</section></assessment></questestinterop>";
    }

    /**
     * Builds one QTI item: the type goes into the metadata, the question blocks and the response
     * sit in separate flows of the presentation, and the feedback follows resprocessing.
     */
    public static String bb7Item(String type, String questionBlocks, String response, String resprocessing, String feedback) {
        return "<item><itemmetadata><bbmd_questiontype>" + type + "</bbmd_questiontype></itemmetadata>"
                + "<presentation><flow class=\"Block\"><flow class=\"QUESTION_BLOCK\">" + questionBlocks + "</flow>"
                + "<flow class=\"RESPONSE_BLOCK\">" + response + "</flow></flow></presentation>"
                + "<resprocessing>" + resprocessing + "</resprocessing>" + feedback + "</item>";
    }

    public static String bb7Text(String tag, String text) {
        return "<" + tag + " class=\"FORMATTED_TEXT_BLOCK\"><material><mat_extension><mat_formattedtext type=\"HTML\">"
                + text + "</mat_formattedtext></mat_extension></material></" + tag + ">";
    }

    /**
     * Arguments alternate between a response ident and its choice text, and each choice becomes
     * one response_label inside a single render_choice.
     */
    public static String bb7Choices(String... idAndText) {
        StringBuilder choices = new StringBuilder("<response_lid ident=\"response\"><render_choice>");
        for (int i = 0; i < idAndText.length; i += 2) {
            choices.append("<flow_label class=\"Block\"><response_label ident=\"").append(idAndText[i]).append("\">")
                    .append(bb7Text("flow_mat", idAndText[i + 1])).append("</response_label></flow_label>");
        }
        return choices.append("</render_choice></response_lid>").toString();
    }

    /**
     * The points become the decvar maxvalue, and the correct ident goes into the varequal of the
     * condition titled "correct".
     */
    public static String bb7Correct(String points, String correctID) {
        return "<outcomes><decvar maxvalue=\"" + points + "\"/></outcomes><respcondition title=\"correct\"><conditionvar>"
                + "<varequal respident=\"response\">" + correctID + "</varequal></conditionvar></respcondition>";
    }

    /**
     * Writes the correct and the incorrect feedback as two itemfeedback elements, in that order.
     */
    public static String bb7Feedback(String correct, String incorrect) {
        return "<itemfeedback ident=\"correct\"><flow_mat>" + bb7Text("flow_mat", correct) + "</flow_mat></itemfeedback>"
                + "<itemfeedback ident=\"incorrect\"><flow_mat>" + bb7Text("flow_mat", incorrect) + "</flow_mat></itemfeedback>";
    }

    // ---- Blackboard 6.0-7.0 pool documents ----

    public static String pool(String title, String questionList, String... questions) {
        // The question list is written verbatim inside QUESTIONLIST and the questions follow it as
        // siblings under POOL.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><POOL><TITLE value=\"" + title + "\"/><QUESTIONLIST>" + questionList
                + "</QUESTIONLIST>" + String.join("", questions) + "</POOL>";
    }

    /** A question element: its body text, then its ANSWER, CHOICE and GRADABLE children as given. */
    public static String poolQuestion(String type, String id, String body, String children) {
        // The body sits inside CDATA, so HTML such as an img tag passes through unparsed; the
        // children are appended verbatim after BODY.
        return "<" + type + " id=\"" + id + "\"><BODY><TEXT><![CDATA[" + body + "]]></TEXT></BODY>" + children + "</" + type + ">";
    }

    public static String poolText(String tag, String id, String text) {
        return "<" + tag + " id=\"" + id + "\"><TEXT><![CDATA[" + text + "]]></TEXT></" + tag + ">";
    }
}
