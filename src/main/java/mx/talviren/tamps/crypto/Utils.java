/*
 * Static helpers that convert between bytes, strings, streams and files. The text conversions
 * always use UTF-8 rather than the platform default. File reads and writes go through java.nio
 * whole-file calls.
 */
package mx.talviren.tamps.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Byte, stream and file helpers.
 */
public class Utils {

    /**
     * Java serialization of obj; a non-serializable object throws UncheckedIOException.
     */
    public static byte[] serialize(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The bytes are taken after try-with-resources has closed the ObjectOutputStream, which
        // flushes its buffered bytes into bos.
        return bos.toByteArray();
    }

    /**
     * Reads the stream to its end as UTF-8 text; the stream is left open.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static ByteArrayInputStream byteArrayToInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    public static String byteToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Big-endian, as DataInputStream.readInt reads it.
     */
    public static byte[] intToBytes(int value) {
        // For example, 258 gives the bytes 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] readBytesFromFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    public static void writeArryToFile(String path, byte[] data) throws IOException {
        // Creates the file, or truncates an existing one before writing.
        Files.write(Paths.get(path), data);
    }
}
