/**
 * What a widget reports after a key: the id of the widget or window that sent it, and the event
 * code (0 down, 1 up, 2 confirm, 3 back, 30/31 page left/right, 150 button, 80x menu, 4097 picker
 * value, 4128 list row).
 */
public final class UiEvent {
    public int sourceId;
    public int key;

    public UiEvent(int sourceId, int key) {
        this.sourceId = sourceId;
        this.key = key;
    }
}
