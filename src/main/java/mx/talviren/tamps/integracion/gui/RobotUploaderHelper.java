/*
 * Uploads the files a catalog queues for a local directory: upload first fetches the queue in
 * prepare, then init hands each file not yet uploaded by this object to a RobotUploaderWorker.
 * Calling init before prepare fails on the null queue. The list of uploaded files lives as long as
 * the object, so repeated runs skip files already sent and retry those whose upload threw.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import bean.Files;

import java.util.ArrayList;
import java.util.List;

import logic.Service;

public class RobotUploaderHelper {
	protected final String tokenuser, apikey, keyresource;
	protected final Communication_2 com;
	protected final List<Files> uploadedFiles;
	protected List<Files> uploadQueuedFiles; //uploading queued files
	protected String disperse;
	protected final String destinatary, directory, organization;
	protected final boolean isCiphered;
	protected final String accessToken;
	
	public RobotUploaderHelper(Communication_2 com, String directory, String keyresource, String disperse, boolean isCiphered, String destinatary, String organization, String accessToken) {
		this.tokenuser = com.getTokens().getToken();
		this.apikey = com.getTokens().getAPIToken();
		this.organization = organization;
		this.directory=directory;
		this.disperse=disperse;
		this.destinatary = destinatary;
		this.keyresource=keyresource;
		this.com=com;
		this.isCiphered = isCiphered;
		this.accessToken = accessToken;
		this.uploadedFiles = new ArrayList<Files>();
	}
	public void run() {
		this.upload();
	}
	public void upload() {
		prepare();
		init();
	}
	
	public void prepare() {
		Service service = new Service();
		uploadQueuedFiles = service.getFilesUpload(accessToken, apikey, keyresource,directory); 
	}
	
	public void init() {
		RobotUploaderWorker upload = null;
		for(Files file: uploadQueuedFiles){
			// Matching relies on Files equality; a file whose upload threw earlier is not in the
			// list and is tried again.
			if(!uploadedFiles.contains(file)) {
				upload = new RobotUploaderWorker(com,keyresource,file.getFile(),disperse,isCiphered,destinatary, organization, file.getHash());
				try {
					upload.run();
					System.gc();
					uploadedFiles.add(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		uploadQueuedFiles.clear();
	}	
}
