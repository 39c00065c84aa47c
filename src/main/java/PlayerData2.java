/**
 * Singleton that resetAllManagers resets and releases with the other managers. It opens no screen
 * of its own, so reset() has nothing to close.
 */
public final class PlayerData2 {
    private static PlayerData2 instance = null;

    private PlayerData2() {
    }

    public static PlayerData2 getInstance() {
        if (instance == null) {
            instance = new PlayerData2();
        }
        return instance;
    }

    public final void reset() {
    }

    public static void release() {
        instance = null;
    }
}
