/*
 * Tests FileUtilities: wildcard patterns turned into case-insensitive Regex objects, the recursive
 * directory and file search, and zip extraction and removal, all under a JUnit temporary folder.
 * Each test builds its own tree or zip, so the tests share no state and can run in any order.
 */
package edu.talnolix.moodlexml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.stevesoft.pat.Regex;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilitiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns the wildcard into a pattern with FileUtilities.convert, ignores case, and reports
     * whether search finds it in the name. The asserts below show that the pattern must cover the
     * whole name, not just a part of it.
     */
    private static boolean matches(String wildcard, String name) {
        Regex r = new Regex(FileUtilities.convert(wildcard));
        r.setIgnoreCase(true);
        return r.search(name);
    }

    @Test
    public void wildcardMatchesWholeNamesOnly() {
        assertTrue(matches("*.dat", "res00001.dat"));
        assertTrue(matches("*.dat", "RES00001.DAT"));
        // A trailing ".bak" defeats "*.dat", so the match must end where the name ends, and "xdat"
        // fails, so the dot is a literal dot.
        assertFalse(matches("*.dat", "res00001.dat.bak"));
        assertFalse(matches("*.dat", "res00001xdat"));
        assertTrue(matches("res0000?.dat", "res00002.dat"));
        // Spaces, parentheses and the plus sign in the wildcard match themselves and nothing else.
        assertTrue(matches("my pic (1)+.png", "my pic (1)+.png"));
        assertFalse(matches("a.png", "xa.png"));
    }

    @Test
    public void findDirAndFindFileSearchEveryLevelBelowRoot() throws Exception {
        File root = tmp.newFolder("quiz");
        File deep = new File(root, "csfiles/home_dir/res00001");
        assertTrue(deep.mkdirs());
        File image = new File(deep, "Pic.PNG");
        Files.write(image.toPath(), TestFiles.PNG);

        Regex dir = new Regex(FileUtilities.convert("res00001"));
        // The folder sits three levels below the root and is still found; findDir gets the root
        // path plus root.list() as the names to start from and returns an absolute path.
        assertEquals(deep.getAbsolutePath(), FileUtilities.findDir(root.getPath(), dir, root.list()));
        Regex file = new Regex(FileUtilities.convert("pic.png"));
        file.setIgnoreCase(true);
        assertEquals(image.getAbsolutePath(), FileUtilities.findFile(root.getPath(), file, root.list()));

        // a folder is no file and a file no folder; nothing found gives "" and null
        assertNull(FileUtilities.findFile(root.getPath(), dir, root.list()));
        // The two searches report a miss differently: findDir gives the empty string and findFile
        // gives null.
        assertEquals("", FileUtilities.findDir(root.getPath(), file, root.list()));
        assertEquals("", FileUtilities.findDir(root.getPath(), new Regex(FileUtilities.convert("res00002")), root.list()));
        assertTrue(FileUtilities.FileOrDirectoryExists(image.getPath()));
    }

    @Test
    public void extractFolderUnpacksNextToTheZipAndRemoveDirectoryDeletesIt() throws Exception {
        File zip = TestFiles.zip(new File(tmp.getRoot(), "export.zip"),
                "res00001.dat", "<POOL/>", "images/sub/pic.png", TestFiles.PNG);
        FileUtilities.extractFolder(zip.getPath());

        File folder = new File(tmp.getRoot(), "export");
        assertEquals("<POOL/>", new String(Files.readAllBytes(new File(folder, "res00001.dat").toPath()), "UTF-8"));
        assertArrayEquals(TestFiles.PNG, Files.readAllBytes(new File(folder, "images/sub/pic.png").toPath()));

        // Removing the unpacked folder leaves the zip in place; a second call on the folder, now
        // gone, returns false and throws nothing.
        assertTrue(FileUtilities.removeDirectory(folder));
        assertFalse(folder.exists());
        assertTrue(zip.exists());
        // a folder that is already gone is no error
        assertFalse(FileUtilities.removeDirectory(folder));
    }
}
