package idalauncher;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @Description Lanza los binarios de IDA (displus) pasandoles el archivo por
 * la entrada estandar.
 */
public class IDALauncher {

    /**
     * @Description Ejecuta el comando, escribe el flujo en su entrada estandar
     * y espera a que termine. Su salida va a la salida de este proceso.
     * @param stream: contenido que recibe el comando.
     * @param command: comando y argumentos.
     */
    public static void disp(ByteArrayInOutputStream stream, String[] command) {
        try {
            Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream stdin = p.getOutputStream()) {
                stream.writeTo(stdin);
            }
            p.waitFor();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(IDALauncher.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
