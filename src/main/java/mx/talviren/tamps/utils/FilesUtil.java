/*
 * Holds a helper that copies an InputStream into a named file inside a folder.
 */
package mx.talviren.tamps.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilesUtil {

    /** Writes all of stream to folder/name, creating folder if needed. */
    public static void saveStreamToFile(InputStream stream, String name, String folder) throws IOException {
        File dir = new File(folder);
        // mkdirs' result is ignored. If the folder cannot be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            // transferTo copies until end of stream. Only the output is closed here; the caller
            // still owns the input stream.
            stream.transferTo(out);
        }
    }
}
