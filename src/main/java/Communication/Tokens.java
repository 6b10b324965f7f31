package Communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's token and API key. register keeps the pair the server gave in tokens.properties (working
 * folder); register does not pass the user name, so the file holds the last pair registered.
 */
public class Tokens {

	private static final String FILE = "tokens.properties";

	private String token;
	private String apiToken;

	public Tokens() {
	}

	/** The pair kept by the last register (none if there is no tokens.properties). */
	public Tokens(String user) {
		Properties p = new Properties();
		File f = new File(FILE);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.token = p.getProperty("tokenuser");
		this.apiToken = p.getProperty("apikey");
	}

	public Tokens(String tokenuser, String apikey) {
		this.token = tokenuser;
		this.apiToken = apikey;
	}

	public String getToken() {
		return token;
	}

	public String getAPIToken() {
		return apiToken;
	}

	public static void saveAPIToken(String tokenuser, String apikey) throws IOException {
		Properties p = new Properties();
		p.setProperty("tokenuser", tokenuser);
		p.setProperty("apikey", apikey);
		try (OutputStream out = new FileOutputStream(FILE)) {
			p.store(out, "pair from register.php");
		}
	}
}
