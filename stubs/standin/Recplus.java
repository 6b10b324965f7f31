/*
 * Stand-in (not part of the client): IDA's outside program "recplus" (multipipeline/binarios/recplus),
 * launched by stubs/bin/recplus. It reads the three chunks named by its -i arguments (storage addresses,
 * fetched with GET, or file paths), made by the displus stand-in (standin.Displus), solves their XOR
 * combinations for the three data thirds and writes the rebuilt bytes to -o (stream: is standard output).
 */
package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Recplus {

    public static void main(String[] args) throws IOException {
        List<byte[]> chunks = new ArrayList<>();
        String out = "stream:";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-i")) {
                String in = args[i + 1];
                try (InputStream is = Displus.isAddress(in) ? Displus.url(in).openStream()
                        : Files.newInputStream(new File(in).toPath())) {
                    chunks.add(is.readAllBytes());
                }
            } else if (args[i].equals("-o")) {
                out = args[i + 1];
            }
        }
        if (chunks.size() != 3) {
            System.err.println("usage: recplus -i <chunk> -i <chunk> -i <chunk> [-o <file|stream:>]");
            System.exit(2);
        }
        byte[] data = decode(chunks);
        if (data == null) {
            System.err.println("recplus: these chunks do not determine the data");
            System.exit(1);
        }
        if (out.equals("stream:")) {
            System.out.write(data);
            System.out.flush();
        } else {
            Files.write(new File(out).toPath(), data);
        }
    }

    /** Gaussian elimination over GF(2): row t ends as third t. Null when the masks are dependent. */
    static byte[] decode(List<byte[]> chunks) throws IOException {
        int n = chunks.size();
        int[] masks = new int[n];
        byte[][] rows = new byte[n][];
        long length = 0;
        for (int i = 0; i < n; i++) {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(chunks.get(i)));
            masks[i] = in.readUnsignedByte();
            length = in.readLong();
            rows[i] = in.readAllBytes();
        }
        for (int t = 0; t < 3; t++) {
            int p = t;
            while (p < n && (masks[p] & (1 << t)) == 0) {
                p++;
            }
            if (p == n) {
                return null;
            }
            int m = masks[p]; masks[p] = masks[t]; masks[t] = m;
            byte[] r = rows[p]; rows[p] = rows[t]; rows[t] = r;
            for (int i = 0; i < n; i++) {
                if (i != t && (masks[i] & (1 << t)) != 0) {
                    masks[i] ^= masks[t];
                    for (int j = 0; j < rows[i].length; j++) {
                        rows[i][j] ^= rows[t][j];
                    }
                }
            }
        }
        byte[] data = new byte[(int) length];
        int third = rows[0].length;
        for (int j = 0; j < data.length; j++) {
            data[j] = rows[j / third][j % third];
        }
        return data;
    }
}
