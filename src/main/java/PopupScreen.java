/**
 * Singleton that resetAllManagers resets and releases with the other managers. It opens no screen
 * of its own, so reset() has nothing to close.
 */
public final class PopupScreen {
    private static PopupScreen instance = null;

    private PopupScreen() {
    }

    public static PopupScreen getInstance() {
        if (instance == null) {
            instance = new PopupScreen();
        }
        return instance;
    }

    public final void reset() {
    }

    public static void release() {
        instance = null;
    }
}
