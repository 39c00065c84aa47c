import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside MicroEmulator: the game starts once per JVM from GameMidlet (with the
 * stand-in servers on test ports), and each test method runs on a copy of the test class loaded by
 * the emulator's MIDlet class loader, so that the test reaches the game's own classes and the game
 * finds its resources. Test classes run this way use no @Before/@After methods.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;

    public InEmulator(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static synchronized ClassLoader midletLoader() throws Exception {
        if (midletLoader == null) {
            // Ports may be set with -Dstandin.http / -Dstandin.game, so that two runs can share a machine.
            int http = Integer.getInteger("standin.http", 18080).intValue();
            server.StandInServer.start(http, Integer.getInteger("standin.game", 19000).intValue());
            // game.jad with its LocalServer on the test's account server port.
            java.io.File jad = java.io.File.createTempFile("test", ".jad");
            jad.deleteOnExit();
            String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("game.jad")), "UTF-8");
            java.nio.file.Files.write(jad.toPath(), text.replaceFirst("(LocalServer: \\S*:)\\d+",
                    "$1" + http).getBytes("UTF-8"));
            org.microemu.app.Headless.main(new String[] {"GameMidlet", "--propertiesjad", jad.getPath(),
                    "--rms", "memory"});
            midletLoader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // Tests and the running stand-in share one copy of package server: the MIDlet loader
            // takes those classes from its parent.
            java.io.File dir = new java.io.File(server.World.class.getResource("World.class").toURI()).getParentFile();
            for (String name : dir.list()) {
                if (name.endsWith(".class")) {
                    ((org.microemu.app.classloader.MIDletClassLoader) midletLoader).disableClassPreporcessing(
                            "server." + name.substring(0, name.length() - ".class".length()));
                }
            }
            // Every test starts after the start-up: logos, loading, the first-run key setup, title.
            midletLoader.loadClass("Play").getMethod("toTitle").invoke(null);
        }
        return midletLoader;
    }

    protected Object createTest() throws Exception {
        return midletLoader().loadClass(getTestClass().getName()).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
