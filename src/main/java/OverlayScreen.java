/**
 * Singleton that resetAllManagers resets and releases with the other managers. It opens no screen
 * of its own, so reset() has nothing to close.
 */
public final class OverlayScreen {
    private static OverlayScreen instance = null;

    private OverlayScreen() {
    }

    public static OverlayScreen getInstance() {
        if (instance == null) {
            instance = new OverlayScreen();
        }
        return instance;
    }

    public final void reset() {
    }

    public static void release() {
        instance = null;
    }
}
