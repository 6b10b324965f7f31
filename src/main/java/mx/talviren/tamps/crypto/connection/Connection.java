package mx.talviren.tamps.crypto.connection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import mx.talviren.tamps.crypto.Utils;
import mx.talviren.tamps.crypto.certs.PersonalKeyManager;
import mx.talviren.tamps.crypto.certs.PersonalTrustManage;
import mx.talviren.tamps.utils.BDItemsBean;
import mx.talviren.tamps.utils.ByteArrayInOutputStream;
import mx.talviren.tamps.utils.FileBean;
import mx.talviren.tamps.utils.ItemElement;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Connection 
{
    private final String ip;
    private final int port;
    /**
     * Set up once in the constructor with the TLS context and the pooling connection manager;
     * every request method calls build() on it, so all clients made by one Connection share that
     * same connection manager.
     */
    private final HttpClientBuilder clientBuilder;
    public static final int BUFFER = 1024;
    /** The classes of the server's object answers (file lists, catalogs); any other class is refused. */
    private static final ObjectInputFilter ANSWER_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.util.ArrayList;java.util.HashMap;java.util.Map$Entry;java.lang.*;mx.talviren.tamps.utils.*;!*");

    /**
     * Each constant carries the path segment that the request methods append after "/Server/" or
     * "/ServerPKI/"; the constant name and the path segment differ, so search by the string when
     * matching server routes.
     */
    public enum Command
    {
        UPLOAD("uploadFile"),
        DOWNLOAD("getFile"),
        CHECKSIGN("checkIntegrity"),
        SIGNREQUEST("signRequest"),
        CHECKCERT("checkCert"),
        GETPUBLICCERT("getPublicCert"),
        CONSULTCERTS("consultCerts"),
        UPLOADABE("uploadabe"),
        DOWNLOADABE("downloadabe"), 
        /**
         * Used by getSearch and getBDCatalogs, which send no OP part, unlike the getBDInfo2 calls
         * below.
         */
        GETBDINFO("getBDInfo"),
        /**
         * Shared by deleteDocument, searchFiles, getFiles and getSerialsFromPolicy; the server
         * tells them apart only by the OP part, which is "3", "4", "2" and "1" respectively.
         */
        GETBDINFO2("getBDInfo2");
        
        private final String string;
        
        private Command(String str)
        {
            this.string = str;
        }
        
        /**
         * Private to the enum, yet reachable from the enclosing Connection because a nested type's
         * private members are visible throughout the top-level class.
         */
        private String getString()
        {
            return this.string;
        }
        
        /**
         * Maps only the three short words "upload", "download" and "check"; any other text,
         * including the constant names themselves such as "UPLOAD", yields null, and a null
         * argument throws NullPointerException because a switch on a String dereferences it.
         */
        public static Command getCommand(String string)
        {
            switch (string) 
            {
                case "upload":
                    return Command.UPLOAD;
                case "download":
                    return Command.DOWNLOAD;
                case "check":
                    return Command.CHECKSIGN;
                default:
                    return null;
            }

            
        }
    };
    /**
     * Constructor 
     * @param ip
     * @param port
     * @param jks
     * @param pass
     * @throws Exception 
     */
    public Connection(String ip, int port, byte[] jks, char[] pass) throws Exception
    {
        this.ip = ip;
        this.port = port;
        // The library's default verifier compares the server certificate's names with the host in
        // the URL, so ip must match a name in that certificate.
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        
        // When pass is null no key manager is created, so no client certificate is offered from
        // the keystore during the handshake.
        PersonalKeyManager pkm = (pass == null) ? null : new PersonalKeyManager(jks, pass);
        // The trust manager is built from the same jks bytes and password as the key manager, so
        // one keystore supplies both the client identity and the trusted certificates.
        PersonalTrustManage ptm = new PersonalTrustManage(jks, pass);
        TrustManager[] trustManagers = new TrustManager[]{ptm};
        KeyManager[] keyManagers = new KeyManager[] {pkm};

        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // The context must be initialized before it is handed to the socket factory below; using
        // an uninitialized SSLContext throws IllegalStateException.
        sslcontext.init(keyManagers, trustManagers, new SecureRandom());
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslcontext, hostnameVerifier);
        // Only the "https" scheme is registered, so this connection manager can open connections
        // for the https URLs built in this class.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = 
              RegistryBuilder.<ConnectionSocketFactory>create()
              .register("https", sslSocketFactory)
              .build();

        // A pooling manager keeps connections open between requests; a connection goes back to the
        // pool only after its response body is fully read or consumed, which is why the error
        // branches below call EntityUtils.consume.
        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        
        clientBuilder = HttpClientBuilder.create();
        clientBuilder.setSslcontext(sslcontext);        
        clientBuilder.setConnectionManager(connMgr);
    }
    
    
     /**
     * Eliminar StoredDocument
     * @param file
     * @param restore
     * @return
     * @throws IOException 
     */
    public String deleteDocument(FileBean file, boolean restore) throws IOException
    {
        //Construyendo el request
        String service = "https://" + ip + ":" + port + "/Server/" + Command.GETBDINFO2.getString();

        // A new client is built per call, but it reuses the pooled connections of the shared
        // manager.
        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // IDO carries the owner id and IDD the document id, both as decimal text, e.g. owner 7 and
        // document 42 become parts "7" and "42".
        builder.addPart("IDO", new StringBody(Integer.toString(file.getIdOwner()), ContentType.MULTIPART_FORM_DATA));
        builder.addPart("IDD", new StringBody(Integer.toString(file.getIdd()), ContentType.MULTIPART_FORM_DATA));
        // OP "3" selects the delete operation at getBDInfo2.
        builder.addPart("OP", new StringBody("3", ContentType.MULTIPART_FORM_DATA));
        post.setEntity(builder.build());
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        
        // A 200 returns the body as text, a 401 returns "unauthorized", any other status returns
        // "error"; the two non-200 branches consume the body first so the connection can return to
        // the pool.
        if (response.getStatusLine().getStatusCode() == 200)
        {
            return Utils.inputStreamToString(response.getEntity().getContent());
        }else if (response.getStatusLine().getStatusCode() == 401){
            EntityUtils.consume(response.getEntity());
            return "unauthorized";
        }else {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }

    /**
     * Busca archivos
     * @param text
     * @param field
     * @param typeSearch
     * @return
     * @throws IOException 
     */

    public ArrayList<FileBean> searchFiles(String text, String field, String typeSearch) throws IOException, ClassNotFoundException
    {
        ArrayList<FileBean> res = null;
        //Construyendo el request
        String service = "https://" + ip + ":" + port + "/Server/" + Command.GETBDINFO2.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        
        // CAD holds the search text, TYPE the search kind and FIELD the field to search; OP "4"
        // selects search at getBDInfo2.
        StringBody stringCad = new StringBody(text, ContentType.MULTIPART_FORM_DATA);
        StringBody stringType = new StringBody(typeSearch, ContentType.MULTIPART_FORM_DATA);
        StringBody stringField = new StringBody(field, ContentType.MULTIPART_FORM_DATA);
        StringBody stringOPC = new StringBody("4", ContentType.MULTIPART_FORM_DATA);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("CAD", stringCad);
        builder.addPart("TYPE", stringType);
        builder.addPart("FIELD", stringField);
        builder.addPart("OP", stringOPC);
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        entity = response.getEntity();
        
        // A reply with no entity or a status other than 200 returns null; EntityUtils.consume does
        // nothing for a null entity, so the first case does not throw here.
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        // The body must be a Java serialization stream; the ObjectInputStream constructor reads
        // the stream header at once, so an empty or textual body throws an IOException before any
        // object is read.
        ObjectInputStream ois = new ObjectInputStream(entity.getContent());
        // The filter has to be installed before the first readObject call, since setting it after
        // reading throws IllegalStateException; any class outside ANSWER_CLASSES makes readObject
        // throw InvalidClassException.
        ois.setObjectInputFilter(ANSWER_CLASSES);
        // The cast checks only that the object is an ArrayList; element types are not checked
        // here, so an element of another class surfaces as a ClassCastException where the caller
        // uses it.
        res = (ArrayList<FileBean>) ois.readObject();
        // Closing the object stream also closes the entity's content stream.
        ois.close();
        
        return res;
    }

     /**
     * Get Files por idu
     * @param idu
     * @throws IOException 
     */
    public HashMap<String, Object> getFiles(Integer idu) throws IOException, ClassNotFoundException
    {
        HashMap<String, Object> res = null;
        //Construyendo el request
        String service = "https://" + ip + ":" + port + "/Server/" + Command.GETBDINFO2.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        // A null idu is sent as the literal text "null", so the IDO part is present in every
        // request.
        String idus = (idu == null) ? "null" : Integer.toString(idu);
        
        HttpPost post = new HttpPost(service);
        
        StringBody stringIdo = new StringBody(idus, ContentType.MULTIPART_FORM_DATA);
        // OP "2" selects the file listing at getBDInfo2; the reply is read as a serialized HashMap
        // under the same class filter.
        StringBody stringOPC = new StringBody("2", ContentType.MULTIPART_FORM_DATA);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("IDO", stringIdo);
        builder.addPart("OP", stringOPC);
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        entity = response.getEntity();
        
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        ObjectInputStream ois = new ObjectInputStream(entity.getContent());
        ois.setObjectInputFilter(ANSWER_CLASSES);
        // Unchecked cast: only the map type is checked, not the value types stored under each key.
        res = (HashMap<String, Object>) ois.readObject();
        ois.close();
        
        return res;
    }
    
    /**
     * Get serials by policy
     * @param policy
     * @return
     * @throws IOException 
     */
    public HashMap<String, String> getSerialsFromPolicy(String policy) throws IOException
    {
        // Created up front so that a 200 reply with no usable tokens still returns an empty map
        // rather than null.
        HashMap<String, String> res = new HashMap<>();
        String service = "https://" + ip + ":" + port + "/Server/" + Command.GETBDINFO2.getString();

        CloseableHttpClient client = clientBuilder.build();
           
        HttpPost post = new HttpPost(service);
    
        StringBody stringCad = new StringBody(policy, ContentType.MULTIPART_FORM_DATA);
        // OP "1" selects the serials-by-policy query at getBDInfo2.
        StringBody stringOPC = new StringBody("1", ContentType.MULTIPART_FORM_DATA);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("CAD", stringCad);
        builder.addPart("OP", stringOPC);
        post.setEntity(builder.build());
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        
        if (response.getStatusLine().getStatusCode() == 200)
        {
            // The body is split on single spaces into tokens of the form key:value; for example
            // "12:ab 34:cd" becomes {12=ab, 34=cd}.
            String r[] = Utils.inputStreamToString(response.getEntity().getContent()).split(" ");
            for (String t : r)
            {
                // A token without a colon is skipped; a token with more than one colon keeps only
                // the first two pieces, so "a:b:c" stores a=b; a repeated key keeps the last value
                // seen.
                String k[] = t.split(":");
                if (k.length > 1)
                    res.put(k[0], k[1]);
            }
        }
        else
        {
            EntityUtils.consume(response.getEntity());
            // A non-200 status returns null, which callers can tell apart from the empty map of a
            // 200 reply with nothing to parse.
            return null;
        }
        
        return res;
    }
    
    
     /**
     * Get search
     */
    public BDItemsBean getSearch(String name, ItemElement unit, ItemElement organization, ItemElement locality, ItemElement state, ItemElement country) throws IOException, ClassNotFoundException
    {
        BDItemsBean cat = null;
        // Sent to getBDInfo with the certificate subject fields; no OP part is added.
        String service = "https://" + ip + ":" + port + "/Server/" + Command.GETBDINFO.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        // The name is sent as given, while the other five values come from ItemElement.getText();
        // a null ItemElement throws NullPointerException before any request is made.
        StringBody CN = new StringBody(name, ContentType.MULTIPART_FORM_DATA);
        StringBody OU = new StringBody(unit.getText(), ContentType.MULTIPART_FORM_DATA);
        StringBody O = new StringBody(organization.getText(), ContentType.MULTIPART_FORM_DATA);
        StringBody L = new StringBody(locality.getText(), ContentType.MULTIPART_FORM_DATA);
        StringBody ST = new StringBody(state.getText(), ContentType.MULTIPART_FORM_DATA);
        StringBody C = new StringBody(country.getText(), ContentType.MULTIPART_FORM_DATA);
        
        // The part names are the X.500 attribute abbreviations: common name, organizational unit,
        // organization, locality, state and country.
        builder.addPart("CN", CN);
        builder.addPart("OU", OU);
        builder.addPart("O", O);
        builder.addPart("L", L);
        builder.addPart("ST", ST);
        builder.addPart("C", C);
        
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        HttpResponse response = client.execute(post);
        entity = response.getEntity();
        
        // Same reply handling as searchFiles: null on a missing entity or non-200 status,
        // otherwise one filtered object read.
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        ObjectInputStream ois = new ObjectInputStream(entity.getContent());
        ois.setObjectInputFilter(ANSWER_CLASSES);
        // The reply must deserialize to a BDItemsBean or the cast throws ClassCastException.
        cat = (BDItemsBean) ois.readObject();
        ois.close();
        
        return cat;
    }
    
    
    
    /**
     * Get BD Catalog
     */
    public BDItemsBean getBDCatalogs() throws IOException, ClassNotFoundException
    {
        BDItemsBean cat = null;
        String service = "https://" + ip + ":" + port + "/Server/" + Command.GETBDINFO.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // An empty multipart body is still posted; having no CN or other parts is the only
        // difference from the request getSearch sends to the same path.
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        HttpResponse response = client.execute(post);
        entity = response.getEntity();
        
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        
        // Same filtered deserialization as getSearch; the filter is set before readObject as that
        // order requires.
        ObjectInputStream ois = new ObjectInputStream(entity.getContent());
        ois.setObjectInputFilter(ANSWER_CLASSES);
        cat = (BDItemsBean) ois.readObject();
        ois.close();
        
        return cat;
    }
    
    
    //ABE
    
    /**
     * Descarga la clave ABE de un usuario
    * @param ownerSerial
    * @param userSerial
    * @return  Regresa el nombre del archivo y su contenido; vacío si la respuesta no es válida
    * @throws java.io.UnsupportedEncodingException
    */
    public HashMap<String, Object> downloadABEKey(int ownerSerial, int userSerial) throws UnsupportedEncodingException, IOException
    {
        // Capacity 2 fits the two keys "name" and "data" filled on success; on any failure the map
        // is returned empty rather than null.
        HashMap<String, Object> res = new HashMap<>(2);
        
        String service = "https://" + ip + ":" + port + "/Server/" + Command.DOWNLOADABE.getString();

        CloseableHttpClient client = clientBuilder.build();
        HttpPost post = new HttpPost(service);
        // Both serials travel as decimal text, e.g. 15 becomes "15".
        StringBody ownerSerialsb = new StringBody(Integer.toString(ownerSerial), ContentType.MULTIPART_FORM_DATA);
        StringBody userSerialsb = new StringBody(Integer.toString(userSerial), ContentType.MULTIPART_FORM_DATA);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("ownerSerial", ownerSerialsb);
        builder.addPart("userSerial", userSerialsb);
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        HttpResponse response = client.execute(post);
        
        entity = response.getEntity();
        
        // Only a 200 reply with an entity fills the map; every other outcome leaves it empty.
        if (entity != null && response.getStatusLine().getStatusCode() == 200)
        {
            // Takes the first element of the Content-Disposition header, e.g. attachment;
            // filename="k.abe" yields an element whose filename parameter is k.abe; a reply
            // without that header or without a filename parameter throws NullPointerException.
            final HeaderElement helem = response.getFirstHeader("Content-Disposition").getElements()[0];
            
            String name = helem.getParameterByName("filename").getValue();
                   
            // getContentLength returns -1 when the length is unknown; Math.max clamps that to 0 so
            // the buffer starts empty and grows as bytes arrive.
            long len = entity.getContentLength();
            InputStream inputStream = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) Math.max(len, 0));

            byte[] buff = new byte[4096];

            int cant;
            // read returns -1 only at end of stream; each pass copies just the cant bytes actually
            // read, which may be fewer than the buffer size.
            while ((cant = inputStream.read(buff)) != -1) 
            {
                baos.write(buff, 0, cant);
            }
            res.put("name", name);
            res.put("data", baos.toByteArray());
        }
        // Runs on both paths: after a full read it only closes the stream, and on a failed reply
        // it drains the body so the pooled connection is released.
        EntityUtils.consume(entity);

        return res;
    }

    /**
     * Saves the user ABEKey for future operations of ciphering and downciphering
     * @param file
     * @param ownerSerial
     * @param userSerial
     * @return Reultado de la operación
     * @throws IOException 
     */
    public String uploadABE(File file, int ownerSerial, int userSerial) throws IOException
    {
        String service = "https://" + ip + ":" + port + "/Server/" + Command.UPLOADABE.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        // The file is opened here, so a missing file throws FileNotFoundException before any
        // request; the part's file name is always "abekey", whatever the local file is called.
        InputStreamBody fileBody = new InputStreamBody(new FileInputStream(file), "abekey");
        StringBody ownerSerialsb = new StringBody(Integer.toString(ownerSerial), ContentType.MULTIPART_FORM_DATA);
        StringBody userSerialsb = new StringBody(Integer.toString(userSerial), ContentType.MULTIPART_FORM_DATA);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        builder.addPart("ownerSerial", ownerSerialsb);
        builder.addPart("userSerial", userSerialsb);
        post.setEntity(builder.build());
        
        HttpResponse response = client.execute(post);
        
        // A 200 returns the body as text; any other status drains the body and returns "error".
        if (response.getStatusLine().getStatusCode() == 200)
        {
            return Utils.inputStreamToString(response.getEntity().getContent());
        }
        else
        {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }
    
    
    //PKI
    
    /**
     * getUserList
     * @param nombre
     * @param unidad
     * @param dependencia
     * @param ciudad
     * @param estado
     * @param pais
     * @return
     * @throws IOException 
     */
    public String getUserList(String nombre, String unidad, String dependencia, String ciudad, String estado, String pais) throws IOException
    {
        // Posts to the PKI side at consultCerts with six URL-encoded fields instead of a multipart
        // body.
        String service = "https://" + ip + ":" + port + "/ServerPKI/" + Command.CONSULTCERTS.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("nombre", nombre));
        nameValues.add(new BasicNameValuePair("unidad", unidad));
        nameValues.add(new BasicNameValuePair("dependencia", dependencia));
        nameValues.add(new BasicNameValuePair("ciudad", ciudad));
        nameValues.add(new BasicNameValuePair("estado", estado));
        nameValues.add(new BasicNameValuePair("pais", pais));
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        
        HttpResponse response = client.execute(post);
        
        // Both a non-200 status and a 200 reply with an empty body give back an empty string.
        if (response.getStatusLine().getStatusCode() == 200)
        {
            return Utils.inputStreamToString(response.getEntity().getContent());
        }
        else
        {
            EntityUtils.consume(response.getEntity());
            return "";
        }
    }   
    
    /**
     * Obtener el certificado de un usuario
     * @param serialCert 
     * @return
     * @throws IOException 
     */
    public byte[] getPublicCert(String serialCert) throws IOException
    {
        String service = "https://" + ip + ":" + port + "/ServerPKI/" + Command.GETPUBLICCERT.getString();

        CloseableHttpClient client = clientBuilder.build();
        HttpPost post = new HttpPost(service);
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        // The serial is sent as the single form field "serial".
        nameValues.add(new BasicNameValuePair("serial", serialCert));
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();
        
        // Null is returned when the reply has no entity or the status is not 200.
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        
        // The body is read whole into memory and returned as raw bytes; no decoding or parsing of
        // the certificate is done here.
        long len = entity.getContentLength();
        InputStream inputStream = entity.getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) Math.max(len, 0));

        byte[] buff = new byte[4096];
        
        int cant;
        while ((cant = inputStream.read(buff)) != -1) 
        {
            baos.write(buff, 0, cant);
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Chequea un certificado considerandolo como válido o no.
     * @param cert
     * @return
     * @throws IOException 
     */
    public String checkCert(File cert) throws IOException
    {
        // Construyendo un request (los parametros van en el payload no en el query string  )
        String service = "https://" + ip + ":" + port + "/ServerPKI/" + Command.CHECKCERT.getString();

        CloseableHttpClient client = clientBuilder.build();

        HttpPost post = new HttpPost(service);
        // FileBody reads the file when the request body is written, so the file must still exist
        // and be readable when execute runs.
        FileBody fileBody = new FileBody(cert);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        post.setEntity(builder.build());
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        // A 200 returns the server's verdict text; any other status drains the body and returns
        // "error".
        if (response.getStatusLine().getStatusCode() == 200)
            return Utils.inputStreamToString(response.getEntity().getContent());
        else
        {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }
    
    /**
     * validar un certificado
     * @param cert
     * @param name
     * @return
     * @throws IOException 
     */
    public String checkCertFromStream(InputStream cert, String name) throws IOException
    {
        String service = "https://" + ip + ":" + port + "/ServerPKI/" + Command.CHECKCERT.getString();

        CloseableHttpClient client = clientBuilder.build();

        HttpPost post = new HttpPost(service);
        // The caller's stream is read while the request is written and is not closed by this
        // method; name becomes the part's file name.
        InputStreamBody isBody = new InputStreamBody(cert, name);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", isBody);
        
        post.setEntity(builder.build());
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() == 200)
            return Utils.inputStreamToString(response.getEntity().getContent());
        else
        {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }

    /**
     * Regresa el resumen de la petición de la firma de un archivo.
     * @param file
     * @param hash
     * @param mode
     * @param serial
     * @return
     * @throws IOException 
     */
    public String checkSign(File file, byte[] hash, String mode, int serial) throws IOException
    {
        String service = "https://" + ip + ":" + port + "/Server/" + Command.CHECKSIGN.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        AbstractContentBody content;
        
        // In "hash" mode only the supplied hash bytes are sent, under the file's name, so the file
        // itself is never read and need not exist; any other mode uploads the whole file; a null
        // mode throws NullPointerException.
        if (mode.equals("hash"))
            content = new ByteArrayBody(hash, file.getName());
        else
            content = new FileBody(file);
        
        
        HttpPost post = new HttpPost(service);
        StringBody stringMode = new StringBody(mode, ContentType.MULTIPART_FORM_DATA);
        // The file name is also sent as its own text part, so the server has it in both modes.
        StringBody stringFileName = new StringBody(file.getName(), ContentType.MULTIPART_FORM_DATA);
        // The serial travels as decimal text, e.g. 9 becomes "9".
        StringBody stringSerial = new StringBody(Integer.toString(serial), ContentType.MULTIPART_FORM_DATA);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file",  content);
        builder.addPart("filename", stringFileName);
        builder.addPart("mode", stringMode);
        builder.addPart("serial", stringSerial);
        post.setEntity(builder.build());
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        
        // A 200 returns the body as text; any other status drains it and returns "error".
        if (response.getStatusLine().getStatusCode() == 200)
        {
            return Utils.inputStreamToString(response.getEntity().getContent());
        }
        else
        {
            EntityUtils.consume(response.getEntity());
            return "error";
        }
    }

    
    //Client&Worker
    
    /**
     * Inicia el proceso de descarga de un archivo.
     * @param idd
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException 
     */
    public HashMap<String, Object> downloadFile(String idd) throws UnsupportedEncodingException, IOException
    {
        HashMap<String, Object> res = new HashMap<>(2);
        String service = "https://" + ip + ":" + port + "/Server/" + Command.DOWNLOAD.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        // The document id is sent as the URL-encoded field "idd".
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("idd", idd));
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();
        
        // Only a 200 reply with an entity fills "name" and "data"; otherwise the returned map is
        // empty.
        if (entity != null && response.getStatusLine().getStatusCode() == 200)
        {
            // The file name comes from the filename parameter of the first Content-Disposition
            // element, as in downloadABEKey.
            final HeaderElement helem = response.getFirstHeader("Content-Disposition").getElements()[0];
            
            String name = helem.getParameterByName("filename").getValue();
            
            // A length of -1 (unknown) is clamped to 0 as the starting buffer size.
            long len = entity.getContentLength();
            InputStream inputStream = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) Math.max(len, 0));

            // An 8192-byte chunk is used here, twice the size used by the other readers in this
            // class; the result does not depend on it.
            byte[] buff = new byte[8192];

            int cant;
            while ((cant = inputStream.read(buff)) != -1) 
            {
                baos.write(buff, 0, cant);
            }
            
            res.put("name", name);
            res.put("data", baos.toByteArray());
        }
        // Drains the body on failure and closes the already-read stream on success, returning the
        // connection to the pool.
        EntityUtils.consume(entity);

        return res;
    }
        
    /**
     * Inicia el proceso de descarga de un archivo. en un ByteArrayInOutputStream.
     * @param idd archivo
     * @return archivo
     * @throws UnsupportedEncodingException
     * @throws IOException 
     */
    public HashMap<String, Object> downloadFile2(String idd) throws UnsupportedEncodingException, IOException
    {
        HashMap<String, Object> res = new HashMap<>(2);
        String service = "https://" + ip + ":" + port + "/Server/" + Command.DOWNLOAD.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        ArrayList<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("idd", idd));
        post.setEntity(new UrlEncodedFormEntity(nameValues));
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();
        
        if (entity != null && response.getStatusLine().getStatusCode() == 200)
        {
            final HeaderElement helem = response.getFirstHeader("Content-Disposition").getElements()[0];
            
            String name = helem.getParameterByName("filename").getValue();
            
            long len = entity.getContentLength();
            InputStream inputStream = entity.getContent();
            
            // Sized directly from the declared Content-Length cast to int, without the Math.max
            // clamp the other readers apply.
            ByteArrayInOutputStream baos = new ByteArrayInOutputStream((int) len);

            byte[] buff = new byte[8192];
            
            int cant;
            // Logs the start of the copy to standard output with the document id.
            System.out.println("Start Saving Document: " + idd);
            
            while ((cant = inputStream.read(buff)) != -1) 
            {
                baos.write(buff, 0, cant);
            }
            
            res.put("name", name);
            // The stream object itself is stored under "data", not a byte array, so callers of
            // this method receive a ByteArrayInOutputStream.
            res.put("data", baos);
        }
        EntityUtils.consume(entity);

        return res;
    }

    /**
     * Inicio del proceso de firma en el lado del Servidor.
     * @param requestFile
     * @param alias
     * @param passwd
     * @param dname
     * @param validity
     * @return
     * @throws IOException 
     */
    public byte[] signCert(File requestFile, String alias, char[] passwd, String dname, String validity) throws IOException
    {
        String service = "https://" + ip + ":" + port + "/ServerPKI/" + Command.SIGNREQUEST.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        // The request file is read when the body is written during execute.
        FileBody fileBody = new FileBody(requestFile);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        // Each text part is sent as text/plain in UTF-8, so non-ASCII letters in alias or dname
        // reach the server intact.
        builder.addTextBody("alias", alias, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        // The password char array is turned into a String to become a text part.
        builder.addTextBody("passwd", new String(passwd), ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("dname", dname, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("validity", validity, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        entity = response.getEntity();

        // Null is returned on a missing entity or any status other than 200.
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        
        // On success the whole body is read and returned as raw bytes, with -1 lengths clamped to
        // a 0 starting size.
        long len = entity.getContentLength();
        InputStream inputStream = entity.getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream( (int) Math.max(len, 0));
        byte[] buff = new byte[4096];
        int cant;
        
        while ((cant = inputStream.read(buff)) != -1) 
        {
            baos.write(buff, 0, cant);
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Subir un archivo para su almacenamiento cifrado
     * @param file
     * @param policy
     * @return
     * @throws Exception
     */
    public String uploadFile(File file, String policy) throws Exception
    {
        String service = "https://" + ip + ":" + port + "/Server/" + Command.UPLOAD.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        // multipart/form-data with a UTF-8 charset, applied to both the file part and the policy
        // part.
        ContentType ct = ContentType.create(ContentType.MULTIPART_FORM_DATA.getMimeType(), MIME.UTF8_CHARSET);
        
        HttpPost post = new HttpPost(service);
        // The file's own name is passed explicitly as the part's file name.
        FileBody fileBody = new FileBody(file, ct, file.getName());
        StringBody stringBodyPolicy = new StringBody(policy, ct);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Makes the builder write part headers in UTF-8, so a file name with accented letters
        // keeps them.
        builder.setCharset(MIME.UTF8_CHARSET);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Parts appear in the body in the order they are added: file first, then policy.
        builder.addPart("file", fileBody);
        builder.addPart("policy", stringBodyPolicy);
        HttpEntity entity = builder.build();
        post.setEntity(entity);
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        entity = response.getEntity();

        // Null is returned on a missing entity or any status other than 200.
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        
        long len = entity.getContentLength();
        InputStream inputStream = entity.getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream( (int) Math.max(len, 0));
        byte[] buff = new byte[4096];
        int cant;
        
        while ((cant = inputStream.read(buff)) != -1) 
        {
            baos.write(buff, 0, cant);
        }
        
        // The reply bytes are decoded as UTF-8 text, e.g. bytes 6F 6B give "ok".
        return new String(baos.toByteArray(), "UTF-8");
    }
    
    /**
     * Subir un archivo para su almacenamiento cifrado
     * @param file
     * @param name
     * @param policy
     * @return
     * @throws Exception
     */
    public String uploadFile(ByteArrayOutputStream file, String name, String policy) throws Exception
    {
        String service = "https://" + ip + ":" + port + "/Server/" + Command.UPLOAD.getString();

        CloseableHttpClient client = clientBuilder.build();
        
        ContentType ct = ContentType.create(ContentType.MULTIPART_FORM_DATA.getMimeType(), MIME.UTF8_CHARSET);
        
        HttpPost post = new HttpPost(service);
        
        // The in-memory buffer and the given name go to OutStreamBody to form the file part.
        OutStreamBody fileBody = new OutStreamBody(file, name);

        StringBody stringBodyPolicy = new StringBody(policy, ct);
               
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(MIME.UTF8_CHARSET);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        // Here the policy part is added before the file part, the reverse of the File overload, so
        // the two overloads send their parts in different orders.
        builder.addPart("policy", stringBodyPolicy);
        builder.addPart("file", fileBody);
        
        HttpEntity entity = builder.build();
        
        post.setEntity(entity);
        
        //Obteniendo y tratando la respuesta
        HttpResponse response = client.execute(post);
        entity = response.getEntity();

        // Null is returned on a missing entity or any status other than 200; otherwise the body is
        // read whole and decoded as UTF-8.
        if (entity == null || response.getStatusLine().getStatusCode() != 200)
        {
            EntityUtils.consume(entity);
            return null;
        }
        
        long len = entity.getContentLength();
        InputStream inputStream = entity.getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream( (int) Math.max(len, 0));
        byte[] buff = new byte[4096];
        int cant;
        
        while ((cant = inputStream.read(buff)) != -1) 
        {
            baos.write(buff, 0, cant);
        }
        
        return new String(baos.toByteArray(), "UTF-8");
    }
    
    /*
        Crea instancia necesaria para crear la solicitud
        @param f 
    */

    private HttpEntity getHttpEntityFromFile(File f) {
        // Builds a one-part body whose part is named "file", typed as generic binary, with the
        // fixed file name "file" rather than f's own name.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode((HttpMultipartMode.BROWSER_COMPATIBLE));
        FileBody fileBody = new FileBody(f, ContentType.DEFAULT_BINARY, "file");
        builder.addPart("file", fileBody);

        return builder.build();
    }

    /**
     * Lee Respuesta
     * @param in
     * @return
     * @throws IOException 
     */
    private String readStream(InputStream in) throws IOException 
    {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try 
        {
            // InputStreamReader without a charset decodes with the platform default, so the same
            // bytes can give different text on different machines.
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine strips line terminators and the loop appends lines with no separator, so
            // "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) 
            {
                builder.append(line);
            }
        } 
        finally 
        {
            // Closing the reader also closes the underlying stream, even when reading throws.
            if (reader != null) 
            {
                reader.close();
            }
        }
        return builder.toString();
    }
    
    /**
     * Prueba de conexion
     * @return
     * @throws IOException 
     */
    public String Prueba() throws IOException
    {
        // Posts an empty body to /Server/auth, a fixed path not taken from Command.
        String service = "https://" + ip + ":" + port + "/Server/auth";

        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        
        HttpResponse response = client.execute(post);
        // A 200 returns the body as text; any other status drains it and returns an empty string.
        if (response.getStatusLine().getStatusCode() == 200)
        {
            
            return Utils.inputStreamToString(response.getEntity().getContent());    
        } else {
            EntityUtils.consume(response.getEntity());
            return "";
        }
    }
    
    
    /**
     * Conexion
     * @param ip
     * @param port
     * @param jks
     * @param pass
     * @return
     * @throws Exception 
     */
    public static String Prueba(String ip, int port, byte[] jks, char[] pass) throws Exception
    {
        // The bytes are loaded as JKS twice, once per KeyStore object; bytes that are not a JKS
        // keystore, or a wrong password, throw here before any network request.
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(Utils.byteArrayToInputStream(jks), pass);

        KeyStore truststore = KeyStore.getInstance("JKS");
        truststore.load(Utils.byteArrayToInputStream(jks), pass);
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

        PersonalKeyManager pkm = (pass == null) ? null : new PersonalKeyManager(jks, pass);
        PersonalTrustManage ptm = new PersonalTrustManage(jks, pass);
        TrustManager[] trustManagers = new TrustManager[]{ptm};

        KeyManager[] keyManagers = new KeyManager[] {pkm};

        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(keyManagers, trustManagers, new SecureRandom());
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslcontext, hostnameVerifier);
        Registry<ConnectionSocketFactory> socketFactoryRegistry = 
              RegistryBuilder.<ConnectionSocketFactory>create()
              .register("https", sslSocketFactory)
              .build();

        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        clientBuilder.setSslcontext(sslcontext);        
        clientBuilder.setConnectionManager(connMgr);
        
        String service = "https://" + ip + ":" + port + "/Server/auth";

        // This client owns its own pooling manager, which nothing else uses.
        CloseableHttpClient client = clientBuilder.build();
        
        HttpPost post = new HttpPost(service);
        
        HttpResponse response = client.execute(post);
        // The return expression, which reads the body, is evaluated before the finally block runs,
        // so the client and its connection manager are closed only after the reply has been read.
        try
        {
            if (response.getStatusLine().getStatusCode() == 200)
            {
                
                return Utils.inputStreamToString(response.getEntity().getContent());    
            } else return "";
        }
        finally
        {
            client.close();
        }
        
    }
}
