/**
 * What the enter-scene reply (0x01000580) leaves pending for the session: its kind byte, kept only
 * when it is not 0.
 */
public final class MenuData {
    public byte kind = 0;

    public MenuData() {
    }
}
