/*
 * Returns to the title the way a fresh start does and checks that the first run showed the key
 * setup and saved it to KEYRM. It also checks the resulting soft keys, the network choice and the
 * six title menu items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartupTest {
    @Test
    public void startsFromTheMidletThroughTheKeySetupToTheTitle() {
        Play.backToTitle();
        assertTrue("first run shows the key setup", Play.keySetupShown);
        assertNotNull("the key setup is saved", AppUtils.accessRecord(true, null, "KEYRM"));
        assertEquals(-6, MainCanvas.softKeyLeft);
        assertEquals(-7, MainCanvas.softKeyRight);
        assertFalse("CMNET chosen", Config.wapGateway);
        assertEquals(6, AppUtils.menuItems.length);
    }
}
