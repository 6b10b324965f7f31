package Communication;

import CalmeBex.IDA;
import CalmeBex.SIDA;

import Security.Security_2;

import com.raid0.Raid0;
import com.beltadex.Raid5;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import mx.talviren.tamps.integracion.gui.Cifrador;
import mx.talviren.tamps.raid5.RAID5ST;
import mx.talviren.tamps.utils.FilesUtil;

import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Communication_2 {

	/**
	 * getCert saves each downloaded certificate in this folder, relative to the working directory,
	 * as <keyuser>.cer.
	 */
	private static final String CERTS_FOLDER = "pubcerts";
	
	/**
	 * Public option strings; getCatalogs passes its own option argument into the query unchanged.
	 */
	public static final String OPTION_ALL = "all";
	public static final String OPTION_USER = "myresources";
	/**
	 * Supplies the token sent as tokenuser by delivery, retrieve, publish, getCatalogs,
	 * getFileInformation, getFileInformation2, getFiles and getToken.
	 */
	private Tokens tokens;
	/**
	 * Set by the constructors and setMode; delivery and retrieve take their own mode parameter,
	 * which hides this field inside those methods.
	 */
	private Modes mode;
        
        public void setMode(Modes mode){
            this.mode = mode;
        }
        
        public Modes getMode(){
            return this.mode;
        }

	/**
	 * Contructor Communication
	 */
	public Communication_2(String user, Modes mode) {
            // Builds Tokens from the user name alone, with the given dispersal mode.
            this.mode = mode;
            this.tokens = new Tokens(user);
	}
        
        public Tokens getTokens(){
            return this.tokens;
        }
        
        /**
         * Builds Tokens from a token and API key that are already known, such as the pair returned
         * by login.
         */
        public Communication_2(String tokenuser, String apikey, Modes mode) {
            this.mode = mode;
            this.tokens = new Tokens(tokenuser, apikey);		
	}

	public Communication_2(String tokenuser, String apikey) {
            // Without a mode argument, the instance defaults to SINGLE.
            this.mode = Modes.SINGLE;
            this.tokens = new Tokens(tokenuser, apikey);
	}

        public Communication_2(String user) {
            this(user, Modes.SINGLE);
	}

	// URL-encodes a query parameter value; null stays null
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// Only names and passwords go through this. Tokens, keys, catalog ids and similar values
		// are concatenated raw, so they must not contain characters such as & or spaces.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Make a GET request to the server to log in. Returns the token and api
	 * key, if the credentials are correct
	 * 
	 * @param username
	 * 
	 * @param password
	 * 
	 * @return string array - token and api key from server
	 */
	public static String[] login(String SERVER_IP, String username, String password) {

		// Collects the response body one line at a time, adding a newline after each line, before
		// it is parsed as one JSON object.
		StringBuilder sb = new StringBuilder();

		HttpURLConnection httpcon;

		// Slot 0 holds the token and slot 1 the API key. On any exception, or on a status other
		// than 200, both slots stay null, so a caller must check response[0] before using it.
		String[] response = new String[2];
		long t1_client = System.currentTimeMillis();

		try {
			// Both credentials are URL-encoded into the query string, so they are sent as part of
			// the request URL.
			httpcon = (HttpURLConnection) ((new URL(
					"http://" + SERVER_IP + "/login.php?nameuser=" + encodeParam(username) + "&password="
							+ encodeParam(password)).openConnection()));
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			long t2_client = System.currentTimeMillis();
			long auth_time = (t2_client - t1_client);
			// The printed time runs from before the URL is built until the whole body has been
			// read.
			System.out.println(auth_time + " ms");
			JSONObject jsObj = new JSONObject(sb.toString());
			// The status must be a JSON integer. json.get throws JSONException if the field is
			// absent, and that exception is caught; a status of another type raises
			// ClassCastException, which none of the catch clauses handle.
			Integer status = (Integer) jsObj.get("status");
			if (status == 200) {
				response[0] = jsObj.getString("tokenuser");
				response[1] = jsObj.getString("apikey");
				System.out.println(response[0]);

			} else if (status == 403) {
				response[0] = null;
			}
			// The reader is closed only when parsing succeeds; on an exception the method returns
			// the response array unchanged.
			br.close();

		} catch (MalformedURLException e1) {
		
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Make a GET request to the server and publish a resource
	 * 
	 * @param keyResource
	 */

	public static String publishFed(String SERVER_IP, String keyResource, String keyFile, String[] url, long sizeFile,
			String organization) {
		StringBuilder sb = new StringBuilder();
		HttpURLConnection httpcon;
		StringBuffer sbb = new StringBuffer();
		// Joins the storage URLs with a comma after each one, e.g. {"a","b"} becomes "a,b,", and
		// the trailing comma is sent as well.
		for (String s : url) {
			sbb.append(s + ",");
		}
		try {
			// All values go into the query without encoding, so URLs that contain & or ? would
			// split the parameters.
			String query = "http://" + SERVER_IP + "/publishFed.php?keyFile=" + keyFile + "&url="
					+ sbb.toString() + "&sizeFile=" + sizeFile + "&organization=" + organization + "&idCatalog="
					+ keyResource;
			httpcon = (HttpURLConnection) ((new URL(query).openConnection()));
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();
			System.out.println(httpcon.getURL());
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			System.out.println(sb.toString());
			br.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		// "OK" only means that a body was read; the server's status is printed, not checked. It is
		// null only on URL or I/O errors.
		return "OK";

	}

	/**
	 * Make a GET request to the server to sync all chunks
	 * 
	 * @param mode
	 * 
	 * @return string array - paths from server, the key path first
	 */
	public static String[] sync(String SERVER_IP, File f, String catalog, Modes mode, String tokenuser,
			boolean isCiphered, Stats st, String hashFile, int chunks) {

		StringBuilder sb = new StringBuilder();

		HttpURLConnection httpcon;
		// The enum name is the dispersemode value, e.g. Modes.RAID5 is sent as "RAID5".
		String smode = mode.name();

		try {
			// r counts connect timeouts, allowing five attempts. Only SocketTimeoutException leads
			// to another attempt; any other exception, or any parsed response, ends the method at
			// once, and five timeouts fall through to the final return null.
			int r = 0;
			while (r < 5) {
				try {
				// Make a GET request to the server to send all data required for upload a
				// file(push operation)
				long t1_time = System.currentTimeMillis();
				httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/push.php?tokenuser="
						+ tokenuser + "&keyresource=" + catalog + "&namefile=" + encodeParam(f.getName())
						+ "&sizefile=" + f.length() + "&dispersemode=" + smode + "&isciphered=" + isCiphered
						+ "&hashfile=" + hashFile+"&chunks="+chunks).openConnection()));
				System.out.println(httpcon.toString());
				httpcon.setDoOutput(true);
				httpcon.setRequestProperty("Content-Type", "application/json");
				httpcon.setRequestProperty("Accept", "application/json");
				// Only the connect timeout is set, so a slow response body does not raise the
				// timeout that drives the retry.
				httpcon.setConnectTimeout(5000);									
				httpcon.setRequestMethod("GET");
				httpcon.connect();
				System.out.println(httpcon.getURL());
				BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				br.close();

				// Get the time spent on push.php
				long t2_time = System.currentTimeMillis();
				System.out.println(sb.toString().length());
				// Records the round trip of push.php under "SYNC", which means st must not be
				// null.
				st.sendTimes("SYNC", t2_time - t1_time);
				System.out.println("Result " + sb.toString());

				// Validation status for JSONobject
				String tmp = sb.toString();
				// Parsing starts at the first '{' so that text in front of the JSON is skipped. A
				// body with no '{' makes substring(-1) throw StringIndexOutOfBoundsException,
				// which is not among the caught types.
				JSONObject jsObj = new JSONObject(tmp.substring(tmp.indexOf("{")));
				Integer status = (Integer) jsObj.get("status");
				if (status == 200) {
					JSONArray jArray = (JSONArray) jsObj.get("message");
					// Slot 0 is kept for the key path and slots 1..n hold each message entry's
					// "ruta" in server order. For example, four entries give an array of length 5,
					// and delivery then uploads the private key to slot 0 and the segments to
					// slots 1..4.
					String[] response = new String[jArray.length() + 1];
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
						response[i + 1] = jObj.get("ruta").toString();
					}
					// Get the name of the abe file uploaded previous
					jArray = (JSONArray) jsObj.get("key");
					JSONObject jObj = jArray.getJSONObject(0);
					response[0] = jObj.get("ruta").toString();
					return response;
				} else if (status == 403) {
					// A 403 from push.php ends the whole JVM with exit code 10 instead of
					// returning.
					System.exit(10);
				}
				// Any other status returns null straight away, with no retry.
				return null;

			} catch (SocketTimeoutException e) {
				System.out.println("More than 5000 elapsed.");
				r = r + 1;
				continue;
			}
			}                       
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return null;

	}

	/**
	 * Make a GET request to the server to insert a file in a resource
	 * 
	 * @param keyfile
	 *
	 * @param keyresource
	 *
	 * @return string - message from server
	 */

	public static String insert(String SERVER_IP, String tokenuser, String keyfile, String keyresource, Stats st) {
		StringBuilder sb = new StringBuilder();
		HttpURLConnection httpcon;
		try {
			int r = 0;
			// Same retry scheme as sync: up to five attempts, counted only on connect timeouts,
			// with break after the first full response.
			while (r < 5) {
				// Make a GET request to the server to make insert operation
				try {
				long start = System.currentTimeMillis();
				httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/push_insert.php?tokenuser=" + tokenuser
						+ "&keyresource=" + keyresource + "&keyfile=" + keyfile).openConnection()));

				httpcon.setDoOutput(true);
				httpcon.setConnectTimeout(5000); //set timeout to 5 seconds
				httpcon.setRequestProperty("Content-Type", "application/json");
				httpcon.setRequestProperty("Accept", "application/json");
				httpcon.setRequestMethod("GET");
				httpcon.connect();
				System.out.println(httpcon.getURL());
				BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
				String line = null;
				while ((line = br.readLine()) != null) { // create a response
					sb.append(line + "\n");
				}
				br.close();
				System.out.println(sb.toString());
				long end = System.currentTimeMillis();
				// The duration is recorded under "PUBLISH_IN_CATALOG".
				st.sendTimes("PUBLISH_IN_CATALOG", (end - start));
				break;
				} catch (SocketTimeoutException e) {
					System.out.println("More than 5000 elapsed.");
					r = r + 1;
					continue;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

		}

		// Returns the raw body. It is empty after five timeouts, and on an IOException it holds
		// whatever was read before the failure.
		return sb.toString();
	}

	/**
	 * Cuts the file into byte ranges written next to it as <absolute path>.1, .2 and so on, and
	 * returns their absolute paths in order. The last piece takes the remainder. Any exception,
	 * including division by zero when chunks is 0, is printed, and the names created so far are
	 * returned.
	 */
	public static ArrayList<String> split(File file, int chunks) {

		long leninfile = 0, leng = 0;
		int count = 1;
		InputStream infile;
		BufferedOutputStream outfile;
		ArrayList<String> names = new ArrayList<String>();

		try {
			// Integer division. For example, 10 bytes and 3 chunks give splitlen 3 and pieces of
			// 3, 3 and 4 bytes. With 2 bytes and 3 chunks, splitlen is 0, so .1 and .2 are empty
			// and .3 gets both bytes. An empty file creates no pieces.
			long splitlen = file.length() / chunks;
			infile = new BufferedInputStream(new FileInputStream(file));

			// data holds one byte read ahead. It is carried from one piece to the next, so no byte
			// is lost at a boundary.
			int data = infile.read();
			while (data != -1) {

				File filename = new File(file.getAbsolutePath() + "." + count);
				outfile = new BufferedOutputStream(new FileOutputStream(filename));
				// When count == chunks, the length limit is lifted, so the final piece reads to
				// the end of the input.
				while (data != -1 && (leng < splitlen || count == chunks)) {
					outfile.write(data);
					leng++;
					data = infile.read();
				}
				// leninfile totals the bytes written but is not returned.
				leninfile += leng;
				leng = 0;
				outfile.close();
				names.add(filename.getAbsolutePath());
				count++;
			}
			infile.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return names;

	}

	/**
	 * Runs the external segmenter and collects the segment files it leaves behind. It returns an
	 * empty list if the command fails, exits non-zero or throws.
	 */
	public static ArrayList<String> ida(File file, int chunks) {

		ArrayList<String> names = new ArrayList<String>();

		try {

			// The command is split on spaces, so a file path or name that contains a space becomes
			// several arguments.
			String extCommand = "docker exec segmenter ./ALInputFS " + file.getAbsolutePath() + " 1 "
					+ file.getName();

			System.out.println(extCommand);

			Process p = Runtime.getRuntime().exec(extCommand.split(" "));
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			// read the output from the command
			String s = null;
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}

			// read any errors from the attempted command
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}
			p.waitFor(); // after reading its output, so that a full pipe can't block it
			System.out.println(p.exitValue());
			if (p.exitValue() == 0) {
				for (int i = 1; i < 6; i++) {
					String auxName = System.getProperty("user.dir") + "/dispersals/uploads/c" + i + "/" + "c" + i
							+ "_" + file.getName();
					System.out.println(auxName);
					if (new File(auxName).exists()) {
						names.add(auxName);
					}
				}
			}
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();
		}

		return names;

	}

	/**
	 * Uploads the private key and the file, or its segments, depending on the mode
	 *
	 * @param mode
	 *
	 * @return string - key file name
	 * @throws IOException
	 * @throws InterruptedException
	 */

	public String delivery(String SERVER_IP, File file, String policies, String fkeyring, String pass, String[] servers,
			Modes mode, String fPrivateKey, boolean isEncrypt, Stats st, int chunks) throws IOException, InterruptedException {

		// Collects the upload responses, but the method returns keyfile, not this text.
		StringBuilder responses = new StringBuilder();

		// send private abe key
		long start = System.currentTimeMillis();
		// The private key file goes to servers[0], which is trimmed and stripped of backslashes
		// first. It is uploaded before the mode is checked, so it is sent even when the mode falls
		// to default.
		responses.append(
				uploadFile(new File(fPrivateKey), servers[0].trim().replace("\\", ""), tokens.getToken()));
		long end = System.currentTimeMillis();
		st.sendTimes("UPLOAD_PRIVATE_KEY", (end - start));
		// The key file name is whatever follows the last platform separator in servers[0]; for
		// example, with '/' as separator, "host/up/abc123" gives "abc123".
		String keyfile = servers[0].substring(servers[0].lastIndexOf(File.separator) + 1);
		switch (mode) {
		case RAID5:
			// segments generation
			start = System.currentTimeMillis();
			// Pieces are taken by index 0 to servers.length-2, so split must produce at least
			// servers.length-1 pieces. For example, six servers need five chunks, uploaded as
			// pieces .1 to .5 to servers[1..5].
			ArrayList<String> fileSegments = split(file, chunks);
			end = System.currentTimeMillis();
			st.sendTimes("SEGMENTS_GENERATION", (end - start));
			for (int i = 1; i < servers.length; i++) {
				start = System.currentTimeMillis();
				File fsegment = new File(fileSegments.get(i - 1));

				long utime1 = System.currentTimeMillis();
				// Each piece is tarred, and encrypted when isEncrypt is true, fully in memory
				// before it is uploaded.
				ByteArrayInOutputStream baios = cipherFile(fsegment, isEncrypt, st, policies, fkeyring, pass);
				long utime2 = System.currentTimeMillis();
				st.sendTimes("TAR_AND_CIPHER_SEGMENT_" + (i), (utime2 - utime1));
				utime1 = System.currentTimeMillis();
				// upload
				System.out.println("*********** SIZE: " + (baios.size()) + " ******************");
				// The piece's own file name, e.g. "data.bin.3", becomes the multipart filename.
				responses.append(uploadStream(baios.getInputStream(), servers[i].trim().replace("\\", ""), tokens.getToken(), baios.size(), fsegment.getName()));
				utime2 = System.currentTimeMillis();
				st.sendTimes("UPLOAD_TIME_SEGMENT_" + (i), (utime2 - utime1));
				baios = null;
				// The local piece is deleted only after its upload returns.
				fsegment.delete();
				end = System.currentTimeMillis();
				st.sendTimes("DELIVERY_SEGMENT_" + (i), (end - start));
			}
			break;
		case SINGLE:
			start = System.currentTimeMillis();
			
			long utime1 = System.currentTimeMillis();
			ByteArrayInOutputStream baios = cipherFile(file, isEncrypt, st, policies, fkeyring, pass);
			long utime2 = System.currentTimeMillis();
			st.sendTimes("TAR_AND_CIPHER", (utime2 - utime1));
			utime1 = System.currentTimeMillis();
			long size = baios.size();
			System.out.println("*********** SIZE: " + size + " ******************");
			responses.append(uploadStream(baios.getInputStream(), servers[1], tokens.getToken(), size, file.getName()));

			utime2 = System.currentTimeMillis();
			st.sendTimes("UPLOAD_TIME", (utime2 - utime1));
			baios = null;
			end = System.currentTimeMillis();
			st.sendTimes("DELIVERY", (end - start));

			break;
		case IDA:
			// segments generation: the file is packed (tar, and ciphered) once and the package dispersed,
			// as retrieve rebuilds the package before deciphering and untarring it
			start = System.currentTimeMillis();
			// The packed bytes are written under user.dir/dispersals so that the external
			// segmenter can read them, and the file is deleted once the segments exist.
			File packed = new File(System.getProperty("user.dir") + "/dispersals/" + file.getName());
			org.apache.commons.io.FileUtils.writeByteArrayToFile(packed,
					cipherFile(file, isEncrypt, st, policies, fkeyring, pass).toByteArray());
			ArrayList<String> idaSegments = ida(packed, chunks);
			packed.delete();
            end = System.currentTimeMillis();
			st.sendTimes("SEGMENTS_GENERATION", (end - start));
			// Segment i-1 from ida goes to servers[i], so the number of segments found must be at
			// least servers.length-1.
			for (int i = 1; i < servers.length; i++) {
				start = System.currentTimeMillis();
				File fsegment = new File(idaSegments.get(i - 1));

				long utime1Ida = System.currentTimeMillis();
				ByteArrayInOutputStream baiostar = new ByteArrayInOutputStream();
				// IDA segments are uploaded exactly as the segmenter wrote them, so the
				// TAR_AND_CIPHER_SEGMENT time here measures only the file read.
				baiostar.setBuffer(java.nio.file.Files.readAllBytes(fsegment.toPath()));
				long utime2Ida = System.currentTimeMillis();
				st.sendTimes("TAR_AND_CIPHER_SEGMENT_" + (i), (utime2Ida - utime1Ida));
				utime1Ida = System.currentTimeMillis();
				// upload
				System.out.println("*********** SIZE: " + (baiostar.size()) + " ******************");
				responses.append(uploadStream(baiostar.getInputStream(), servers[i].trim().replace("\\", ""), tokens.getToken(),
						baiostar.size(), fsegment.getName()));
				utime2Ida = System.currentTimeMillis();
				st.sendTimes("UPLOAD_TIME_SEGMENT_" + (i), (utime2Ida - utime1Ida));
				baiostar = null;
				fsegment.delete();
				end = System.currentTimeMillis();
				st.sendTimes("DELIVERY_SEGMENT_" + (i), (end - start));
			}
			break;
		// Other modes, such as RAID0 and SIDA, return null here, after the private key has already
		// been uploaded.
		default:
			return null;

		}

		// Returns the key file name taken from servers[0], not the server responses.
		return keyfile;

	}
	
	 /**
	  * Security_2 first packs the file into an in-memory tar. With isCiphered,
	  * Cifrador.encryptFile encrypts that tar under the given policies with the keyring and
	  * password, timing through st; without it, the tar bytes are copied into a new stream. On an
	  * IOException only a message is printed and null is returned, so callers that call size() or
	  * toByteArray() would then fail with a NullPointerException.
	  */
	 public ByteArrayInOutputStream cipherFile(File file, boolean isCiphered, Stats st, String policies, String fkeyring, String pass ){
         ByteArrayInOutputStream baios = null;
         Security_2 sec = new Security_2();
         try {
             ByteArrayInOutputStream bao = sec.getOutpuStreamFromFile(file);
             if (isCiphered) {
                 Cifrador cifra = new Cifrador();
                 baios = cifra.encryptFile(bao.getInputStream(), file.getName(), file.length(), policies, fkeyring, pass, st);
             } else {
                 baios = new ByteArrayInOutputStream();
                 baios.setBuffer(bao.toByteArray());
             }
         } catch (IOException ex) {
             System.out.println("Error creating TAR");
         }
         return baios;
     }

	public String getCert(String SERVER_IP, String keyuser, String tokenuser) throws IOException, InterruptedException {

		StringBuilder sb = new StringBuilder();

		HttpURLConnection httpcon;
		// Starts as an empty string, which is what the caller gets after five connect timeouts or
		// on a caught exception before a status is read.
		String response = "";

		try {
			int r = 0;
			// Retries only on connect timeouts, up to five times. The first response that parses,
			// whatever its status, returns from inside the loop.
			while (r < 5) {
				try {
				// Make a GET request to the server to receive the certificate
				httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/getCert.php?tokenuser="
						+ tokenuser + "&keyuser=" + encodeParam(keyuser)).openConnection()));

				httpcon.setDoOutput(true);
				httpcon.setConnectTimeout(5000);
				httpcon.setRequestProperty("Content-Type", "application/json");
				httpcon.setRequestProperty("Accept", "application/json");
				httpcon.setRequestMethod("GET");
				httpcon.connect();
				System.out.println(httpcon.getURL());

				BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}

				System.out.println(sb.toString());
				JSONObject jsObj = new JSONObject(sb.toString());
				Integer status = (Integer) jsObj.get("status");
				if (status == 200) {
					JSONArray jArray = (JSONArray) jsObj.get("message");// Get the cert from JSONString
					// The first message element is a download URL. downloadFile deletes any
					// existing pubcerts/<keyuser>.cer and saves the certificate there, so the
					// folder must already exist.
					response = jArray.get(0).toString();
					// If the status is correct then get the cert
					downloadFile(response, CERTS_FOLDER + File.separator + keyuser + ".cer");

				} else if (status == 403) {
					// A 403 returns null; any other status returns the empty string.
					response = null;
				}
				br.close();
				return response;
				} catch (SocketTimeoutException e) {
					System.out.println("More than 5000 elapsed.");
					r = r + 1;
					continue;
				}
			}
			return response;

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;

	}

	/**
	 * Make a GET request to the server to retrieve a resource
	 * 
	 * @param file
	 * 
	 * @param mode
	 * 
	 * @return string array - message from server
	 */
	public static String[] userSync(String SERVER_IP, String file, String catalog, Modes mode, String tokenuser,
			Stats st) {

		StringBuilder sb = new StringBuilder();

		HttpURLConnection httpcon;
		// Fixed six slots: 0 to 4 take each message entry's "ruta" in order and 5 takes the key
		// path. More than five entries throw ArrayIndexOutOfBoundsException, which is not caught;
		// fewer leave null gaps before slot 5.
		String[] response = new String[6];
		String smode = null;
		// Gives the same text as mode.name() for these five modes; any other value sends
		// "dispersemode=null".
		if (mode == Modes.SINGLE)
			smode = "SINGLE";
		else if (mode == Modes.IDA)
			smode = "IDA";
		else if (mode == Modes.RAID5)
			smode = "RAID5";
		else if (mode == Modes.RAID0)
			smode = "RAID0";
		else if (mode == Modes.SIDA)
			smode = "SIDA";

		try {
			long t1 = System.currentTimeMillis();
			System.out.println("http://" + SERVER_IP + "/pull.php?tokenuser=" + tokenuser + "&keyresource=" + catalog
					+ "&keyfile=" + file + "&dispersemode=" + smode);
			// Make a GET request to the server to get all data required for download a file
			// (pull operation)
			httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/pull.php?tokenuser=" + tokenuser
					+ "&keyresource=" + catalog + "&keyfile=" + file + "&dispersemode=" + smode).openConnection()));
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			long t2 = System.currentTimeMillis();
			// Records the whole pull request, from before the connection opens to the end of the
			// body, under "pull".
			st.sendTimes("pull", t2 - t1);
			// Getting the response from the JSONobject depending the dispersal option
			JSONObject jsObj = new JSONObject(sb.toString());
			Integer status = (Integer) jsObj.get("status");
			if (status == 200) {
				// In this part the files or blocks are retrieved in specific order
				JSONArray jArray = (JSONArray) jsObj.get("message");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					response[i] = jObj.get("ruta").toString();
				}
				
				// The key path always goes in slot 5, even when fewer than five block paths came
				// back.
				jArray = (JSONArray) jsObj.get("key");
				JSONObject jObj = jArray.getJSONObject(0);
				response[5] = jObj.get("ruta").toString();
				System.out.println(response[5]);
				
				
			} else if (status == 403) {
				response[0] = null;
			}
			br.close();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;

	}
	
	
	
	/**
	 * Downloads the file from the servers and rebuilds it depending on the mode
	 *
	 * @param servers
	 * 
	 * @param fileName
	 * 
	 * @param mode
	 *
	 * @return file - retrieved file
	 * 
	 * @throws Exception
	 */
	public File retrieve(String SERVER_IP, String[] servers, String fileName, String oName, Modes mode, String fkeyring,
			String alias, String pass, Stats st, String RETRIEVE_PATH, String catalogo) throws Exception {
		// Sums the time spent on the isCiphered lookup and on both System.gc pauses. It is
		// reported separately as WASTE_TIME.
		long waste_time = 0;
		long t1_time = System.currentTimeMillis();
		File cryptfile;
		// RETRIEVE_PATH is joined to names without adding a separator, so it must end with one.
		// Any earlier copy of the output file is removed first.
		File ghostFile = new File(RETRIEVE_PATH + oName);
		if (ghostFile.exists())
			ghostFile.delete();

		boolean encrypt;
		// The key file name comes from servers[0]. The server uses it to report whether the
		// content is ciphered and, for SINGLE and RAID5, the stored size.
		String keyfile = servers[0].substring(servers[0].lastIndexOf(File.separator) + 1);
		encrypt = Raid5.isCiphered(keyfile, tokens.getToken(), SERVER_IP);
		long t2 = System.currentTimeMillis();
		waste_time += (t2 - t1_time);
		// switch depending of the type of dispersal
		cryptfile = null;
		ByteArrayInputStream inCryptFile = null;
		System.out.println("MODEEEE " + mode);

		switch (mode) {
		case RAID5:// RAID5 mode
			// RAID5 reads from servers[0..con-1], where con is servers.length-1, one download
			// worker per server, each filling its own slot of list.
			int con = servers.length - 1;
			long size = Raid5.getFileSize(keyfile, tokens.getToken(), SERVER_IP);
			long dtime1 = System.currentTimeMillis();
			// Sizing hint for each worker: the even share plus 20%. For example, size 1000 and con
			// 5 give 240.
			long chunkSize = (long)((float) size / con * 1.2);
			InputStream[] list = new InputStream[con];
			// Starting at 1-con permits, acquire() succeeds only after con releases in total; for
			// example, con 5 starts at -4 and needs five. The workers are given sem, and the
			// rebuild must wait for every stream in list.
			Semaphore sem = new Semaphore(-(con-1));
			for (int i = 0; i < con; i++) {
				DownloadWorker dw = new DownloadWorker(servers[i], chunkSize, list, sem, i);
				dw.start();

			}
			sem.acquire();
			System.out.println("Size Lista: "+list.length);
			long dtime2 = System.currentTimeMillis();
			long time = dtime2 - dtime1;
			st.sendTimes("download_time", time);
			RAID5ST raid5 = new RAID5ST(con);
			
				long raidTime = System.currentTimeMillis();
				// RAID5ST rebuilds the stored bytes from the con streams, in list order, using the
				// stored size.
				inCryptFile = new ByteArrayInputStream(raid5.rebuild(size, Arrays.asList(list)));
				System.out.println("File Size:"+inCryptFile.available()+" Real: "+size);
				long raidTime2 = System.currentTimeMillis();
				// insert time in times hash map, reconstruction time
				st.sendTimes("raid_time_reb", (raidTime2 - raidTime));
				cryptfile = new File(RETRIEVE_PATH + fileName);
		
			break;
		case SINGLE:// SINGLE mode
			long size2 = Raid5.getFileSize(keyfile, tokens.getToken(), SERVER_IP);
			System.out.println("**************** SIZE:" + size2 + " ********************************");
			long up1 = System.currentTimeMillis();
			// SINGLE downloads servers[0] whole into memory, using the stored size only to size
			// the buffer.
			inCryptFile = downloadFile2(servers[0], size2);
			long up2 = System.currentTimeMillis();
			st.sendTimes("download_time", (up2 - up1));
			cryptfile = new File(RETRIEVE_PATH + fileName);
			break;
		case IDA:
			long idaTime1 = System.currentTimeMillis();
			// IDA rebuilds straight from the server list into memory, and the returned File is
			// just ".".
			IDA ida = new IDA();
			inCryptFile = ida.retrieve(servers);
			long idaTime2 = System.currentTimeMillis();
			cryptfile = new File(".");
			st.sendTimes("ida_time_reb", (idaTime2 - idaTime1));
			break;
		case RAID0:// RAID0 mode
			// RAID0 saves each piece as RETRIEVE_PATH+fileName+i, then Raid0.rebuild assembles
			// them, and the result is read back from disk.
			con = servers.length - 1;

			dtime1 = System.currentTimeMillis();
			for (int i = 0; i < con; i++) {
				downloadFile(servers[i], RETRIEVE_PATH + fileName + i);
			}
			dtime2 = System.currentTimeMillis();
			time = dtime2 - dtime1;
			st.sendTimes("download_time", time);

			Raid0 raid0 = new Raid0(con);
			System.out.println(keyfile);
			raidTime = System.currentTimeMillis();
			raid0.rebuild(oName, RETRIEVE_PATH, keyfile, tokens.getToken(), SERVER_IP);
			raidTime2 = System.currentTimeMillis();
			// insert time in times hash map, reconstruction time
			st.sendTimes("raid0_time_reb", (raidTime2 - raidTime));
			// The assembled name drops oName's last extension. For example, "report.pdf" gives
			// "report.tar.gz.zip". An oName with no dot makes substring(0, -1) throw.
			String assembledFileName = oName.substring(0, oName.lastIndexOf("."));
			cryptfile = new File(RETRIEVE_PATH + assembledFileName + ".tar.gz.zip");
			inCryptFile = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(cryptfile.toPath()));

			break;
		case SIDA:// SIDA mode
			// SIDA rebuilds to a file, which is then read fully into memory.
			SIDA sida = new SIDA();
			long idaTime1SIDA = System.currentTimeMillis();
			cryptfile = sida.retrieve(servers, oName);
			inCryptFile = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(cryptfile.toPath()));
			long idaTime2SIDA = System.currentTimeMillis();
			st.sendTimes("sida_time_reb", (idaTime2SIDA - idaTime1SIDA));

			break;
		}

		String routeDescipheredFile = "";

		// When the content is ciphered, the private key comes from servers[5] and is saved under
		// RETRIEVE_PATH with a fixed file name. It is deciphered with the keyring, alias and
		// password, and used to decrypt the in-memory content. The path without ".ciph" is the one
		// handed to decryptFile2 and then deleted.
		if (encrypt == true) {
			String fabekey = RETRIEVE_PATH + "jdoe.abe.priv.ciph";
			long t1 = System.currentTimeMillis();
			Communication_2.downloadFile(servers[5], fabekey);
			long t2_time = System.currentTimeMillis();
			st.sendTimes("GET_PRIV_ABE", (t2_time - t1));
			t1 = System.currentTimeMillis();
			Cifrador cifrador = new Cifrador();
			cifrador.getPrivateABE(fkeyring, alias, pass, fabekey);
			String dfabekey = fabekey.replace(".ciph", "");
			t2_time = System.currentTimeMillis();
			st.sendTimes("DECRYPT_PRIV_ABE", (t2_time - t1));
			long tDesc = System.currentTimeMillis();
			Cifrador cifra = new Cifrador();
			inCryptFile = cifra.decryptFile2(inCryptFile, dfabekey, IDA.FOLDER + File.separator, oName, st);
			st.sendTimes("DECRYPT_TOTAL_TIME", System.currentTimeMillis() - tDesc);
                        
			new File(dfabekey).delete();

		} else {
			// if isCiphered is false keep the cfileName and path
			routeDescipheredFile = cryptfile.getAbsolutePath();
		}

		long t1 = System.currentTimeMillis();
                // Collection pauses are timed into waste_time rather than into the stage timings.
                System.gc();
		waste_time += (System.currentTimeMillis() - t1);
		// uncompressing
		t1 = System.currentTimeMillis();
		Security_2 sec = new Security_2();
		// Security_2 untars the decrypted (or plain) stream in memory; the step is timed as
		// "UnTAR".
		inCryptFile = sec.getInputStreamFromStream(inCryptFile);

		long t2_time = System.currentTimeMillis();
		// an UNTAR
		st.sendTimes("UnTAR", (t2_time - t1));
		t1 = System.currentTimeMillis();

		// Clean memory
		System.gc();
		waste_time += (System.currentTimeMillis() - t1);
		t1 = System.currentTimeMillis();

		// write the file
		FilesUtil.saveStreamToFile(inCryptFile, oName, RETRIEVE_PATH);
		t2_time = System.currentTimeMillis();
		st.sendTimes("WRITE_FILE", (t2_time - t1));

		st.sendTimes("retrieve_total_time", t2_time - t1_time);
		st.sendTimes("WASTE_TIME", waste_time);

		// The returned File differs by mode: RETRIEVE_PATH+fileName for RAID5 and SINGLE, "." for
		// IDA, the assembled .tar.gz.zip for RAID0 and the SIDA result for SIDA. It is not the
		// restored file.
		return cryptfile;

	}

	/**
	 * Make a GET request to the server to publish a catalog
	 * 
	 * @param catalog
	 * 
	 * @param option
	 *
	 * @return string - message from server
	 */
	public String publish(String SERVER_IP, String catalog, Integer option) {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection httpcon;
		String response = null;

		try {
			// The catalog name is URL-encoded and the option is sent as typeresource through
			// Integer's string form.
			httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/publish.php?tokenuser=" + tokens.getToken()
					+ "&nameresource=" + encodeParam(catalog) + "&typeresource=" + option).openConnection()));
			System.out.println(httpcon.getURL());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			JSONObject jsObj = new JSONObject(sb.toString());
			Integer status = (Integer) jsObj.get("status");
			if (status == 200) {
				// On 200, the message must be a JSON string, or the cast throws
				// ClassCastException. Statuses other than 200 and 403 return null.
				response = (String) jsObj.get("message");
			} else if (status == 403) {
				response = "Permission denied. You are not allowed to publish";
			}
			br.close();

			return response;

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Make a GET request to the server to suscribe a catalog
	 * 
	 * @param catalog
	 *
	 * @return string - message from server
	 */
	public String subscribe(String SERVER_IP, String token, String catalog) {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection httpcon;
		String response = null;

		try {
			// The token comes from the argument, not from the tokens field, and the catalog key is
			// sent unencoded.
			httpcon = (HttpURLConnection) ((new URL(
					"http://" + SERVER_IP + "/subscribe.php?tokenuser=" + token + "&keyresource=" + catalog)
							.openConnection()));
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			JSONObject jsObj = new JSONObject(sb.toString());
			Integer status = (Integer) jsObj.get("status");
			if (status == 200) {
				response = (String) jsObj.get("message");
			} else if (status == 403) {
				// Statuses other than 200 and 403 leave the response null.
				response = "Permission denied. You are not allowed to subscribe";
			}
			br.close();

			return response;

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Make a GET request to the server to get all the resources avilable
	 * 
	 * @param type
	 * 
	 * @param option
	 * 
	 * @return json array - message from server
	 */
	public JSONArray getCatalogs(String SERVER_IP, Integer type, String option) {

		JSONObject json = null;
		JSONArray catalogs = null;
		HttpURLConnection httpcon;

		try {
			// type.toString() needs a non-null type. The option goes into the query unencoded.
			httpcon = (HttpURLConnection) ((new URL("http://" + 
                                SERVER_IP + "/viewresources.php?tokenuser=" + tokens.getToken()
							+ "&option=" + option + "&typeresource=" + type.toString()).openConnection()));
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();
			System.out.println(httpcon.getURL());

			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			// JSON errors are caught here and give a null result, separately from connection
			// errors.
			try {
				json = new JSONObject(sb.toString());
				Integer status = (Integer) json.get("status");

				if (status == 200) {
					catalogs = (JSONArray) json.get("message");
				} else if (status == 403) {

					catalogs = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// catalogs==null (Permission denied, not registered, something went wrong)
		return catalogs;
	}

	/**
	 * Make a GET request to the server to get information about a file
	 * 
	 * @param keyfile
	 * 
	 * @return json object - message from server
	 */
	public JSONObject getFileInformation(String SERVER_IP, String keyfile) {

		JSONObject json = null;
		JSONObject files = null;
		HttpURLConnection httpcon;
		try {

			// The key file is sent unencoded, with the instance token.
			httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/file.php?tokenuser="
					+ tokens.getToken() + "&keyfile=" + keyfile).openConnection()));
			System.out.println(httpcon.getURL());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			try {
				json = new JSONObject(sb.toString());
				System.out.println("json: " + json);
				Integer status = (Integer) json.get("status");

				// On 200, the message must be a JSON object, unlike getCatalogs and getFiles,
				// which expect an array.
				if (status == 200) {
					files = (JSONObject) json.get("message");
				} else if (status == 403) {

					files = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// files==null (Permission denied, not registered, something went wrong)
		return files;
	}
	
	/**
	 * Make a GET request to the server to get information about a file
	 * 
	 * @param keyfile
	 * 
	 * @return json object - message from server
	 */
	public JSONObject getFileInformation2(String SERVER_IP, String keyfile) {

		// Same request and parsing as getFileInformation, except that the raw body is also printed
		// before parsing.
		JSONObject json = null;
		JSONObject files = null;
		HttpURLConnection httpcon;
		try {

			httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/file.php?tokenuser="
					+ tokens.getToken() + "&keyfile=" + keyfile).openConnection()));
			System.out.println(httpcon.getURL());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			try {
				System.out.println(sb.toString());
				json = new JSONObject(sb.toString());
				System.out.println("json: " + json);
				Integer status = (Integer) json.get("status");

				if (status == 200) {
					files = (JSONObject) json.get("message");
				} else if (status == 403) {

					files = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// files==null (Permission denied, not registered, something went wrong)
		return files;
	}

	

	/**
	 * Make a GET request to the server to get all the files in a resource
	 * 
	 * @param catalog
	 * 
	 * @return json array - message from server
	 */
	public JSONArray getFiles(String SERVER_IP, String catalog) {

		JSONObject json = null;
		JSONArray files = null;
		HttpURLConnection httpcon;
		try {

			// Returns the message array of files for the catalog. It is null on 403, on another
			// status, or on a parse or connection error.
			httpcon = (HttpURLConnection) ((new URL("http://" + SERVER_IP + "/viewfiles.php?tokenuser="
					+ tokens.getToken() + "&keyresource=" + catalog).openConnection()));
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			try {
				json = new JSONObject(sb.toString());

				Integer status = (Integer) json.get("status");

				if (status == 200) {
					files = (JSONArray) json.get("message");
				} else if (status == 403) {

					files = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// files==null (Permission denied, not registered, something went wrong)
		return files;
	}

	/**
	 * Make a GET request to the server to register a new user
	 * 
	 * @param user
	 * 
	 * @param pass
	 * 
	 * @return string - message from server
	 */
	public static String register(String SERVER_IP, String user, String pass) {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection httpcon;
		String response = null;
		try {
			// The user name and password are URL-encoded, as in login.
			httpcon = (HttpURLConnection) ((new URL(
					"http://" + SERVER_IP + "/register.php?nameuser=" + encodeParam(user) + "&password="
							+ encodeParam(pass)).openConnection()));
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();

			JSONObject json = new JSONObject(sb.toString());
			Integer status = (Integer) json.get("status");

			// On success, the first message element supplies the token and API key that
			// Tokens.saveAPIToken stores. Nothing is stored for other statuses.
			if (status == 200) {
				JSONArray message = (JSONArray) json.get("message");
				JSONObject jsobj = (JSONObject) message.get(0);
				Tokens.saveAPIToken(jsobj.get("tokenuser").toString(), jsobj.get("apikey").toString());
				response = "OK";
			} else if (status == 401) {
				response = "That account is already taken";
			}

		} catch (MalformedURLException e1) {

			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;

	}
        
        /**
         * Writes exactly size bytes from the stream as the request body, then returns the response
         * text. The URL must already contain a query, because "&tokenuser=" is appended. A stream
         * shorter than size makes read() return -1, which write(int) sends as the byte 0xFF.
         */
        public static String uploadFileFromStream(ByteArrayInputStream is, String url, String userToken, long size) throws IOException, InterruptedException {

        if (!url.startsWith("http://")) {
            url = "http://" + url;
        }

        HttpURLConnection httpUrlConnection = (HttpURLConnection) (new URL(url + "&tokenuser=" + userToken)).openConnection();
        System.out.println("dir : " + httpUrlConnection.getURL());
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setRequestMethod("GET");
        OutputStream os = httpUrlConnection.getOutputStream();
        
        Thread.sleep(1000);
        try (BufferedInputStream fis = new BufferedInputStream(is)) {
            // Bytes are copied one at a time through the buffered stream, so the count is set by
            // size and not by the end of the stream.
            for (int i = 0; i < size; i++) {
                os.write(fis.read());
            }
        }

        os.flush();
        os.close();

        String s;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(httpUrlConnection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String s1 = null;
            while ((s1 = in.readLine()) != null) {
                response.append(s1 + "\n");
            }
            s = response.toString();
        }
        return s;
    }
        
        

	/**
	 * Make a GET request to the URL server to upload a file
	 * 
	 * @param file
	 * 
	 * @param url
	 *
	 * @param userToken
	 *
	 * @throws IOException
	 *
	 * @throws InterruptedException
	 * 
	 * @return string - message from server
	 */
	public static String uploadFile(File file, String url, String userToken) throws IOException, InterruptedException {
		// Same body-writing approach as uploadFileFromStream, but sized by file.length() and
		// retried up to five times on connect timeouts. It returns an empty string if every
		// attempt times out.
		if (!url.startsWith("http://")) {
			url = "http://" + url;
		}

		StringBuilder response = new StringBuilder();

		int r = 0;
		while (r<5) {
		try {
		HttpURLConnection httpUrlConnection = (HttpURLConnection) (new URL(url + "&tokenuser=" + userToken))
				.openConnection();
		System.out.println("dir : " + httpUrlConnection.getURL());
		httpUrlConnection.setDoOutput(true);

		httpUrlConnection.setRequestMethod("GET");
		httpUrlConnection.setConnectTimeout(5000);
		// The connect timeout surfaces when the output stream is opened. In that case the file has
		// not been read yet, so a retry starts the body again from the beginning.
		OutputStream os = httpUrlConnection.getOutputStream();
		try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file))) {

			long size = file.length();
			for (int i = 0; i < size; i++) {

				os.write(fis.read());
			}
		}

		os.flush();
		os.close();
		

		
			try (BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()))) {
				
				String s = null;
				while ((s = in.readLine()) != null) {
					response.append(s + "\n");
				}
			}
		
		// response is shared across attempts, but it is only filled once the body has been sent,
		// so it holds a single server reply.
		break;
		} catch (SocketTimeoutException e) {
			System.out.println("More than 5000 elapsed.");
			r = r+1;
			continue;
		}
		}
		return response.toString();
	}

	/**
	 * Posts the stream as a single-part multipart/form-data request under the field uploadedfile,
	 * with the given filename. The size parameter does not affect the body, which is the whole
	 * remaining input.
	 */
	public static String uploadStream(InputStream input, String url, String userToken, long size, String filename)
			throws IOException, InterruptedException {

		String boundary = "*****";

		if (!url.startsWith("http://")) {
			url = "http://" + url;
		}
		StringBuilder stringBuilder = new StringBuilder();

		int r = 0;
		while (r<5) {
			try {
			HttpURLConnection httpUrlConnection = (HttpURLConnection) (new URL(url + "&tokenuser=" + userToken))
					.openConnection();
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setDoOutput(true);
			System.out.println("dir : " + httpUrlConnection.getURL());
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setConnectTimeout(5000);
			httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// A connect timeout is raised here, before the input is read, so a retried attempt
			// still has the full input to send.
			DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
			request.writeBytes("--" + boundary + "\r\n");
			request.writeBytes(
					"Content-Disposition: form-data; name=uploadedfile;filename=\"" + filename + "\"\r\n");
			request.writeBytes("\r\n");
			// The whole remaining input is buffered into a byte array in memory before it is
			// written.
			request.write(IOUtils.toByteArray(input));
			request.writeBytes("\r\n");
			request.writeBytes("--" + boundary + "--\r\n");

			InputStream responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());
			BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
			
            
			String line = "";
			
			while ((line = responseStreamReader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			responseStreamReader.close();
			break;
			} catch (SocketTimeoutException e) {
				System.out.println("More than 5000 elapsed.");
				r = r+1;
				continue;
			}
		
		}
		System.out.println(stringBuilder);
		return stringBuilder.toString();
	}

	public static void deleteFileFromString(String file) {
		File deleted = new File(file);
		if (deleted.exists()) {
			deleted.delete();
		}
	}

	/**
	 * Saves the URL's content to a local path, replacing any existing file first.
	 */
	public static void downloadFile(String surl, String file) throws IOException {
		deleteFileFromString(file);
		if (!surl.contains("http://")) {
			surl = "http://" + surl;
		}
		URL url = new URL(surl.replace("\\", ""));
		System.out.println(surl);
		ReadableByteChannel rbc = Channels.newChannel(url.openStream());
		FileOutputStream fos = new FileOutputStream(file);
		// Copies until the stream ends; Long.MAX_VALUE only bounds the count.
		fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		fos.close();
		rbc.close();
	}
        
        /**
         * Downloads the whole response into memory and returns a readable view of it.
         */
        public static ByteArrayInputStream downloadFile2(String surl, long size) throws IOException {
		if (!surl.contains("http://")) {
			surl = "http://" + surl;
		}
		URL url = new URL(surl.replace("\\", ""));
		System.out.println(surl);
		// size only sets the initial capacity, with 20% headroom. For example, 1000 gives 1200.
		// copyLarge then reads until the stream ends, whatever the real length.
		ByteArrayInOutputStream bout = new ByteArrayInOutputStream((int)(size*1.2));
		InputStream in = url.openStream();
		
		org.apache.commons.io.IOUtils.copyLarge(in, bout);
		in.close();
	
		return bout.getInputStream();
	}

	/**
	 * Returns the token held by the Tokens built in the constructor.
	 */
	public String getToken() {
		return tokens.getToken();
	}

}
