package mx.talviren.tamps.zip;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read-write zip file (keyrings and document packages) over java.nio's zip file system. The file
 * is created when missing; changes are written on close(). Entry names are stored without a
 * leading "/", e.g. "com_1_alice/cert".
 */
public class ZipFile2 implements Closeable {

    private static final Pattern COMMENT = Pattern.compile("com_(\\d+)_.*");

    private final FileSystem fs;
    private final ArrayList<Closeable> open = new ArrayList<>();

    public ZipFile2(String path) throws IOException {
        this(new File(path));
    }

    public ZipFile2(File file) throws IOException {
        HashMap<String, String> env = new HashMap<>();
        env.put("create", "true");
        fs = FileSystems.newFileSystem(file.toPath().toAbsolutePath(), env);
    }

    public byte[] getEntryByteArray(String name) throws IOException {
        return Files.readAllBytes(entry(name, "/"));
    }

    public InputStream getEntryStream(String name) throws IOException {
        return Files.newInputStream(entry(name, "/"));
    }

    /**
     * Adds a new entry dir+name with the stream's bytes; an existing entry is an error.
     */
    public void addFile(InputStream in, String name, String dir) throws IOException {
        Files.copy(in, newEntry(name, dir));
    }

    public void addFile(File file, String dir) throws IOException {
        Files.copy(file.toPath(), newEntry(file.getName(), dir));
    }

    /**
     * A stream into a new entry; the entry is written when the stream is closed, or at close().
     */
    public OutputStream addFile(String name, String dir) throws IOException {
        OutputStream os = Files.newOutputStream(newEntry(name, dir), StandardOpenOption.CREATE_NEW);
        open.add(os);
        return os;
    }

    /**
     * As addFile(name, dir), as a FileChannel.
     */
    public FileChannel addFile2(String name, String dir) throws IOException {
        FileChannel ch = FileChannel.open(newEntry(name, dir), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        open.add(ch);
        return ch;
    }

    public void replaceEntry(InputStream in, String name, String dir) throws IOException {
        Files.copy(in, newEntry(name, dir), StandardCopyOption.REPLACE_EXISTING);
    }

    public void removeEntry(String name) throws IOException {
        Files.delete(entry(name, "/"));
    }

    /**
     * Names of the folders in dir, each ending in "/". With ordered, comment folders
     * ("com_<n>_<alias>/") come by their number n, others by name after them.
     */
    public ArrayList<String> getDir(String dir, boolean ordered) throws IOException {
        ArrayList<String> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(fs.getPath("/", dir))) {
            for (Path p : ds) {
                if (Files.isDirectory(p)) {
                    dirs.add(p.getFileName().toString().replace("/", "") + "/");
                }
            }
        }
        if (ordered) {
            dirs.sort(Comparator.comparingLong(ZipFile2::commentNumber).thenComparing(Comparator.naturalOrder()));
        }
        return dirs;
    }

    /**
     * Writes the changes and closes the streams and channels handed out by addFile/addFile2.
     */
    @Override
    public void close() {
        try {
            for (Closeable c : open) {
                c.close();
            }
            open.clear();
            fs.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long commentNumber(String dir) {
        Matcher m = COMMENT.matcher(dir);
        return m.matches() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
    }

    private Path entry(String name, String dir) {
        return fs.getPath("/", dir, name);
    }

    private Path newEntry(String name, String dir) throws IOException {
        Path p = entry(name, dir);
        Files.createDirectories(p.getParent());
        return p;
    }
}
