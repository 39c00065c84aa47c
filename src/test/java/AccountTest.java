/*
 * Drives account flows end to end by pressing keys in the emulator through Play, then checks both
 * the text on screen and the account as the server stores it through Play.account. The tests cover
 * registering, logging in to the server list, changing the password and connecting through the
 * CMWAP gateway. Tests that change shared static settings (Config.localServer,
 * server.AccountHttp.replyCode and the title's network option) put them back in finally blocks, so
 * a failing wait cannot leave later tests on the wrong server, status or network.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Account requests over HTTP: register, log in to the server list, change password, CMWAP. */
@RunWith(InEmulator.class)
public class AccountTest {
    @Test
    public void registersANewAccountFromTheTitle() {
        AppUtils.deleteRecord("USR_PWD"); // as on a phone that never saved an account
        Play.register("acreg", "pw1");
        // The server keeps the password exactly as typed.
        assertEquals("pw1", Play.account("acreg").password);
        // The account is kept for the login form.
        Play.titleItem(0);
        // Title item 0 is the login form, which must already show the account just registered.
        Play.waitShown("acreg");
    }

    @Test
    public void refusesIncompleteMismatchedAndTakenRegistrations() {
        // Registering this name first makes the third attempt below collide with an existing
        // account.
        Play.register("actaken", "pw1");
        Play.titleItem(1);
        // The form's three fields are account, password and confirmation; an empty confirmation
        // counts as incomplete, and each FIRE dismisses the message box before the next fill.
        Play.fill(new String[] {"acnew", "pw1", ""});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("请输入完整信息");
        Play.key(Play.FIRE);
        Play.fill(new String[] {"acnew", "pw1", "pw2"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("两次输入的密码不一致");
        Play.key(Play.FIRE);
        Play.fill(new String[] {"actaken", "pw9", "pw9"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("该帐号已被注册");
        // None of the refused attempts creates an account or overwrites the taken one's password.
        assertFalse(Play.known("acnew"));
        assertEquals("pw1", Play.account("actaken").password);
    }

    @Test
    public void logsInToTheServerList() {
        Play.login("aclogin", "pwlogin");
        assertTrue(Play.shown().indexOf("本地服务器") >= 0);
        // Row 0, column 2 of the server table holds the game port as text, so it must equal the
        // port the server listens on.
        assertEquals(String.valueOf(server.StandInServer.gamePort), MenuController.serverTable[0][2]);
    }

    @Test
    public void refusesEmptyFieldsAWrongPasswordAndAnUnreachableServer() {
        Play.register("acrefuse", "pwright");
        Play.titleItem(0);
        Play.fill(new String[] {""});
        Play.keys(new int[] {53, 51, 42, 51}); // j, d, deleted by '*', then 3 again within a second
        // Reads the typed text from the selected widget on the first page of the top dialog.
        assertEquals("jd", ((TextInput) ((PagedDialog) Dialogs.top()).pages[0].selected).text);
        Play.fill(new String[] {"", "pwright"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("用户名不能为空!");
        Play.key(Play.FIRE);
        Play.fill(new String[] {"acrefuse", ""});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("密码不能为空!");
        Play.key(Play.FIRE);
        Play.fill(new String[] {"acrefuse", "pwwrong"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("密码错误");
        Play.key(Play.FIRE);
        // The address is saved so the finally block can restore it even if the wait fails.
        String local = Config.localServer;
        Config.localServer = "http://127.0.0.1:1/judge"; // nothing listens there
        try {
            Play.fill(new String[] {"acrefuse", "pwright"});
            Play.key(Play.SOFT_LEFT);
            Play.waitShown("连接登陆服务器失败,请重试");
        } finally {
            Config.localServer = local;
        }
        // A reply with another HTTP status than 200 is no login, though its body reads as one.
        Play.key(Play.FIRE);
        // 203 is a success-class status, yet the client must treat anything but 200 as a failed
        // login.
        server.AccountHttp.replyCode = 203;
        try {
            Play.fill(new String[] {"acrefuse", "pwright"});
            Play.key(Play.SOFT_LEFT);
            Play.waitShown("连接登陆服务器失败,请重试");
        } finally {
            server.AccountHttp.replyCode = 200;
        }
    }

    /** Reserved URL characters in the account and the password reach the server as typed. */
    @Test
    public void registersAndLogsInWithReservedCharacters() {
        // '&', '+', '%', '=' and the space would break a form-encoded request unless escaped, and
        // the stored password must match them exactly.
        Play.login("ac&r+s", "p%w&cmd=r +");
        assertEquals("p%w&cmd=r +", Play.account("ac&r+s").password);
    }

    @Test
    public void changesThePasswordFromTheServerList() {
        Play.login("acchange", "pwold");
        Play.key(Play.DOWN);
        Play.key(Play.FIRE); // 修改密码
        Play.waitShown("旧密码");
        Play.fill(new String[] {"pwold", "pw&new%", "pw&new%"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("密码修改成功");
        Play.key(Play.FIRE);
        // The test waits for state 2 before it logs in again.
        Play.waitState(2);
        assertEquals("pw&new%", Play.account("acchange").password);
        // A second login with the new password proves that the server accepts it.
        Play.login("acchange", "pw&new%");
    }

    @Test
    public void refusesAPasswordChangeWithMismatchedNewOrWrongOldPassword() {
        Play.login("acchange2", "pwold");
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitShown("旧密码");
        Play.fill(new String[] {"pwold", "pwnew", "pwnex"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("两次输入的密码不一致");
        Play.key(Play.FIRE);
        Play.fill(new String[] {"pwbad", "pwnew", "pwnew"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("原密码错误");
        // Neither refused change touches the stored password.
        assertEquals("pwold", Play.account("acchange2").password);
    }

    @Test
    public void logsInThroughTheCmwapGatewayChosenInTheKeySettings() {
        // network() starts from title item 2, so the title must be showing.
        Play.backToTitle();
        network(0); // CMWAP
        try {
            assertTrue(Config.wapGateway);
            Play.login("acwap", "pwwap");
            // The probe (request type 2) answered, so the request itself went as type 3.
            assertFalse(MenuController.useProxy);
            assertEquals(3, ServerRequest.requestType);
        } finally {
            Play.backToTitle();
            network(1);
        }
        assertFalse(Config.wapGateway);
    }

    /** Title 设置: the network row set to option (0 CMWAP, 1 CMNET), then confirmed. */
    private static void network(int option) {
        // Title item 2 opens the key settings screen as the subscreen the loops below read.
        Play.titleItem(2);
        Play.waitState(16);
        KeySettingsScreen s = MainCanvas.subScreen;
        // The loops stop once the live screen reports the wanted row and then the wanted option.
        while (s.selectedRow != 0) {
            Play.key(Play.UP);
        }
        while (s.selectedOption != option) {
            Play.key(Play.RIGHT);
        }
        // The confirming item lies three rows below the network row.
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitState(2);
    }
}
