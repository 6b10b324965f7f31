/*
 * Supplies a binary application/octet-stream multipart part whose filename is given and whose
 * content is the ByteArrayOutputStream's bytes at write time.
 */
package mx.talviren.tamps.crypto.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * Multipart body whose content is the bytes written so far to a ByteArrayOutputStream.
 */
public class OutStreamBody extends AbstractContentBody
{
    /**
     * The stream is read when writeTo runs, not at construction, so bytes added after the body is
     * created are still sent.
     */
    private final ByteArrayOutputStream data;
    private final String filename;

    public OutStreamBody(ByteArrayOutputStream data, String filename)
    {
        super(ContentType.APPLICATION_OCTET_STREAM);
        this.data = data;
        this.filename = filename;
    }

    @Override
    public String getFilename()
    {
        return filename;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException
    {
        data.writeTo(out);
    }

    @Override
    public String getTransferEncoding()
    {
        return MIME.ENC_BINARY;
    }

    @Override
    public long getContentLength()
    {
        // The length is the stream's current size, which lets the enclosing entity declare a
        // length.
        return data.size();
    }
}
