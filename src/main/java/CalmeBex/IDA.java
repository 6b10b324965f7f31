package CalmeBex;

import Communication.Stats;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;
import idalauncher.IDALauncher;
import idalauncher.StandarIO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * @Description Esta clase es la interfaz entre los binarios displus/recplus y
 * KataMobilNet para realizar los procedimientos de IDA.
 *
 */
public class IDA {

    public static final String FOLDER = "Dispersal";

    /**
     * @Description Metodo que llama a la funcion disp para poder dispersar un
     * archivo.
     * @param baos: flujo con el contenido del archivo que se requiere dispersar.
     * @param uri: las cinco uris destino de los chunks dispersados.
     * @param userToken: token del usuario que se agrega a cada uri.
     * @param st: estadisticas (no se utilizan).
     */
    public void disperse(ByteArrayInOutputStream baos, String[] uri, String userToken, Stats st) {
        String[] process = {"./multipipeline/binarios/displus", "-i", "stream:",
                "-o", uri[0] + "&tokenuser=" + userToken,
                "-o", uri[1] + "&tokenuser=" + userToken,
                "-o", uri[2] + "&tokenuser=" + userToken,
                "-o", uri[3] + "&tokenuser=" + userToken,
                "-o", uri[4] + "&tokenuser=" + userToken};
        IDALauncher.disp(baos, process);
    }

    /*
     * @Description Metodo que reconstruye un archivo a partir de los chunks
     * indicados por las tres primeras uris, usando recplus.
     *
     * @return el ByteArrayInputStream del archivo reconstruido, o null si falla.
     */
    public ByteArrayInputStream retrieve(String[] uri) {
        String[] cmd = {"./multipipeline/binarios/recplus", "-i", uri[0], "-i", uri[1], "-i", uri[2],
                "-o", "stream:"};
        return rec(cmd);
    }

    /**
     *
     * @param extCommand comando y argumentos del proceso que reconstruye un
     *                   archivo dispersado.
     * @return retorna el ByteArrayInputStream del archivo reconstruido, o null
     * si el proceso termina con error.
     */
    public static ByteArrayInputStream rec(String extCommand[]) {
        try {
            Process p = Runtime.getRuntime().exec(extCommand);
            ByteArrayInputStream bais;
            try (InputStream input = p.getInputStream()) {
                bais = StandarIO.readFile(input);
            }
            if (p.waitFor() != 0) {
                return null;
            }
            return bais;
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(IDALauncher.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
