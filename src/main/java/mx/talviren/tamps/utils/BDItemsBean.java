package mx.talviren.tamps.utils;

import java.util.ArrayList;

/**
 * A server catalog, as the server serializes it.
 */
public class BDItemsBean extends ArrayList<ItemElement> {

    private static final long serialVersionUID = 1L;
}
