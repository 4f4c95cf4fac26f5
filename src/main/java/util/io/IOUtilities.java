package util.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class IOUtilities {

    /**
     * We do not want this class to be instantiated.
     */
    private IOUtilities() {
    }

    /**
     * Get bytes from an input stream.
     *
     * @param iss Input stream.
     */
    public static byte[] toByteArray(InputStream iss) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read = iss.read(buf);
        // read(buf) returns at least one byte or -1 at end of stream, so the loop ends only when
        // the stream is exhausted.
        while (read > 0) {
            os.write(buf, 0, read);
            read = iss.read(buf);
        }
        // The stream is closed here, so the caller must not use it afterwards.
        iss.close();
        return os.toByteArray();
    }

    /**
     * Extract binary data from a resource.
     *
     * @param path Path of the resource file.
     */
    public static void extractResource(String path, File destinationFile) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        byte[] binary = toByteArray(loader.getResourceAsStream(path));
        // An empty resource writes no file and creates no directories.
        if (binary.length <= 0) return;
        // A bare file name has no parent, so there is nothing to create.
        if (null != destinationFile.getParentFile()) destinationFile.getParentFile().mkdirs();
        BufferedOutputStream oos = new BufferedOutputStream(new FileOutputStream(destinationFile));
        oos.write(binary);
        oos.close();
    }

}
