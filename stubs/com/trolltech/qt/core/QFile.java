/*
 * Stand-in (not part of the client): Qt Jambi's com.trolltech.qt.core.QFile, which Maven Central does not
 * serve. Only what Raid5 calls: the static remove(path), which deletes the file.
 */
package com.trolltech.qt.core;

import java.io.File;

public class QFile {

    /** Deletes the file; true if it was removed. */
    public static boolean remove(String fileName) {
        return new File(fileName).delete();
    }
}
