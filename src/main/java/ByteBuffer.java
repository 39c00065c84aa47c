/**
 * Receive FIFO of SocketClient. The reader thread appends while the game thread peeks and
 * reads, so every method is synchronized.
 */
public final class ByteBuffer {
    private byte[] data = new byte[1024];
    private int head = 0;
    private int tail = 0;

    /** Adds bytes at the tail, growing or compacting the array when needed. */
    public synchronized void append(byte[] bytes) {
        if (tail + bytes.length > data.length) {
            int count = tail - head;
            byte[] target = data;
            if (count + bytes.length > data.length) {
                target = new byte[Math.max(data.length * 2, count + bytes.length)];
            }
            System.arraycopy(data, head, target, 0, count);
            data = target;
            head = 0;
            tail = count;
        }
        System.arraycopy(bytes, 0, data, tail, bytes.length);
        tail += bytes.length;
    }

    /** Number of unread bytes. */
    public synchronized int available() {
        return tail - head;
    }

    /** The i-th unread byte as 0..255, left in the buffer. */
    public synchronized int peek(int i) {
        return data[head + i] & 0xFF;
    }

    /** Removes the head byte and returns it as 0..255; -1 when empty. */
    public synchronized int readByte() {
        if (head >= tail) {
            return -1;
        }
        int b = data[head++] & 0xFF;
        if (head == tail) {
            head = 0;
            tail = 0;
        }
        return b;
    }
}
