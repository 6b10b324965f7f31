package logic;

import bean.Catalog;
import bean.User;

import com.database.DataBase;
import com.database.FileDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The robots' calls to the metadata server whose address is the "metadata" of the "local" entry
 * of database.properties. accessToken is the user's tokenuser from login.
 */
public class APIServices {

    /**
     * Logs in (login.php). Returns null when the server refuses or can't be reached.
     */
    public User getUser(String username, String password) {
        JSONObject json = get("login.php", "nameuser", username, "password", password);
        if (json == null) {
            return null;
        }
        User user = new User();
        user.tokenuser = json.getString("tokenuser");
        user.apikey = json.getString("apikey");
        return user;
    }

    public Catalog getCatalogInfo(String accessToken, String token) {
        JSONObject json = get("catalog.php", "tokenuser", accessToken, "keyresource", token);
        return json == null ? null : toCatalog(json.getJSONObject("message"));
    }

    /**
     * The catalogs whose father is the given one; empty when the server refuses.
     */
    public List<Catalog> getSubCatalogs(Catalog father, String accessToken) {
        List<Catalog> catalogs = new ArrayList<>();
        JSONObject json = get("subcatalogs.php", "tokenuser", accessToken, "keyresource", father.getToken());
        if (json != null) {
            JSONArray message = json.getJSONArray("message");
            for (int i = 0; i < message.length(); i++) {
                catalogs.add(toCatalog(message.getJSONObject(i)));
            }
        }
        return catalogs;
    }

    /**
     * Creates the catalog (createcatalog.php); on success it takes the token the server gives it.
     */
    public boolean createCatalog(String accessToken, Catalog catalog) {
        JSONObject json = get("createcatalog.php", "tokenuser", accessToken, "name", catalog.getName(),
                "father", catalog.getFather(), "dispersemode", catalog.getDispersemode(),
                "encryption", String.valueOf(catalog.isEncryption()), "group", catalog.getGroup());
        if (json == null) {
            return false;
        }
        catalog.setToken(json.getString("message"));
        return true;
    }

    /**
     * The inserted files of the catalog (viewfiles.php): id = keyfile, the MD5 sent at push, and
     * path = the catalog's local path + name, absolute, as Service compares it with local files.
     * Empty when the server refuses.
     */
    public List<bean.Files> getFiles(Catalog catalog, String accessToken) {
        List<bean.Files> files = new ArrayList<>();
        JSONObject json = get("viewfiles.php", "tokenuser", accessToken, "keyresource", catalog.getToken());
        if (json != null) {
            JSONArray message = json.getJSONArray("message");
            for (int i = 0; i < message.length(); i++) {
                JSONObject o = message.getJSONObject(i);
                String name = o.getString("namefile");
                bean.Files f = new bean.Files(new File(catalog.getPath(), name).getAbsolutePath(), name,
                        Long.parseLong(o.get("sizefile").toString()), o.optString("hashfile"));
                f.setId(o.getString("keyfile"));
                files.add(f);
            }
        }
        return files;
    }

    private static Catalog toCatalog(JSONObject o) {
        Catalog c = new Catalog();
        c.setToken(o.getString("token"));
        c.setName(o.optString("name", null));
        c.setFather(o.optString("father", null));
        c.setDispersemode(o.optString("dispersemode", null));
        c.setEncryption(o.optBoolean("encryption"));
        c.setGroup(o.optString("group", null));
        return c;
    }

    /**
     * GET http://<metadata>/<page>?<name>=<value>&... (values URL-encoded, null sent as empty).
     * Returns the answer when its status is 200, else null (and a message).
     */
    private JSONObject get(String page, String... params) {
        FileDB local = new DataBase().getFileList().get("local");
        if (local == null) {
            System.out.println("No \"local\" entry in " + DataBase.FILE);
            return null;
        }
        try {
            StringBuilder query = new StringBuilder("http://" + local.metadata + "/" + page);
            for (int i = 0; i < params.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(params[i]).append("=")
                        .append(params[i + 1] == null ? "" : URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection httpcon = (HttpURLConnection) new URL(query.toString()).openConnection();
            httpcon.setRequestProperty("Accept", "application/json");
            httpcon.setRequestMethod("GET");
            httpcon.connect();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            JSONObject json = new JSONObject(sb.toString());
            int status = json.getInt("status");
            if (status == 200) {
                return json;
            }
            System.out.println(page + ": status " + status);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
