/*
 * File helpers shared by the converters. extractFolder writes a zip's entries into a folder beside
 * it, and removeDirectory deletes that tree when a run ends. find walks a folder tree depth first
 * for the first file or folder whose name matches a regular expression, and convert builds such an
 * expression from a wildcard. The search methods take the top folder's listing from the caller and
 * list the subfolders themselves.
 */
package edu.talnolix.moodlexml;

import com.stevesoft.pat.Regex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers for the converters: unpacking the export zip, finding the files and folders in it
 * and removing the unpacked folder afterwards.
 */
public class FileUtilities {

    /**
     * Unpacks the zip into the folder named like the zip without ".zip", sub-folders included.
     * A zip that cannot be read is only logged, so the caller finds no files in the folder.
     */
    public static void extractFolder(String zipFileName) {
        // Drops the last four characters, as the converter does for its rootDir, so the converter
        // finds the files where it expects them.
        File destination = new File(zipFileName.substring(0, zipFileName.length() - 4));
        try {
            ZipFile zip = new ZipFile(zipFileName);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Entry names are joined to the destination as they stand, slashes included,
                    // so nested entries land in matching subfolders.
                    File target = new File(destination, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Zips without directory entries still need parent folders, so they are
                    // created for every file.
                    target.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target);
                    byte[] buf = new byte[4096];
                    // Copies in 4096-byte blocks until read returns -1 at the end of the entry.
                    for (int readNum; (readNum = in.read(buf)) != -1;) {
                        out.write(buf, 0, readNum);
                    }
                    out.close();
                    in.close();
                }
            } finally {
                // The finally closes the zip even when an entry fails. That failure then reaches
                // the logging catch.
                zip.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(FileUtilities.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Deletes the folder and everything below it. A missing folder is left as it is.
     */
    public static boolean removeDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return false;
        }
        // listFiles returns null for a plain file, so a file skips the loop and is deleted
        // directly. A folder's children go first because File.delete fails on a folder that is not
        // empty.
        File[] children = directory.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                removeDirectory(children[i]);
            }
        }
        // Returns only whether this last delete succeeded. Results from the children are not
        // checked.
        return directory.delete();
    }

    /**
     * Turns a wildcard such as "*.dat" into a regular expression that matches a whole name: "*"
     * stands for any characters, "?" for one, and every other character stands for itself.
     */
    public static String convert(String wildcard) {
        // Anchored at both ends, so "*.dat" matches "res00001.dat" but not "res00001.dat.bak".
        StringBuilder pattern = new StringBuilder("^");
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            if (c == '*') {
                pattern.append(".*");
            } else if (c == '?') {
                pattern.append(".");
            } else if ("\\^$.|+()[]{}".indexOf(c) >= 0) {
                pattern.append('\\').append(c);
            } else {
                pattern.append(c);
            }
        }
        return pattern.append("$").toString();
    }

    /**
     * Returns the path of the first folder below rootDir, searched recursively, whose name
     * matches r, or "" when none does. fileList holds the names in rootDir.
     */
    public static String findDir(String rootDir, Regex r, String[] fileList) {
        // Turns a not-found null into "".
        String path = find(rootDir, r, fileList, true);
        return path == null ? "" : path;
    }

    /**
     * Returns the path of the first file below rootDir, searched recursively, whose name matches
     * r, or null when none does. fileList holds the names in rootDir.
     */
    public static String findFile(String rootDir, Regex r, String[] fileList) {
        return find(rootDir, r, fileList, false);
    }

    public static boolean FileOrDirectoryExists(String path) {
        return new File(path).exists();
    }

    private static String find(String rootDir, Regex r, String[] fileList, boolean directory) {
        // A null listing, as from a missing or unreadable folder, counts as not found.
        if (fileList == null) {
            return null;
        }
        for (int i = 0; i < fileList.length; i++) {
            File f = new File(rootDir, fileList[i]);
            // search looks for a match anywhere in the name, so an unanchored pattern can match
            // part of it. An entry is tested itself before its contents are searched.
            if (f.isDirectory() == directory && r.search(f.getName())) {
                return f.getAbsolutePath();
            }
            if (f.isDirectory()) {
                // Depth first: a match inside a subfolder wins over the entries that follow it in
                // this folder.
                String path = find(f.getPath(), r, f.list(), directory);
                if (path != null) {
                    return path;
                }
            }
        }
        return null;
    }
}
