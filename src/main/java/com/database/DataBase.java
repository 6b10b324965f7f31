package com.database;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The robots' settings: database.properties in the working folder, keys <entry>.<field> (fields as
 * in FileDB). The robots read the entry "local".
 */
public class DataBase {

    public static final String FILE = "database.properties";

    /**
     * The entries of the settings file by name; empty (and a message) when the file can't be read.
     * Keys that are not <entry>.<field of FileDB> are ignored.
     */
    public HashMap<String, FileDB> getFileList() {
        HashMap<String, FileDB> entries = new HashMap<>();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FILE)) {
            props.load(in);
        } catch (IOException e) {
            System.out.println("Cannot read " + FILE + ": " + e.getMessage());
            return entries;
        }
        for (String key : props.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            FileDB db = entries.computeIfAbsent(key.substring(0, dot), k -> new FileDB());
            String value = props.getProperty(key).trim();
            switch (key.substring(dot + 1)) {
                case "metadata":
                    db.metadata = value;
                    break;
                case "fkeyring":
                    db.fkeyring = value;
                    break;
                case "attributes":
                    db.attributes = value;
                    break;
                case "pass":
                    db.pass = value;
                    break;
                case "permises":
                    db.permises = value;
                    break;
                default:
                    break;
            }
        }
        return entries;
    }
}
