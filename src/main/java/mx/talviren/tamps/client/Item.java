package mx.talviren.tamps.client;

import java.io.InputStream;

/**
 * A named part of an opened document package: "document", "metadata" or a commenter's CN with
 * the text of their annotation.
 */
public class Item {

    private final String name;
    private final InputStream stream;

    public Item(String name, InputStream stream) {
        this.name = name;
        this.stream = stream;
    }

    public String getName() {
        return name;
    }

    public InputStream getStream() {
        return stream;
    }
}
