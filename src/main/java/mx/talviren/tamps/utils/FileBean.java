package mx.talviren.tamps.utils;

import java.io.Serializable;

/**
 * A stored document: its owner's id and its own id (idd).
 */
public class FileBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int idOwner;
    private final int idd;

    public FileBean(int idOwner, int idd) {
        this.idOwner = idOwner;
        this.idd = idd;
    }

    public int getIdOwner() {
        return idOwner;
    }

    public int getIdd() {
        return idd;
    }
}
