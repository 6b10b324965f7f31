package bean;

import java.io.File;
import java.util.Objects;

/**
 * A file of a catalog, remote (id = its keyfile) or local (file). Two instances are equal when
 * their paths are, which Service.getFilesDownload (indexOf) and RobotUploaderHelper (contains)
 * rely on.
 */
public class Files {

    private String id;
    private String name;
    private final String path;
    private long size;
    private String hash;
    private File file;

    public Files(String path) {
        this.path = path;
    }

    public Files(String path, String name, long size, String hash) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Files && Objects.equals(path, ((Files) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
