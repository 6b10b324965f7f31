/*
 * Uploads one chunk on its own thread through Communication_2.uploadStream, passing the URL, user
 * token, byte count and chunk name. A worker is built either from a file, which supplies its
 * stream, length and name, or from a stream with an explicit size and a semaphore that run
 * releases when it ends.
 */
package Communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class UploadWorker extends Thread {

    private final String tokenuser;
    private InputStream chunk;
    private String url;
    public String response;
    private String chunkName;
    private long size;
    private Semaphore sem;

    /**
     * The file is opened here, so a missing file fails at construction rather than in run; no
     * semaphore is kept.
     */
    public UploadWorker(String url, String tokenuser, File chunk) throws FileNotFoundException {
        this.url = url;
        this.chunk = new FileInputStream(chunk);
        this.size = chunk.length();
        this.tokenuser = tokenuser;
        this.sem = null;
        this.chunkName = chunk.getName();
    }

    /**
     * chunkName is never set on this path, so null is passed to the upload.
     */
    public UploadWorker(String url, String tokenuser, InputStream chunk, long size, Semaphore sem) {
        this.url = url;
        this.chunk = chunk;
        this.tokenuser = tokenuser;
        this.size = size;
        this.sem = sem;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(NORM_PRIORITY);
        try {
            Communication_2.uploadStream(chunk, url, tokenuser, size, chunkName);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        // Only stream-built workers hold a semaphore; it is released after success or after a
        // caught IO or interrupt failure.
        if (sem != null) {
            sem.release();
        }
    }
}
