package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import logic.Service;

/**
 * Timer task: each run fetches the download queue, then downloads a random share of it and records
 * the rest in hatedFiles.
 */
public class RobotHelper extends TimerTask {
	String tokenuser, apikey;
	Long lastTime;
	String keyresource;
	Communication_2 com;
	String SERVER_IP;
	int minutes;
	float proportion;
	Set<String> hatedFiles = new HashSet<String>();
	Set<String> downloadedFiles = new HashSet<String>();
	Set<String> dQueuedFiles = new HashSet<String>(); //downloading queued files
	String organization, path, accessToken;
	public RobotHelper(String tokenuser, String apikey, String keyresource,
			Communication_2 com, String SERVER_IP, int minutes, float proportion, String organization, String path, String accessToken) {
		this.tokenuser=tokenuser;
		this.apikey=apikey;
		this.keyresource=keyresource;
		this.com=com;
		this.SERVER_IP=SERVER_IP;
		this.minutes=minutes;
		this.proportion=proportion;
		this.organization = organization;
		this.path = path;
		this.accessToken = accessToken;
	}
	
	public void run() {
		this.download();
	}
	
	public void download() {
		prepare(SERVER_IP);
		init();
	}
	
	public void prepare(String SERVER_IP) {
		Service service = new Service();
		dQueuedFiles = service.getFilesDownload(accessToken, apikey, keyresource,path);
	}
	
	/**
	 * Every queued file ends up in either hatedFiles or downloadedFiles. The queue is emptied at
	 * the end, and the next run refills it in prepare.
	 */
	public void init() {
		for (String keyfile : dQueuedFiles) {
			// Only a random share of the queued files (given by proportion) is downloaded
			if (!(Math.random()<proportion)) {
				this.hatedFiles.add(keyfile);
				continue;
			}
			RobotWorker download = new RobotWorker(keyfile, keyresource, com, organization, path);
			// run is called directly, so downloads happen one after another on the timer thread.
			download.run();
			downloadedFiles.add(keyfile);
		}
		dQueuedFiles.clear();
		System.out.println("ok");
		System.out.println("Robot Downloader FileSystem");
		System.out.println("EndTime: " + Calendar.getInstance().getTime().toString());
	}

}
