/*
 * Stand-in (not part of the client): IDA's outside program "displus" (multipipeline/binarios/displus),
 * launched by stubs/bin/displus. It reads a file (-i <path>, or -i stream: for standard input) and cuts it
 * into 5 chunks of which any 3 of most choices rebuild it: the three data thirds A, B, C and two XOR parity
 * chunks A^B^C and A^B (not Rabin's IDA). Each chunk starts with a header: 1 byte telling which thirds it
 * XORs (bits 1, 2, 4) and 8 bytes with the original length. Each chunk goes to its -o target: a storage
 * address ([http://]host:port/...) gets it as a raw POST body, anything else is a file path.
 * stubs/bin/docker uses it, with file targets, for the "segmenter" container.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Displus {

    /** The thirds each chunk XORs: A, B, C, A^B^C, A^B. */
    static final int[] MASKS = {1, 2, 4, 7, 3};

    public static void main(String[] args) throws IOException {
        String in = null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-i")) {
                in = args[i + 1];
            } else if (args[i].equals("-o")) {
                out.add(args[i + 1]);
            }
        }
        if (in == null || out.size() != MASKS.length || args.length % 2 != 0) {
            System.err.println("usage: displus -i <file|stream:> -o <target> (5 times)");
            System.exit(2);
        }
        byte[] data = in.equals("stream:") ? System.in.readAllBytes() : Files.readAllBytes(new File(in).toPath());
        byte[][] chunks = encode(data);
        for (int i = 0; i < chunks.length; i++) {
            if (isAddress(out.get(i))) {
                post(out.get(i), chunks[i]);
            } else {
                File f = new File(out.get(i));
                if (f.getAbsoluteFile().getParentFile() != null) {
                    f.getAbsoluteFile().getParentFile().mkdirs();
                }
                Files.write(f.toPath(), chunks[i]);
            }
        }
    }

    static byte[][] encode(byte[] data) throws IOException {
        int third = (data.length + 2) / 3;
        byte[][] chunks = new byte[MASKS.length][];
        for (int c = 0; c < MASKS.length; c++) {
            byte[] payload = new byte[third];
            for (int t = 0; t < 3; t++) {
                if ((MASKS[c] & (1 << t)) != 0) {
                    for (int j = 0; j < third && t * third + j < data.length; j++) {
                        payload[j] ^= data[t * third + j];
                    }
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeByte(MASKS[c]);
            dos.writeLong(data.length);
            dos.write(payload);
            chunks[c] = bytes.toByteArray();
        }
        return chunks;
    }

    /** host:port/... with or without http:// is a storage address; anything else a file. */
    static boolean isAddress(String target) {
        return target.matches("(http://)?[\\w.-]+:\\d+/.*");
    }

    static URL url(String address) throws IOException {
        return new URL(address.startsWith("http://") ? address : "http://" + address);
    }

    private static void post(String address, byte[] body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url(address).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/octet-stream");
        con.setFixedLengthStreamingMode(body.length);
        try (OutputStream os = con.getOutputStream()) {
            os.write(body);
        }
        int code = con.getResponseCode();
        if (code != 200) {
            System.err.println("displus: " + address + " answered " + code);
            System.exit(1);
        }
        con.getInputStream().readAllBytes();
    }
}
