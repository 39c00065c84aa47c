/*
 * Keeps one shared TCP connection to the game server, queues outgoing command packets and collects
 * incoming frames for the game. send builds a framed packet, scrambles its header and queues it,
 * and when no socket exists it starts a thread whose run calls open. open starts a WriterLoop,
 * which drains the outgoing queue to the socket every 100 ms, and a ReaderLoop, which appends
 * socket bytes to a ByteBuffer. dispatchReceived cuts at most one frame from that buffer per call
 * and hands every queued body to Protocol.handlePacket. disconnect stops both loops, closes the
 * socket and streams and resets the sequence number.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketClient implements Runnable {
    /**
     * Null whenever no socket is open. send checks it to decide whether to start an opening
     * thread, and both loops check it on exit to tell a lost connection from a disconnect.
     */
    private SocketConnection connection = null;
    private DataInputStream inputStream = null;
    private DataOutputStream outputStream = null;
    /**
     * Holds raw socket bytes until parseReceived cuts frames from them; open replaces it, so bytes
     * left from an earlier connection are dropped.
     */
    public ByteBuffer buffer = null;
    private WriterLoop writerThread = null;
    /**
     * Finished packets in send order; send appends them and writeOutgoing removes them from the
     * front.
     */
    private Vector outgoing = new Vector();
    private ReaderLoop readerThread = null;
    /**
     * Frame bodies cut by parseReceived, waiting for dispatchReceived.
     */
    private Vector incoming = new Vector();
    // True while a thread opens the connection, so that sends meanwhile start no second one.
    private volatile boolean opening = false;
    /**
     * Starts at -1 because buildPacket increments before writing, so the first packet of a
     * connection carries 0; values run 0 to 123 and then wrap to 0. disconnect puts it back to -1.
     */
    public byte packetSeq = -1;
    /**
     * Counts frames parsed since open and wraps from 123 back to 0 in the same way as packetSeq.
     */
    public byte receivedSeq = 0;
    private static SocketClient instance = null;

    private SocketClient() {
    }

    /**
     * Creates the single shared client on the first call and returns that same object afterwards.
     */
    public static SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    /**
     * Opens the socket at MenuController's serverAddress, sets its options, opens both streams and
     * creates the two loops, whose initializers start their threads. Returns false and resets the
     * screens if any step throws.
     */
    private boolean open() {
        try {
            this.buffer = new ByteBuffer();
            this.receivedSeq = 0;
            // The last argument, false, asks for no timeout exceptions.
            this.connection = (SocketConnection)Connector.open(MenuController.getInstance().serverAddress, Connector.READ_WRITE, false);
            // KEEPALIVE off, DELAY set to 10 and LINGER 5 seconds.
            this.connection.setSocketOption(SocketConnection.KEEPALIVE, 0);
            this.connection.setSocketOption(SocketConnection.DELAY, 10);
            this.connection.setSocketOption(SocketConnection.LINGER, 5);
            // The streams must exist before the loops are created, because each loop's thread
            // starts using them as soon as it is constructed.
            this.inputStream = ((InputConnection)this.connection).openDataInputStream();
            this.outputStream = ((OutputConnection)this.connection).openDataOutputStream();
            this.writerThread = new WriterLoop();
            this.readerThread = new ReaderLoop();
            return true;
        } catch (Exception e) {
            MainCanvas.resetScreens();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stopping a loop only clears its thread reference, so each loop ends after its current pass,
     * up to about 100 ms later, and may still be running when this returns. An exception while
     * closing is swallowed, and any later steps are skipped.
     */
    public final void disconnect() {
        // Dropped before the loops stop, so that they end without going back to the title.
        SocketConnection open = this.connection;
        this.connection = null;
        try {
            if(this.writerThread != null) {
                this.writerThread.stop();
                this.writerThread = null;
            }

            if(this.readerThread != null) {
                this.readerThread.stop();
                this.readerThread = null;
            }

            if(open != null) {
                open.close();
                this.connection = null;
            }

            this.connection = null;
            if(this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }

            if(this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }

            this.packetSeq = -1;
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Runs on the thread that send starts. opening is cleared even when open fails, so a later
     * send can try to connect again.
     */
    public final void run() {
        this.open();
        this.opening = false;
    }

    /**
     * Builds a packet for the command, scrambles it, queues it, and starts an opening thread if
     * there is no connection and none is being opened. When MainCanvas.recordFlag differs from
     * recordCount, command 16779264 gets special handling; any other command first asks
     * gameManager to send 16779264.
     */
    public final synchronized void send(int command) {
        // Command 16777472 discards everything still queued in both directions, so its own packet
        // is the only one waiting to be written.
        if(command == 16777472) {
            this.outgoing.removeAllElements();
            this.incoming.removeAllElements();
        }

        byte[] packet = null;
        if(MainCanvas.recordFlag != MainCanvas.recordCount) {
            // This command takes its scramble key from saveBuffer at the current saveSlot, which
            // is copied into recordIndex. recordCount is then set equal to recordFlag, so this
            // branch is not taken again until the flag changes, and saveSlot restarts at 0 for
            // later packets.
            if(command == 16779264) {
                MainCanvas.recordIndex = MainCanvas.saveSlot;
                scramble(packet = this.buildPacket(command), true);
                this.outgoing.addElement(packet);
                MainCanvas.recordCount = MainCanvas.recordFlag;
                MainCanvas.saveSlot = 0;
                if(this.connection == null && !this.opening) {
                    this.opening = true;
                    (new Thread(this)).start();
                }

                return;
            }

            MainCanvas.gameManager.send(16779264);
        }

        // Ordinary packets take their scramble key from saveData, and each one moves saveSlot on
        // by two.
        scramble(packet = this.buildPacket(command), false);
        this.outgoing.addElement(packet);
        // Packets can be queued before the socket exists; the writer sends them once open has
        // started it.
        if(this.connection == null && !this.opening) {
            this.opening = true;
            (new Thread(this)).start();
        }

    }

    /**
     * Reads at most 1000 bytes, and only when some are already available, so no read is started
     * when nothing is waiting. Returns true when there was nothing to read. Returns false on end
     * of stream (-1) or on an exception, and either result stops the reader loop.
     */
    private boolean readFromSocket() {
        try {
            int read = 0;
            byte[] chunk = new byte[1000];
            if(this.inputStream.available() <= 0) {
                return true;
            }

            if((read = this.inputStream.read(chunk, 0, chunk.length)) > 0) {
                // Only the bytes actually read are copied, so the unused tail of chunk never
                // reaches the buffer.
                byte[] received = new byte[read];
                System.arraycopy(chunk, 0, received, 0, received.length);
                this.buffer.append(received);
            }

            return read != -1;
        } catch (Exception e) {
            HudRenderer.getInstance();
            HudRenderer.enterScene((byte)1);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cuts at most one frame from the buffer. A frame is a 2-byte big-endian length that counts
     * itself plus the body, and the body starts with marker byte 8. Returns true when a frame was
     * queued or when there is no buffer, and false when more bytes are needed.
     */
    private boolean parseReceived() {
        if(this.buffer != null) {
            if(this.buffer.available() < 4) {
                return false;
            } else {
                // Skip bytes until a frame header (length > 2, marker 8) is found.
                int frameLength;
                while(true) {
                    if(this.buffer.available() < 4) {
                        return false;
                    }

                    // For bytes 00 06 08 a b c, frameLength is 6, and after the two length bytes
                    // the body is the four bytes 08 a b c, marker included.
                    frameLength = this.buffer.peek(0) << 8 | this.buffer.peek(1);
                    int marker = this.buffer.peek(2);
                    if(frameLength <= 2 || marker != 8) {
                        this.buffer.readByte();
                        continue;
                    }

                    // The whole frame, length bytes included, must be buffered before anything is
                    // consumed, so a partial frame stays in place for a later call.
                    if(this.buffer.available() < frameLength) {
                        return false;
                    }
                    break;
                }

                this.buffer.readByte();
                this.buffer.readByte();
                byte[] body = new byte[frameLength - 2];
                int index = 0;

                // The availability check above guarantees enough bytes, so each pass of this loop
                // reads one byte.
                while(index < body.length) {
                    if(this.buffer.available() > 0) {
                        body[index] = (byte)this.buffer.readByte();
                        ++index;
                    }
                }

                ++this.receivedSeq;
                if(this.receivedSeq > 123) {
                    this.receivedSeq = 0;
                }

                this.incoming.addElement(body);
                return true;
            }
        } else {
            return true;
        }
    }

    // Synchronized with send, so that a reset command cannot empty the queue between the read and
    // the remove below.
    private synchronized boolean writeOutgoing() {
        // Writes every queued packet in order, then flushes, and counts a pass with an empty queue
        // as idle. After 150 idle passes, about 15 seconds at the writer's 100 ms pace, command
        // 16781056 is sent through gameManager and the count restarts. On a failure it switches
        // the HUD to scene 1 and returns false, which stops the writer.
        try {
            if(this.outgoing.size() != 0) {
                while(this.outgoing.size() != 0) {
                    byte[] packet;
                    // A null entry is dropped without being written.
                    if((packet = (byte[])this.outgoing.elementAt(0)) != null) {
                        this.outputStream.write(packet);
                        MainCanvas.idlePasses = 0;
                    }

                    // The packet is removed only after a successful write, so a failed write
                    // leaves it at the head of the queue.
                    this.outgoing.removeElementAt(0);
                }
            } else {
                ++MainCanvas.idlePasses;
            }

            if(MainCanvas.idlePasses >= 150) {
                MainCanvas.gameManager.send(16781056);
                MainCanvas.idlePasses = 0;
            }

            this.outputStream.flush();
            return true;
        } catch (Exception e) {
            HudRenderer.getInstance();
            HudRenderer.enterScene((byte)1);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cuts at most one new frame, then passes every queued body to Protocol.handlePacket in
     * arrival order, removing each one after its handler returns.
     */
    public final void dispatchReceived() {
        this.parseReceived();
        if(this.incoming.size() > 0) {
            while(this.incoming.size() != 0) {
                Protocol.handlePacket((byte[])this.incoming.elementAt(0));
                this.incoming.removeElementAt(0);
            }
        }

    }

    /**
     * Builds the header in this order: length, marker 8, sequence byte, 4-byte command and
     * checksum, followed by the payload. The length counts the whole packet, which is 9 header
     * bytes plus the payload, so a 3-byte payload gives a length of 12.
     */
    private byte[] buildPacket(int command) {
        byte[] body = null;
        short length = 0;
        byte[] payload = null;
        if((payload = Protocol.getPayload(command)) != null) {
            body = payload;
            length = (short)(payload.length + 4 + 4 + 1);
        }

        byte sum = 0;

        for(int i = 0; i < payload.length; ++i) {
            // Adds the payload bytes as signed values and keeps the remainder mod 128 after each
            // step. Java's % keeps the sign, so the sum stays between -127 and 127. For example,
            // payload 100, 100 sums to 72 (200 % 128), and its complement gives a checksum of -73.
            sum = (byte)((sum + payload[i]) % 128);
        }

        byte checksum = (byte)(~sum);
        // PacketStream is a shared static writer. Within this class only send calls buildPacket,
        // and send is synchronized, so two packets are never built into it at once.
        PacketStream.reset();
        PacketStream.writeShort(length);
        PacketStream.writeByte((byte)8);
        ++this.packetSeq;
        if(this.packetSeq > 123) {
            this.packetSeq = 0;
        }

        PacketStream.writeByte(this.packetSeq);
        PacketStream.writeInt(command);
        PacketStream.writeByte(checksum);
        if(body != null) {
            PacketStream.writeBytes(body);
        }

        return PacketStream.toBytes();
    }

    // Mixes header bytes of the packet with a key derived from the next entry of the key table.
    private static void scramble(byte[] packet, boolean useSaveBuffer) {
        // Does nothing when the selected table is null. Otherwise it reads an operand and an
        // operation code from two consecutive table entries and applies that operation to the
        // big-endian length in bytes 0 and 1, keeping the low byte of the result as the key. Codes
        // 33, 40, 42, 51 and 58 subtract, add, take the remainder, shift left and shift right; any
        // other code leaves the length unchanged.
        if(MainCanvas.saveData != null || MainCanvas.saveBuffer != null) {
            byte operation = 0;
            byte operand = 0;
            if(useSaveBuffer) {
                if(MainCanvas.saveBuffer == null) {
                    return;
                }

                try {
                    // If the index runs past the table, the exception is printed and operation
                    // stays 0, so the default case uses the length unchanged.
                    operand = MainCanvas.saveBuffer[MainCanvas.recordIndex];
                    operation = MainCanvas.saveBuffer[MainCanvas.recordIndex + 1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else {
                if(MainCanvas.saveData == null) {
                    return;
                }

                try {
                    operand = MainCanvas.saveData[MainCanvas.saveSlot];
                    operation = MainCanvas.saveData[MainCanvas.saveSlot + 1];
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // The slot wraps to 0 once the next pair would start at or beyond the end of
                // saveData.
                MainCanvas.saveSlot += 2;
                if(MainCanvas.saveSlot >= MainCanvas.saveData.length) {
                    MainCanvas.saveSlot = 0;
                }
            }

            short value;
            switch(operation) {
                case 33:
                    // For length 12 (bytes 00 0C) with operation 40 and operand 3, value becomes
                    // 15 and the key byte is 15.
                    value = (short)(((packet[1] & 255) << 0) + ((packet[0] & 255) << 8));
                    value = (short)(value - operand);
                    break;
                case 40:
                    value = (short)(((packet[1] & 255) << 0) + ((packet[0] & 255) << 8));
                    value = (short)(value + operand);
                    break;
                case 42:
                    value = (short)(((packet[1] & 255) << 0) + ((packet[0] & 255) << 8));
                    value = (short)(value % operand);
                    break;
                case 51:
                    value = (short)(((packet[1] & 255) << 0) + ((packet[0] & 255) << 8));
                    value = (short)(value << operand);
                    break;
                case 58:
                    value = (short)(((packet[1] & 255) << 0) + ((packet[0] & 255) << 8));
                    value = (short)(value >> operand);
                    break;
                default:
                    value = (short)(((packet[1] & 255) << 0) + ((packet[0] & 255) << 8));
            }

            byte keyByte = (byte)(value & 255);
            // The order matters. Byte 8 is mixed with the sequence byte before byte 3 is keyed,
            // bytes 5 and 7 then take the keyed byte 3, byte 4 takes the new byte 7 and byte 6 the
            // new byte 5. Undoing it means applying the same steps in reverse order.
            packet[8] ^= packet[3];
            packet[3] ^= keyByte;
            packet[5] ^= packet[3];
            packet[7] ^= packet[3];
            packet[4] ^= packet[7];
            packet[6] ^= packet[5];
        }
    }

    /**
     * Static entry points that the loops use to reach the private read and write methods.
     */
    public static boolean readData(SocketClient client) {
        return client.readFromSocket();
    }

    public static boolean writeData(SocketClient client) {
        return client.writeOutgoing();
    }

    // Sends queued outgoing packets every 100 ms until stopped.
    private final class WriterLoop implements Runnable {
        /**
         * The loop keeps running only while this field still holds the running thread; stop clears
         * it.
         */
        private Thread thread;
        private SocketClient client;

        {
            // The thread starts as soon as the object is constructed, which happens in open.
            this.client = SocketClient.this;
            this.thread = new Thread(this);
            this.thread.start();
        }

        public final void stop() {
            this.thread = null;
        }

        public final void run() {
            Thread current = Thread.currentThread();
            while(this.thread == current) {
                try {
                    if(!SocketClient.writeData(this.client)) {
                        this.stop();
                    }

                    synchronized(this) {
                        // A timed wait that pauses the loop for 100 ms between passes.
                        this.wait(100L);
                    }
                    Thread.yield();
                } catch (Exception e) {
                    // Any exception ends the writer and switches the HUD to scene 1.
                    this.stop();
                    HudRenderer.getInstance();
                    HudRenderer.enterScene((byte)1);
                    e.printStackTrace();
                }
            }

            // A lost connection goes back to the title; disconnect (which drops the connection) does not.
            if (this.client.connection != null) MainCanvas.resetScreens();
        }
    }

    // Reads available socket data into the buffer every 100 ms until stopped.
    private final class ReaderLoop implements Runnable {
        /**
         * Works like the writer's field: stop clears it and the loop ends after its current pass.
         */
        private Thread thread;
        private SocketClient client;

        {
            this.client = SocketClient.this;
            this.thread = new Thread(this);
            this.thread.start();
        }

        public final void stop() {
            this.thread = null;
        }

        public final void run() {
            Thread current = Thread.currentThread();
            while(this.thread == current) {
                try {
                    if(!SocketClient.readData(this.client)) {
                        this.stop();
                    }

                    synchronized(this) {
                        this.wait(100L);
                    }
                    Thread.yield();
                } catch (Exception e) {
                    // Unlike the writer, an exception here does not stop the loop; only a false
                    // result from readData does.
                    e.printStackTrace();
                }
            }

            if (this.client.connection != null) MainCanvas.resetScreens();
        }
    }
}
