/*
 * Converts lists of lines to and from text, reads a whole input stream into one string, and
 * deletes a file by path. Lines are joined with a single '\n' and never end with one, so the
 * joined text splits back into the same lines. Read failures show only as a null result. None of
 * these methods closes the stream it is given, so the caller keeps ownership of it.
 */
package dcm.pianomidibleusb.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileUtil {

    /**
     * Puts '\n' only between elements, so ["a", "b"] becomes "a\nb" with no trailing newline, and
     * an empty list gives an empty string.
     */
    public static String getStringFromArray(ArrayList<String> list){
        StringBuilder content = new StringBuilder();
        boolean isFirst = true;
        for (String line : list) {
            if (isFirst) { isFirst = false; }
            else {
                content.append('\n');
            }
            content.append(line);
        }
        return content.toString();
    }

    public static ArrayList<String> getArrayFromString(String content){
        ArrayList<String> list = new ArrayList<>();
        // String.split drops trailing empty strings, so "a\n\nb\n\n" yields ["a", "", "b"]; an
        // empty input yields one empty string, and a null input throws.
        for (String line : content.split("\n")) {
            list.add(line);
        }
        return list;
    }

    public static String getFileContent(FileInputStream stream){
        // With a FileInputStream argument this resolves to the FileInputStream overload; a null
        // charset selects the platform default charset.
        return getFileContent(stream, null);
    }

    public static String getFileContent(InputStream stream){
        return getFileContent(stream, null);
    }

    /**
     * readLine strips \n, \r\n or \r, so line endings come back as '\n' and the final terminator
     * is lost. Any exception, such as an unknown charset name or a read error, leaves content
     * null.
     */
    public static String getFileContent(FileInputStream stream, String charsetName) {
        String content = null;
        try {
            BufferedReader br;
            if (charsetName == null)
                br  = new BufferedReader(new InputStreamReader(stream));
            else
                br  = new BufferedReader(new InputStreamReader(stream, charsetName));

            //read file
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (String line; (line = br.readLine()) != null;) {
                if(isFirst){
                    isFirst = false;
                }else{
                    builder.append('\n');
                }
                builder.append(line);
            }
            content = builder.toString();
        } catch (Exception e) {
        }
        return content;
    }

    public static String getFileContent(InputStream stream, String charsetName) {
        String content = null;
        try {
            BufferedReader br;
            if (charsetName == null)
                br  = new BufferedReader(new InputStreamReader(stream));
            else
                br  = new BufferedReader(new InputStreamReader(stream, charsetName));

            //read file
            StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (String line; (line = br.readLine()) != null;) {
                if(isFirst){
                    isFirst = false;
                }else{
                    builder.append('\n');
                }
                builder.append(line);
            }
            content = builder.toString();
        } catch (Exception e) {
        }
        return content;
    }

    public static boolean deleteFile(String path){
        File file = new File(path);
        return file.delete();
    }
}
