package CalmeBex;

import mx.talviren.tamps.utils.FilesUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 *
 * @Description Recuperacion SIDA: reconstruye el archivo como IDA y lo
 * escribe en la carpeta de IDA.
 *
 */
public class SIDA {

    /**
     * @Description Reconstruye el archivo con IDA.retrieve y lo guarda como
     * IDA.FOLDER/name.
     * @return el archivo escrito.
     */
    public File retrieve(String[] uri, String name) throws IOException {
        ByteArrayInputStream bais = new IDA().retrieve(uri);
        if (bais == null) {
            throw new IOException("No se pudo reconstruir " + name);
        }
        FilesUtil.saveStreamToFile(bais, name, IDA.FOLDER);
        return new File(IDA.FOLDER, name);
    }
}
