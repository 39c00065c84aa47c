/**
 * Singleton for the session's pending data. pending is static, so it outlives reset() and
 * release(); MenuController sets it from the enter-scene reply.
 */
public final class SessionHolder {
    public static MenuData pending = null;
    private static SessionHolder instance = null;

    private SessionHolder() {
    }

    public static SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }

    /**
     * The holder keeps no screen of its own, so there is nothing to close.
     */
    public final void reset() {
    }

    public static void release() {
        instance = null;
    }
}
