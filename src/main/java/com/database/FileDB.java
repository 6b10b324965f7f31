package com.database;

/**
 * One entry of database.properties (keys <entry>.metadata, <entry>.fkeyring, ...).
 */
public class FileDB {

    /** host:port of the metadata server */
    public String metadata;
    /** path of the user's keyring */
    public String fkeyring;
    /** CP-ABE attributes of the private keys the uploader makes, e.g. "admin staff" */
    public String attributes;
    /** password of the keyring */
    public String pass;
    /** CP-ABE policy the files are encrypted under, e.g. "admin staff 2of2" */
    public String permises;
}
