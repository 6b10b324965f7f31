package mx.talviren.tamps.zip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipFile2Test {

    @TempDir
    File dir;

    @Test
    void commentFoldersComeByNumberAndEntriesHaveNoLeadingSlash() throws Exception {
        File f = new File(dir, "doc.txt.zip");
        try (ZipFile2 zip = new ZipFile2(f)) {
            for (String d : new String[]{"/com_10_carol/", "/com_2_bob/", "/com_1_alice/"}) {
                zip.addFile(new ByteArrayInputStream(d.getBytes()), "cert", d);
            }
            // a channel handed out and left open is written on close()
            zip.addFile2("doc.txt.ciph", "/").write(ByteBuffer.wrap("ciph".getBytes()));
        }
        try (ZipFile2 zip = new ZipFile2(f)) {
            assertEquals(List.of("com_1_alice/", "com_2_bob/", "com_10_carol/"), zip.getDir("/", true));
            assertEquals("ciph", new String(zip.getEntryByteArray("doc.txt.ciph")));
            assertThrows(IOException.class, () -> zip.getEntryByteArray("missing"));
        }
        ArrayList<String> names = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        assertTrue(names.containsAll(List.of("com_1_alice/cert", "com_10_carol/cert", "doc.txt.ciph")), names.toString());
    }
}
