package games.my.mrgs;

import java.util.ArrayList;

/**
 * The list type of the SDK maps; MRGSJson turns it into a JSON array and back.
 */
public class MRGSList extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }
}
