/**
 * Holds the value that friend menu item 4 sets before its request (0x0F000100) goes out.
 */
public final class RecordManager {
    private static RecordManager instance;

    public int value;

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }
}
