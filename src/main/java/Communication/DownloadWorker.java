package Communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Semaphore;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

/**
 *
 * Clase encargada de realizar la descarga de algún chunk y guardarlo en la
 * posición indicada del arreglo que recibe en su constructor.
 */
public class DownloadWorker extends Thread {

    private String surl;
    InputStream[] list;
    private final Semaphore sem;
    private long size;
    private int pos;

    //Contructor para recibir los datos necesarios para realizar la descarga.
    public DownloadWorker(String surl, long size, InputStream[] list, Semaphore sem, int pos) {
        this.surl = surl;
        this.list = list;
        this.sem = sem;
        this.size = size;
        this.pos = pos;
    }

    public static void downloadFile(String surl, String file) throws IOException {
        Communication_2.downloadFile(surl, file);
    }

    @Override
    public void run() {
        if (!surl.contains("http://")) {
            surl = "http://" + surl;
        }
        try {
            URL url = new URL(surl.replace("\\", ""));
            InputStream in = url.openStream();
            ByteArrayInOutputStream bao = new ByteArrayInOutputStream((int) size);
            byte[] buff = new byte[1024 * 16];
            int cant;
            while ((cant = in.read(buff)) != -1) {
                bao.write(buff, 0, cant);
            }
            in.close();
            list[pos] = bao.getInputStream();
            System.out.println("Salio Descarga " + pos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // un chunk que no se pudo descargar queda en null y RAID5 lo reconstruye
            sem.release();
        }
    }
}
