package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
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
	
	/**
	 * Command-line entry point of the downloading robot. Arguments are read by position, 0 to 8,
	 * in the constructor's order (usage text below). The download runs at once, then every
	 * "minutes" on a Timer.
	 */
	public static void main(String[] args) {
		try {
			String tokenuser = args[0];
			String apikey = args[1];
			String keyresource = args[2];
			String SERVER_IP = args[3];
			int minutes = Integer.parseInt(args[4]);
			float proportion = Float.parseFloat(args[5]);
			String organization = args[6];
			String path = args[7];
			String accessToken = args[8];
			Communication_2 com = new Communication_2(tokenuser, apikey);
			RobotHelper robot = new RobotHelper(tokenuser, apikey, keyresource, com, SERVER_IP, minutes, proportion, organization, path, accessToken);
			new Timer().schedule(robot, 0, minutes * 60000L);
		} catch (Exception e) {
			System.out.println("Invalid number of parameters. List of expected parameters.");
			System.out.println("[0] tokenuser: The token the metadata server gave the user at login.");
			System.out.println("[1] apikey: The API key the metadata server gave the user");
			System.out.println("[2] cat_id: A token that identifies a specific catalog.");
			System.out.println("[3] server: Address (host:port) of the metadata server");
			System.out.println("[4] minutes: time (in minutes) in which the task will be executed");
			System.out.println("[5] proportion: Share (0 to 1) of the queued files downloaded on each run");
			System.out.println("[6] organization: Organization name, reported with the statistics");
			System.out.println("[7] folder: Folder the files are downloaded to, ending with a separator");
			System.out.println("[8] AccessToken: Access token for the catalog calls (the user token from login).");
			System.exit(-1);
		}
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
	 * A queued file ends up in hatedFiles when passed over, in downloadedFiles when its download
	 * succeeds, and in neither when it fails. The queue is emptied at the end, and the next run
	 * refills it in prepare.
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
			if (download.run())
				downloadedFiles.add(keyfile);
		}
		dQueuedFiles.clear();
		System.out.println("ok");
		System.out.println("Robot Downloader FileSystem");
		System.out.println("EndTime: " + Calendar.getInstance().getTime().toString());
	}

}
