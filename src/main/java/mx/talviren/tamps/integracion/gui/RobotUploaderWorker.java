/*
 * Uploads one file to the storage servers named by the metadata service, using the "local" entry
 * of the DataBase for the metadata address, keyring, password and permissions. The constructor
 * loads that entry. run picks a dispersal mode and chunk count, generates a key from the
 * recipient's certificate, gets target servers from sync, sends the file with delivery, registers
 * the resulting key under the catalog with insert, and reports times and size through Stats.
 * Exceptions from these calls reach the caller.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public final class RobotUploaderWorker {
    private DataBase db;
    private HashMap<String,FileDB> config;
    private FileDB localConfig;
    private static String CERTS_FOLDER = "pubcerts" + File.separator;
    /**
     * 262144000 bytes is 250 × 1024 × 1024; under SINGLE dispersal, files above it are split.
     */
    public static long SEGMENTSIZE = 262144000; // 250 MB
    private String keyfile;
    private Communication_2 com;
    private List<Thread> pool;
    private String keyresource;
    private String destinatary;
    private String disperse;
    private File uploadFile;
    private String organization;
    boolean isCiphered;
    private String hashFile;

    public RobotUploaderWorker(Communication_2 c,String keyresource,File uploadFile,String disperse,final boolean isCiphered, String destinatary,String organization, String hashfile) {
    	System.out.println("AQUII " + disperse);
    	this.isCiphered = isCiphered;
        this.uploadFile = uploadFile;
        this.com = c;
        this.keyresource = keyresource;
        this.destinatary = destinatary;
        this.disperse = disperse;
        this.organization = organization;
        this.hashFile = hashfile;
        read_metadata();
    }

    public void read_metadata(){
    	db = new DataBase();
    	config = db.getFileList();
    	// A missing "local" entry leaves this null, and run then throws a NullPointerException at
    	// its first check.
    	localConfig = config.get("local");
    }
    
	private String generatePrivateKey() throws IOException, InterruptedException, Exception {
		Cifrador cifrador = new Cifrador();
		String keyURL = com.getCert(localConfig.metadata, destinatary, com.getToken());
		// The certificate is saved as pubcerts/<destinatary>.cer relative to the working
		// directory, and Cifrador writes the key under ./ and returns its path.
		String downloadCertFilePath = CERTS_FOLDER + destinatary + ".cer";
		this.com.downloadFile(keyURL, downloadCertFilePath);
		return cifrador.genPrivateKeys(localConfig.fkeyring, localConfig.attributes, downloadCertFilePath , "./");
	}
    
    public void run() throws IOException, InterruptedException, Exception {
	int chunks = 1;
	Stats st = new Stats();
        if (localConfig.pass != null && localConfig.fkeyring != null && localConfig.permises != null) {
            long start = System.currentTimeMillis();
            long size = uploadFile.length();
            System.out.println("DISPERSE : " + this.disperse);
            Modes mode;
            
            switch (this.disperse.toUpperCase()) {
                case "SINGLE":
                    // Chunks is the size over SEGMENTSIZE rounded up: a 629145600-byte file gives
                    // 2.4, so 3 chunks and RAID5; a file of at most 262144000 bytes stays one
                    // SINGLE chunk.
                    chunks = uploadFile.length() > SEGMENTSIZE ? (int) Math.ceil((double) uploadFile.length() / SEGMENTSIZE) : 1;
                    mode = (chunks == 1) ? Modes.SINGLE : Modes.RAID5;
                    break;
                // Any other disperse value means IDA over 5 chunks; the chunk count is what
                // RobotWorker uses to choose the mode when downloading.
                default:
                    mode = Modes.IDA;
                    chunks = 5;
                    break;
            }
            String generatedPrivateKeyPath = generatePrivateKey();
            String[] servers = this.com.sync(localConfig.metadata, uploadFile, keyresource, mode, com.getToken(), this.isCiphered, st, this.hashFile, chunks);
            String keyfile = this.com.delivery(localConfig.metadata, uploadFile, localConfig.permises, localConfig.fkeyring, localConfig.pass, servers, mode, generatedPrivateKeyPath, this.isCiphered, st, chunks);
            com.insert(localConfig.metadata,com.getToken(), keyfile , keyresource, st);
            long end = System.currentTimeMillis();
            long elapsed = end - start;
            st.sendTimes("UPLOAD_COMPLETED", elapsed);
            st.commit(localConfig.metadata, com.getToken(), "", size, chunks, keyfile, organization);
            System.out.println("Your file has been uploaded in " + elapsed + " ms");
            
            
            
        } else {
        	System.out.println("Please select a valid key");
        }
    }
}
