/*
 * Plain mutable holder for one catalog's fields. APIServices.toCatalog fills every field except
 * path from the server's JSON. createCatalog reads the fields to build its query and then stores
 * the token the server returns through setToken.
 */
package bean;

/**
 * A catalog of the metadata server (catalog.php, subcatalogs.php) and, for the robots, the local
 * folder it is synchronised with (path).
 */
public class Catalog {

    private String token;
    private String name;
    private String father;
    private String dispersemode;
    private boolean encryption;
    private String group;
    /**
     * Local folder tied to the catalog. toCatalog never sets it, so a catalog fetched from the
     * server has a null path until setPath is called. Until then, getFiles builds file paths
     * relative to the working folder.
     */
    private String path;

    public Catalog() {
    }

    /**
     * Leaves name, father, dispersemode and group null and encryption false.
     */
    public Catalog(String token, String path) {
        this.token = token;
        this.path = path;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFather() {
        return father;
    }

    public void setFather(String father) {
        this.father = father;
    }

    public String getDispersemode() {
        return dispersemode;
    }

    public void setDispersemode(String dispersemode) {
        this.dispersemode = dispersemode;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Leaves out dispersemode and group.
        return "Catalog{token=" + token + ", name=" + name + ", father=" + father + ", path=" + path
                + ", encryption=" + encryption + "}";
    }
}
