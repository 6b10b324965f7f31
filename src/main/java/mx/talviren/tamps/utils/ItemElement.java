package mx.talviren.tamps.utils;

import java.io.Serializable;

/**
 * An entry of a server catalog: its id and its text.
 */
public class ItemElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String text;

    public ItemElement(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
