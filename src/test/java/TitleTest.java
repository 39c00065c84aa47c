import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The title menu: 设置, 帮助, 关于, 退出. */
@RunWith(InEmulator.class)
public class TitleTest {
    private static final int DOWN = Play.DOWN;

    /** 设置: network and both soft keys captured, saved in KEYRM, applied, and read back at start-up. */
    @Test
    public void keySettingsAreSavedAppliedAndReadBackAtStartUp() {
        Play.backToTitle();
        Play.titleItem(2);
        Play.waitState(16);
        KeySettingsScreen screen = MainCanvas.subScreen;
        boolean wap = Config.wapGateway;
        while (screen.selectedRow != 0) {
            Play.key(DOWN);
        }
        // LEFT switches the network; the next row captures -21 as left and -22 as right soft key.
        Play.keys(new int[] {Play.LEFT, DOWN, -21, -22, Play.FIRE});
        Play.waitState(2);
        try {
            assertEquals(!wap, Config.wapGateway);
            assertEquals(-21, MainCanvas.softKeyLeft);
            assertEquals(-22, MainCanvas.softKeyRight);
            assertArrayEquals(new byte[] {(byte) (wap ? 1 : 0), -21, -22}, AppUtils.loadRecord("KEYRM"));
            // What the start-up (loading step 32) reads back.
            MainCanvas.softKeyLeft = -6;
            MainCanvas.softKeyRight = -7;
            Config.wapGateway = wap;
            assertTrue(new KeySettingsScreen().loadSettings());
            assertEquals(!wap, Config.wapGateway);
            assertEquals(-21, MainCanvas.softKeyLeft);
            assertEquals(-22, MainCanvas.softKeyRight);
            // Applied: the old left soft key does nothing on the title, the new one opens the item.
            Play.key(Play.SOFT_LEFT);
            assertEquals(2, MainCanvas.instance.state);
            Play.key(-21);
            Play.waitState(16);
            // Back as it was, the same way.
            Play.keys(new int[] {DOWN, Play.LEFT, DOWN, Play.SOFT_LEFT, Play.SOFT_RIGHT, Play.FIRE});
            Play.waitState(2);
        } finally {
            MainCanvas.softKeyLeft = -6;
            MainCanvas.softKeyRight = -7;
            Config.wapGateway = wap;
        }
        assertArrayEquals(new byte[] {(byte) (wap ? 0 : 1), -6, -7}, AppUtils.loadRecord("KEYRM"));
    }

    /**
     * The screen that the start-up (loading step 32) reads the saved settings into shows the saved
     * network; confirming with the capture rows skipped keeps the saved soft keys and that network.
     */
    @Test
    public void skippingTheCaptureRowsKeepsTheSavedSoftKeysAndTheNetwork() {
        Play.backToTitle();
        boolean wap = Config.wapGateway;
        AppUtils.saveRecord(new byte[] {(byte) (wap ? 0 : 1), -21, -22}, "KEYRM");
        try {
            MainCanvas.subScreen = new KeySettingsScreen();
            assertTrue(MainCanvas.subScreen.loadSettings());
            Play.titleItem(2);
            Play.waitState(16);
            assertEquals(wap ? 0 : 1, MainCanvas.subScreen.selectedOption);
            Play.keys(new int[] {DOWN, DOWN, DOWN, Play.FIRE});
            Play.waitState(2);
            assertEquals(-21, MainCanvas.softKeyLeft);
            assertEquals(-22, MainCanvas.softKeyRight);
            assertEquals(wap, Config.wapGateway);
            assertArrayEquals(new byte[] {(byte) (wap ? 0 : 1), -21, -22}, AppUtils.loadRecord("KEYRM"));
        } finally {
            MainCanvas.softKeyLeft = -6;
            MainCanvas.softKeyRight = -7;
            AppUtils.saveRecord(new byte[] {(byte) (wap ? 0 : 1), -6, -7}, "KEYRM");
            MainCanvas.subScreen = null;
        }
    }

    /** 帮助: the help page, its lines reached with DOWN; the right soft key closes it. */
    @Test
    public void helpShowsItsLinesAndTheRightSoftKeyClosesIt() {
        Play.backToTitle();
        Play.titleItem(3);
        Play.waitShown("帮助");
        String last = "0键：切换画质";
        assertTrue(Play.shown().indexOf("方向键或2、4、6、8键") >= 0);
        for (int i = 0; i < 7; i++) {
            Play.key(DOWN);
        }
        PagedDialog help = (PagedDialog) Dialogs.top();
        assertEquals(last, ((TextItem) help.pages[0].selected).getText());
        Play.key(Play.SOFT_RIGHT);
        assertNull(Dialogs.top());
        assertEquals(2, MainCanvas.instance.state);
    }

    /** 关于: the credits rise, start again from the bottom, and the right soft key returns. */
    @Test
    public void creditsRiseLoopAndTheRightSoftKeyReturns() {
        Play.backToTitle();
        Play.titleItem(4);
        Play.waitState(6);
        int offset = MainCanvas.scrollOffset;
        long end = System.currentTimeMillis() + 5000;
        while (MainCanvas.scrollOffset <= offset) {
            assertTrue("rising", System.currentTimeMillis() < end);
            Play.pause(50);
        }
        MainCanvas.scrollOffset = 255; // near the end of a round (260 frames)
        end = System.currentTimeMillis() + 5000;
        while (MainCanvas.scrollOffset >= 255) {
            assertTrue("the credits start again", System.currentTimeMillis() < end);
            Play.pause(50);
        }
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(2);
        assertEquals(0, MainCanvas.scrollOffset);
    }

    /**
     * 退出 ends the MIDlet: the item reaches notifyDestroyed of the MIDlet the canvas runs for. So
     * that the shared game keeps running, that MIDlet is a fresh GameMidlet (with a context of its
     * own, made on a thread of its own), and the emulator only records the end. The emulator's
     * classes are those of the loader that loaded MIDlet (this class sees copies of its own).
     */
    @Test
    public void exitEndsTheMidlet() throws Throwable {
        Play.backToTitle();
        ClassLoader system = MIDlet.class.getClassLoader();
        final Class bridge = Class.forName("org.microemu.MIDletBridge", true, system);
        final Class emulatorType = Class.forName("org.microemu.MicroEmulator", true, system);
        final Object emulator = bridge.getMethod("getMicroEmulator").invoke(null);
        final Object[] ended = new Object[1];
        final GameMidlet[] fresh = new GameMidlet[1];
        final Throwable[] failure = new Throwable[1];
        GameMidlet game = MainCanvas.instance.midlet;
        Object recorder = Proxy.newProxyInstance(system, new Class[] {emulatorType}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("notifyDestroyed")) {
                    ended[0] = args[0].getClass().getMethod("getMIDlet").invoke(args[0]);
                    return null;
                }
                return m.getName().equals("destroyMIDletContext") ? null : m.invoke(emulator, args);
            }
        });
        bridge.getMethod("setMicroEmulator", emulatorType).invoke(null, recorder);
        try {
            Thread user = new Thread() {
                public void run() {
                    try {
                        fresh[0] = new GameMidlet();
                        MainCanvas.instance.midlet = fresh[0];
                        Play.titleItem(5);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }
            };
            user.start();
            user.join();
        } finally {
            bridge.getMethod("setMicroEmulator", emulatorType).invoke(null, emulator);
            MainCanvas.instance.midlet = game;
            MainCanvas.instance.start(); // 退出 stopped the loop
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        assertSame(fresh[0], ended[0]);
        int ticks = MainCanvas.tickCounter;
        long end = System.currentTimeMillis() + 5000;
        while (MainCanvas.tickCounter == ticks) {
            assertTrue("the game runs on", System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }
}
