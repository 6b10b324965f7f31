/*
 * Downloads one stored file by its key into a local folder. run reads the "local" DataBase entry
 * and asks the metadata service for the file's name and chunk count. It infers the dispersal mode
 * from the count, gets the servers from userSync, and retrieves the file with the keyring and
 * password. It then commits the statistics. It returns false on any failure it catches, which
 * leaves the file out of the caller's downloaded set.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotWorker{
    DataBase db;
    HashMap<String,FileDB> config;
    FileDB localConfig;
    String organization;
    String keyfile;
    Communication_2 com;
    List<Thread> pool;
    String keyresource;
    String path;

    /**
     * Only stores the arguments; the configuration is read on each run call.
     */
    public RobotWorker(String keyfile,String keyresource,Communication_2 c,String organization, String path){
        this.keyfile = keyfile;
        this.com = c;
        this.organization = organization;
        this.keyresource = keyresource;
        this.path = path;
    }
    
    /** True once the file is written into path; false when it could not be retrieved. */
    public boolean run(){
        db = new DataBase();
        config = db.getFileList();
        localConfig = config.get("local");
        System.out.println(localConfig.metadata);
        // If this returns null, the getString call below throws a NullPointerException, which
        // neither handler catches.
        JSONObject json = com.getFileInformation(localConfig.metadata, keyfile);
        String oName;
        try {
        	 // A missing namefile or a non-numeric chunks value is logged, and the method returns
        	 // false before contacting any server.
        	 oName = json.getString("namefile");
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        } 
        
        int chunks;
        try {
            chunks = Integer.parseInt(json.getString("chunks"));
        } catch (NumberFormatException | JSONException e1) {
            e1.printStackTrace();
            return false;
        }

        // As RobotUploaderWorker uploads: 1 chunk is SINGLE, 5 is IDA, and any other count is RAID5.
        Modes mode = (chunks == 1) ? Modes.SINGLE : ((chunks==5)? Modes.IDA: Modes.RAID5);
        
        switch (mode) {
            case IDA:
            	System.out.println("ida");
                break;
            case RAID5:
            	System.out.println("raid5");
                break;
            case SINGLE:
            	System.out.println("single");
                break;
        }
        Stats st = new Stats();
        
   
        String[] servers = this.com.userSync(localConfig.metadata,keyfile,keyresource, mode, com.getToken(),st);
        
        String fkeyring = localConfig.fkeyring;
        // The alias is the keyring file name without ".keyring": keys/user.keyring gives user.
        String alias = new File(fkeyring).getName().replace(".keyring", "");
        String pass = localConfig.pass;
        try {
            File res = com.retrieve(localConfig.metadata, servers, keyfile, oName, mode, fkeyring, alias, pass, st, path,keyresource);
            // Commit reports the size of the written file, and a failure in retrieve or commit
            // falls into the catch and returns false.
            System.out.println("res:"+res+":size:"+res.length());
            st.commit(localConfig.metadata, com.getToken(), "", res.length(), chunks, keyfile, organization);
            
           
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        System.out.println("fin");
        return true;
    }
}
