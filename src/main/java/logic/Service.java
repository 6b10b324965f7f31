/*
 * Synchronizes a local folder tree with remote catalogs through an APIServices client. auth stores
 * the fetched user in a static field that every instance shares. getSubCatalogs walks local
 * subdirectories depth-first and collects each one into the caller's list, reusing a matching
 * remote subcatalog or creating a new one. getFilesUpload and getFilesDownload then compare one
 * folder's direct entries with the remote file list. Upload selects local files whose MD5 is new
 * or changed, and download selects ids of remote files that are absent locally.
 */
package logic;

import bean.Catalog;
import bean.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mx.talviren.tamps.integracion.gui.RobotUploaderHelperRecursive;

public class Service {

    /**
     * Static, so a login through any instance replaces the user seen by all instances.
     */
    static User user = new User();

    APIServices service = new APIServices();

    public Service() {

    }

    public void auth(String username, String password) {

        user = service.getUser(username, password);

    }

    /**
     * Streams the file through the digest in 1024-byte chunks and returns the result as lowercase
     * hex, two characters per byte; digest() finishes the hash and also resets the digest.
     */
    private static String getFileChecksum(MessageDigest digest, File file) throws IOException {
        //Get file input stream for reading the file content
        FileInputStream fis = new FileInputStream(file);

        //Create byte array to read data in chunks
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

        //Read file data and update in message digest
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        };

        //close the stream; We don't need it now.
        fis.close();

        //Get the hash's bytes
        byte[] bytes = digest.digest();

        //Convert it to hexadecimal format
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
            // 0x0a gives 10+256=266, then "10a", then "0a".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        //return complete hash
        return sb.toString();
    }

    /**
     * Returns every directory under path, the root included, since Files.walk starts at the root
     * and descends all levels; returns null if Files.walk throws an IOException, which is only
     * logged.
     */
    public List<Path> listDirectoriesInSource(String path){
        List<Path> directories = null;
        try (Stream<Path> walk = Files.walk(Paths.get(path))) {
            directories = walk.filter(file -> Files.isDirectory(file)).collect(Collectors.toList());

        } catch (IOException ex) {
            Logger.getLogger(RobotUploaderHelperRecursive.class.getName()).log(Level.SEVERE, null, ex);
        }

        return directories;
    }

    /**
     * Depth-first: each direct subdirectory of path maps to a catalog named father's name plus "/"
     * plus the folder name, looked up among father's remote subcatalogs; for example, father
     * "docs" and folder "reports" give "docs/reports". Each catalog is appended to catalogs before
     * its children, then the recursion descends into that folder. apikey is only passed along.
     */
    public void getSubCatalogs(List<Catalog> catalogs, String accesToken, String apikey, Catalog father,String path) {

        File[] dirsInPath = new File(path).listFiles(File::isDirectory);
        List<Catalog> subcatalogs = service.getSubCatalogs(father, accesToken);
        System.out.println(father.getName());
        for (File d : dirsInPath) {
            String c_name = father.getName() + "/" + d.getName();
            Catalog cat_aux = subcatalogs.stream().filter(c -> c_name.equals(c.getName())).findFirst().orElse(null);
            if (cat_aux == null) {
                // Missing remotely: the new catalog inherits disperse mode, encryption and group
                // from father and points to father's token; if createCatalog returns false, it and
                // its whole subtree are skipped.
                cat_aux = new Catalog();
                cat_aux.setName(c_name);
                cat_aux.setDispersemode(father.getDispersemode());
                cat_aux.setEncryption(father.isEncryption());
                cat_aux.setFather(father.getToken());
                cat_aux.setGroup(father.getGroup());
                cat_aux.setPath(d.getPath());
                if (service.createCatalog(accesToken, cat_aux)) {
                    catalogs.add(cat_aux);
                    getSubCatalogs(catalogs, accesToken, apikey, cat_aux, d.getPath());
                }
            } else {
                // An existing remote catalog is reused but still receives the current local path.
                cat_aux.setPath(d.getPath());
                catalogs.add(cat_aux);
                getSubCatalogs(catalogs, accesToken, apikey, cat_aux, d.getPath());
            }

        }

    }

    /**
     * Returns local files that the remote catalog lacks by name or holds with a different hash.
     * Only direct entries are examined. Files that fail hashing are reported on stdout and left
     * out; a subdirectory cannot be opened as a FileInputStream, so it is dropped the same way.
     */
    public  List<bean.Files> getFilesUpload(String accesToken, String apikey,String catalog, String path) {
       
        List<bean.Files> uploadQueuedFiles = new ArrayList<>();        
        List<bean.Files> files = service.getFiles(new Catalog(catalog,path), accesToken);
        File folder = new File(path);
        List<String> names = files.stream().map(bean.Files::getName).collect(Collectors.toList());
        System.out.println(names);
        // Collectors.toMap throws IllegalStateException if the remote list holds two files with
        // the same name.
        Map<String, String> hashes = files.stream()
                .collect(Collectors.toMap(bean.Files::getName, bean.Files::getHash));
        if (folder.isDirectory()) {
            if (folder.list().length == 0) {
                return uploadQueuedFiles;
            } else {
                if (folder.list().length == 0 && files.isEmpty()) {
                    return uploadQueuedFiles;
                } else {
                    for (File f : folder.listFiles()) {
                        try {
                            // Each file gets its own MD5 instance, because getFileChecksum
                            // finishes the digest it is given.
                            bean.Files fs = new bean.Files(f.getAbsolutePath(), f.getName(), f.length(), getFileChecksum(MessageDigest.getInstance("MD5"), f));
                            fs.setFile(f);
                            if (names.contains(fs.getName())) {
                                if (!hashes.get(fs.getName()).equals(fs.getHash())) {
                                   
                                    uploadQueuedFiles.add(fs);
                                }
                            } else {
                                uploadQueuedFiles.add(fs);
                            }

                        } catch (NoSuchAlgorithmException ex) {
                            System.out.println("Error getting hash");
                        } catch (IOException ex) {
                            System.out.println("Error opening file");
                        }

                    }
                }
            }
        }
        return uploadQueuedFiles;
    }

    /**
     * Returns ids of remote files to download: all of them when the local folder is empty,
     * otherwise those whose remote path is not among the folder's direct entries. Remote paths are
     * compared with local absolute paths as exact strings, so they match only in the same absolute
     * form. Returns an empty set if path is not a directory.
     */
    public Set<String> getFilesDownload(String accesToken, String apikey,String catalog, String path) {
       
        Set<String> downloadQueuedFiles = new HashSet<>();       

        List<bean.Files> files = service.getFiles(new Catalog(catalog,path), accesToken);
        File folder = new File(path);
        if (folder.isDirectory()) {
            if (folder.list().length == 0) {
                for (bean.Files f : files) {
                    downloadQueuedFiles.add(f.getId());
                }
            } else {
                Set<String> remotePaths = new HashSet<>();
                Set<String> localPaths = new HashSet<>();
                for (bean.Files fs : files) {
                    remotePaths.add(fs.getPath());
                }
                for (File f : folder.listFiles()) {                  
                    localPaths.add(f.getAbsolutePath());
                   
                }
                // After this, remotePaths holds only the remote paths that are missing locally.
                remotePaths.removeAll(localPaths);
                for(String s : remotePaths){
                    // Maps a missing path back to its remote entry via indexOf, so the match
                    // depends on how bean.Files defines equality for an object built from a path.
                    int index = files.indexOf(new bean.Files(s));
                    downloadQueuedFiles.add(files.get(index).getId());
                }
            }
          
        }
        return downloadQueuedFiles;
    }

   
}
