/*
 * Static helpers that turn exported question HTML into content for Moodle XML: they strip or
 * whitelist markup, round numbers, resize arrays and read image files into Base64 text.
 * convertImageTags rewrites each img src to a @@PLUGINFILE@@ reference by bare file name.
 * convertImage walks the same tags, resolves each src under a root directory and returns entries
 * of file name, Base64 data and item number, so the rewritten reference and the embedded file
 * share one name. Missing files are reported in a Swing dialog, and an IOException outside the
 * read loop ends the process.
 */
package edu.talnolix.moodlexml;

import biz.source_code.base64Coder.Base64Coder;

import com.stevesoft.pat.Regex;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class ConverterUtilities {
    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------
    public static Object resizeArray(Object oldArray, int newSize)
    {
       // Reflection lets this work for any array type, primitive arrays included; passing
       // something that is not an array makes getLength throw IllegalArgumentException.
       int oldSize = java.lang.reflect.Array.getLength(oldArray);
       Class elementType = oldArray.getClass().getComponentType();
       Object newArray = java.lang.reflect.Array.newInstance(elementType,newSize);
       // Growing keeps every old element and leaves the new slots at their default value;
       // shrinking drops the tail, e.g. length 5 resized to 3 copies elements 0 to 2.
       int preserveLength = Math.min(oldSize,newSize);
       if (preserveLength > 0)
          System.arraycopy (oldArray,0,newArray,0,preserveLength);
       return newArray;
    }
    
    public static String html2text(String html) {
        if (html == null){return null;}
        
        // Jsoup's text() drops the tags and decodes entities, so "<p>a &lt; b</p>" becomes "a <
        // b"; the replacements below then turn that into "a less than b".
        html = Jsoup.parse(html).text();
        Regex r = new Regex("&", "and");
        html = r.replaceAll(html);
        r = new Regex("<", "less than");
        html = r.replaceAll(html);
        r = new Regex(">", "greater than");
        html = r.replaceAll(html);
        //remove non-ASCII characters
        html=html.replaceAll("[^\\p{ASCII}]", "");
        return html;
    }
    
    public static double round(double valueToRound, int numberOfDecimalPlaces)
    {
        // Scales, rounds to a whole number and scales back, e.g. 3.14159 with 2 places gives
        // 314.159, then 314, then 3.14; a negative count rounds to tens, so 1234 with -1 gives
        // 1230.
        double multipicationFactor = Math.pow(10, numberOfDecimalPlaces);
        double interestedInZeroDPs = valueToRound * multipicationFactor;
        return Math.round(interestedInZeroDPs) / multipicationFactor;
    }
    
    public static String cleanHTML(String html) {
	if (html == null){return null;}

	// A new Whitelist starts empty, so only the tags, attributes and protocols added below survive
	// Jsoup.clean.
	Whitelist whitelist = new Whitelist();
	whitelist.addTags(new String[] { "a", "b", "blockquote", "br", "caption", "cite", "code", "col",
			 "colgroup", "dd", "div", "dl", "dt", "em", "h1", "h2", "h3", "h4", "h5", "h6", "i", "img", "li",
			 "ol", "p", "pre", "q", "small", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot",
			 "th", "thead", "tr", "u", "ul" });

	whitelist.addAttributes("a", new String[] { "href", "title" });
	whitelist.addAttributes("blockquote", new String[] { "cite" });
	whitelist.addAttributes("col", new String[] { "span", "width" });
	whitelist.addAttributes("colgroup", new String[] { "span", "width" });
	whitelist.addAttributes("img", new String[] { "align", "alt", "height", "src", "title", "width", "border" });
	whitelist.addAttributes("ol", new String[] { "start", "type" });
	whitelist.addAttributes("q", new String[] { "cite" });
	whitelist.addAttributes("table", new String[] { "summary", "width" });
	whitelist.addAttributes("td", new String[] { "abbr", "axis", "colspan", "rowspan", "width" });
	whitelist.addAttributes("th", new String[] { "abbr", "axis", "colspan", "rowspan", "scope", "width" });
	whitelist.addAttributes("ul", new String[] { "type" });

	// Listed attributes must carry one of these URL schemes, so an a href with any other scheme is
	// removed; img src has no protocol rule, so its value is kept as given.
	whitelist.addProtocols("a", "href", new String[] { "ftp", "http", "https", "mailto" });
	whitelist.addProtocols("blockquote", "cite", new String[] { "http", "https" });
	whitelist.addProtocols("q", "cite", new String[] { "http", "https" });

	html = Jsoup.clean(html, whitelist);
	
	return html;
    }
    
    public static String roundTwoDecimals(float f) {
        // "#.##" drops trailing zeros, so 2.5f gives "2.5", 2.0f gives "2" and 3.456f gives
        // "3.46"; the decimal separator follows the default locale.
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return twoDForm.format(f);
    }
    
    public static String convert2Base64(String imageAbsolutePath){
        // Stays empty when the path is null (the NullPointerException branch) or the file is
        // missing, so callers receive "" instead of an exception.
        String imageData="";
        try {
            File imageFile = new File(imageAbsolutePath);
            FileInputStream fis = new FileInputStream(imageFile);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            try {
                // Reads in 1 KB chunks until read returns -1; a read error is only logged, and
                // whatever bytes arrived before it are still encoded.
                for (int readNum; (readNum = fis.read(buf)) != -1;) {
                bos.write(buf, 0, readNum);
                }
            } catch (IOException ex) {
                Logger.getLogger(Blackboard6Converter.class.getName()).log(Level.SEVERE, null, ex);
            }
            byte[] fileBArray = bos.toByteArray();
            imageData = Base64Coder.encodeLines(fileBArray);
            
                
            

            fis.close();
            bos.close();
           
            
        } // try
        catch (NullPointerException ex){
            return imageData;
        }
        catch (FileNotFoundException fnfe){
           javax.swing.JOptionPane.showMessageDialog(new JFrame(),
                    "The image file specified could not be found in the export zip file. Image data will not be added to the Moodle XML.",
                    "File Not Found", JOptionPane.ERROR_MESSAGE);
        }
        catch (IOException ioe){
           javax.swing.JOptionPane.showMessageDialog(new JFrame(),
                    "An unrecoverable IO error has occured.\nIf the problem persist email supoort and report the issue.\nExiting Program",
                    "IO Error", JOptionPane.ERROR_MESSAGE);
           // Only an IOException thrown outside the read loop, such as from close, reaches this
           // branch, and it ends the whole process.
           System.exit(-1);
        }
        return imageData;
    }
    
    public static String convertImageTags(String text){
        // Each search consumes the text up to the end of the match: left() is copied, the tag is
        // rewritten, and text becomes right() so the next search starts after this tag.
        StringBuilder textBuilder=new StringBuilder();
        Regex r, r2;
        int count=0;
        // The lazy pattern ends the match at the first '>', so a '>' inside an attribute value
        // cuts the tag short.
        r = new Regex("(?i)<img.*?>");
        String imageTag;
        String imageFile;
        while(r.search(text)){
            count++;
            // The src search runs on the matched img tag only. A tag without src is copied
            // through unchanged.
            r2 = new Regex("(?i)src=\".*?\"");
            r2.search(r.stringMatched());
            if (!r2.didMatch()){
                textBuilder.append(r.left()).append(r.stringMatched());
                text = r.right();
                continue;
            }
            imageTag = r2.stringMatched();
            r2 = new Regex("\"", "");
            imageTag = r2.replaceAll(imageTag);
            // The last path segment becomes the plugin file name, e.g. src="images/a b.png" gives
            // "a b.png", which becomes "a%20b.png" below.
            String[] tokens = imageTag.split("/");
            imageFile = tokens[tokens.length-1];
            r2 = new Regex(" ", "%20");
            imageFile = r2.replaceAll(imageFile);
            StringBuilder builder = new StringBuilder();
            builder.append("src=\"@@PLUGINFILE@@/");
            builder.append(imageFile);
            imageTag=builder.append("\"").toString();
            // The replacement is applied to the matched tag only, so attributes other than src are
            // copied unchanged.
            r2 = new Regex("(?i)src=\".*?\"",imageTag);
            // The rewrite goes into the matched tag, and the text around it is copied from the
            // search.
            textBuilder.append(r.left());
            textBuilder.append(r2.replaceFirst(r.stringMatched()));
            text = r.right();
        }
        
        // Copies whatever follows the last image tag, or the whole input when it held no image
        // tag.
        if (text != ""){
            textBuilder.append(text);
        }
        
        return textBuilder.toString();
    }
    
    public static List<List> convertImage(String strValue, int itemNumber, String[]fileList, String rootDir){
        // Each entry holds three strings in order: file name, Base64 data and the item number; the
        // Question XML builders read them back by positions 0, 1 and 2.
        List<List> imageData = new ArrayList<List>();
        int counter=0;
        Regex r = new Regex("(?i)<img.*?>");
        while(r.search(strValue)){
            List<String> image = new ArrayList<String>();
            String path = "";
            StringBuilder imageAbsolutePath = new StringBuilder();
            counter++;
            Regex r2 = new Regex("(?i)src=\".*?\"");
            r2.search(r.stringMatched());
            // An image tag without src has no file to read.
            if (!r2.didMatch()){
                strValue = r.right();
                continue;
            }
            String imageTag = r2.stringMatched();
            // Pulls the quoted value out of the src attribute, quotes included; they are removed
            // below.
            r2 = new Regex("(?i)\".*?\"");
            r2.search(imageTag);
            path = r2.stringMatched();
            r2 = new Regex("\"", "");
            // The path is built with backslashes, e.g. rootDir "C:\exp" and src "res/img/a.png"
            // give "C:\exp\res\img\a.png".
            Regex r3 = new Regex("/", "\\\\");
            imageAbsolutePath.append(rootDir);
            imageAbsolutePath.append("\\");
            imageAbsolutePath.append(r2.replaceAll(path));
            path = r3.replaceAll(imageAbsolutePath.toString());
            imageTag = r2.replaceAll(imageTag);
            String[] tokens = imageTag.split("/");
            image.add(tokens[tokens.length-1]);
            // When that path does not exist and a file list is available, FileUtilities looks the
            // bare file name up in the list, ignoring case.
            if (!(FileUtilities.FileOrDirectoryExists(path)) && (fileList != null)){
                r3 = new Regex(FileUtilities.convert(tokens[tokens.length-1]));
                r3.setIgnoreCase(true);
                path = FileUtilities.findFile(rootDir, r3, fileList);
            }
            // A src that resolves outside rootDir, such as "../x.png", is skipped without reading;
            // a null path from the lookup passes here and is dropped by the NullPointerException
            // branch below.
            if (path != null && !isInsideDirectory(path, rootDir)){
                strValue = r.right();
                continue;
            }
            try {
                File imageFile = new File(path);
                FileInputStream fis = new FileInputStream(imageFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                try {
                    for (int readNum; (readNum = fis.read(buf)) != -1;) {
                        bos.write(buf, 0, readNum);
                    }
                } 
                catch (IOException ex) {
                    Logger.getLogger(Blackboard6Converter.class.getName()).log(Level.SEVERE, null, ex);
                }
                byte[] fileBArray = bos.toByteArray();
                // The order of these adds fixes the positions the XML builders read: name first,
                // then data, then item number.
                image.add(Base64Coder.encodeLines(fileBArray));
                image.add(String.valueOf(itemNumber));
                
                fis.close();
                bos.close();
                // The entry is only added once the file was opened and read, so a missing file
                // leaves no entry for that tag.
                imageData.add(image);
            } // try
            catch (NullPointerException ex){}
            catch (FileNotFoundException fnfe){
               javax.swing.JOptionPane.showMessageDialog(new JFrame(),
                        "The image file specified could not be found in the export zip file. Image data will not be added to the Moodle XML.",
                        "File Not Found", JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException ioe){
               javax.swing.JOptionPane.showMessageDialog(new JFrame(),
                        "An unrecoverable IO error has occured.\nIf the problem persist email supoort and report the issue.\nExiting Program",
                        "IO Error", JOptionPane.ERROR_MESSAGE);
               System.exit(-1);
            }
            // move past this image tag even when its file could not be read
            strValue = r.right();
        }
        return imageData;
    }
    
    private static boolean isInsideDirectory(String path, String baseDir) {
        try {
            // Canonical paths resolve ".." and symbolic links before the check, and a null base
            // becomes the current directory.
            File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            // Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b"; any
            // IOException while resolving counts as outside.
            return target.toPath().startsWith(base.toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    private static void encodeStream(InputStream in, BufferedWriter out) throws IOException {
        // encode using 72 characters per line
        int lineLength = 72;
        // 72 characters per line divided by 4 and times 3 gives 54 input bytes; a full 54-byte
        // read encodes to one 72-character line, and a short read gives a shorter line.
        byte[] buf = new byte[lineLength / 4 * 3];
        while (true) {
            int len = in.read(buf);
            if (len <= 0)
                break;
            out.write(Base64Coder.encode(buf, 0, len));
            out.newLine();
        }
    }

    
}
