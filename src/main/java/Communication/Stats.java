package Communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Times (ms) of the steps of an upload or a download, in the order they were taken, reported to the
 * metadata server's stats.php.
 */
public class Stats {

	private final Map<String, Long> times = new LinkedHashMap<String, Long>();

	public void sendTimes(String name, long ms) {
		times.put(name, ms);
	}

	/**
	 * Sends the times kept so far as a JSON object {name: ms, ...} in the order they came.
	 *
	 * @return the server's answer, or null if it could not be reached
	 */
	public String commit(String serverIp, String token, String text, long size, int chunks, String keyfile,
			String organization) {
		StringBuilder json = new StringBuilder("{");
		for (Map.Entry<String, Long> e : times.entrySet()) {
			json.append(json.length() > 1 ? "," : "").append(JSONObject.quote(e.getKey())).append(":").append(e.getValue());
		}
		json.append("}");
		StringBuilder sb = new StringBuilder();
		try {
			HttpURLConnection httpcon = (HttpURLConnection) new URL("http://" + serverIp + "/stats.php?tokenuser="
					+ enc(token) + "&text=" + enc(text) + "&size=" + size + "&chunks=" + chunks + "&keyfile="
					+ enc(keyfile) + "&organization=" + enc(organization) + "&times=" + enc(json.toString()))
							.openConnection();
			httpcon.setRequestMethod("GET");
			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(httpcon.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return sb.toString();
	}

	private static String enc(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
