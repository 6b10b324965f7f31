package bean;

/**
 * A user logged in to the metadata server (login.php): its token and API key.
 */
public class User {

    public String tokenuser;
    public String apikey;
}
