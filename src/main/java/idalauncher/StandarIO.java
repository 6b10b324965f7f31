package idalauncher;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @Description Lectura de los flujos de los binarios de IDA.
 */
public class StandarIO {

    /**
     * @Description Lee el flujo hasta el final.
     * @return un ByteArrayInputStream con todo lo leido.
     */
    public static ByteArrayInputStream readFile(InputStream input) throws IOException {
        ByteArrayInOutputStream out = new ByteArrayInOutputStream();
        input.transferTo(out);
        return out.getInputStream();
    }
}
