// Stand-in for the game's account ("judge") server (the real one cannot be had here): one account.
package server;

/** An account of the stand-in: name, password, the session key of the last HTTP login, 3 slots. */
public final class Account {
    public final String name;
    public String password;
    /** The 32-char key given by the last HTTP login; 0x01000100 sends it back. */
    public String key = "";
    /** The three character slots of the character-select screen; null = empty. */
    public final GameChar[] slots = new GameChar[3];

    public Account(String name, String password) {
        this.name = name;
        this.password = password;
    }
}
