/*
 * JUnit tests that run the game client in the emulator and drive it the way a user would, through
 * Play's key presses. Each test first enters the game with its own account and character name,
 * then checks the client's static state in PlayerData, EntityManager, TileMap, Config, MainCanvas
 * and the dialogs. Server-side effects are made either through a second login over RawClient or by
 * sending messages from server.World while holding World.LOCK. Because client and server run on
 * their own threads, results are awaited by polling every 50 ms (10 ms for frames) until a WAIT
 * deadline, and a timeout fails the assertion inside the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The world in play: the map's units and the player, walking, targets, display quality, the
 * world map, NPC positions, the message log, death and revive. The stand-in's home map 1 (新手村)
 * has its spawn at cell (20,20) = pixel (400,205), NPCs 101 村长 (18,17) and 102 商人 (22,17),
 * monsters 201 野兔 (26,24) and 202 灰狼 (14,26), nodes 301-303, and solid tiles at (10..12,20).
 */
@RunWith(InEmulator.class)
public class WorldTest {
    /**
     * Deadline in milliseconds for every polling loop here; past it, the loop's assertTrue fails
     * instead of the test hanging.
     */
    private static final long WAIT = 20000;

    @Test
    public void theMapShowsItsNpcsMonstersAndNodesAroundThePlayer() {
        Play.enterGame("w3map", "W3Map");
        PlayerData p = PlayerData.getInstance();
        assertEquals(Play.character("W3Map").id, p.id);
        assertEquals("W3Map", p.name);
        // Type codes checked across these tests: 4 for our own player, 1 for another player, 2 for
        // a monster, 3 for an NPC and 5 for a node.
        assertEquals(4, p.type);
        assertTrue("the player is a unit of the map", EntityManager.entities.contains(p));
        assertEquals("\u65b0\u624b\u6751", TileMap.mapName);
        // The map's units are looked up by id with polling, since they need not be present the
        // moment enterGame returns.
        Entity npc = waitEntity(101);
        assertEquals(3, npc.type);
        assertEquals("\u6751\u957f", npc.name);
        assertEquals("NPC stands on its cell (first index tileX)", 18, npc.tileX);
        assertEquals(17, npc.tileY);
        Entity monster = waitEntity(201);
        assertEquals(2, monster.type);
        assertEquals("\u91ce\u5154", monster.name);
        assertEquals(26, monster.tileX);
        assertEquals(24, monster.tileY);
        Entity node = waitEntity(301);
        assertEquals(5, node.type);
        assertEquals("\u77ff\u7c7b", node.name);
        assertEquals(30, node.tileX);
        assertEquals(12, node.tileY);
    }

    @Test
    public void anotherPlayerOnTheMapAppearsMovesSeesOurStepsAndLeaves() throws Exception {
        Play.enterGame("w3two", "W3Two");
        // A second character logged in over its own connection; its id is the id of its unit on
        // our client.
        RawClient other = RawClient.enter("w3twoPeer", "W3TwoPeer");
        try {
            Entity unit = waitEntity(other.id);
            assertEquals(1, unit.type);
            assertEquals("W3TwoPeer", unit.name);
            int x = unit.x + 12;
            // The peer sends a new position 12 pixels to the right under 0x02000100, and the loop
            // below waits until our copy of its unit reaches that x.
            other.send(0x02000100, new server.Out().i(x).i(unit.y).toBytes());
            long end = System.currentTimeMillis() + WAIT;
            while (unit.x != x) {
                assertTrue("the other player walks to " + x + ", is at " + unit.x, System.currentTimeMillis() < end);
                Play.pause(50);
            }
            PlayerData p = PlayerData.getInstance();
            step(Play.RIGHT);
            // Our step must reach the peer as 0x02000380 carrying our id and the client's position
            // after the step, in that order.
            DataInputStream in = other.waitFor(0x02000380);
            assertEquals(p.id, in.readInt());
            assertEquals(p.x, in.readInt());
            assertEquals(p.y, in.readInt());
        } finally {
            // Closed in finally so the peer logs out even on failure; waitGone then checks that
            // its unit is removed from our map.
            other.close();
        }
        waitGone(other.id);
    }

    @Test
    public void walkingStepsSixPixelsTheViewFollowsAndASolidTileStopsIt() {
        Play.enterGame("w3walk", "W3Walk");
        PlayerData p = PlayerData.getInstance();
        // Spawn cell (20,20) gives x = 10*(20-20)+400 = 400 and y = 5*(20+20)+5 = 205, the same
        // mapping walkTo uses.
        assertEquals(400, p.x);
        assertEquals(205, p.y);
        step(Play.LEFT);
        // One step left moves 6 pixels: 400 - 6 = 394.
        assertEquals(394, p.x);
        step(50); // 2 = up
        assertEquals(199, p.y);
        // The view's left edge is half a screen left of the player, so the player stays centred
        // horizontally.
        assertEquals("the view is centred on the player", p.x - (MainCanvas.screenWidth >> 1), TileMap.scrollX);
        for (int i = 0; i < 13; i++) {
            step(Play.LEFT);
        }
        for (int i = 0; i < 5; i++) {
            step(Play.UP);
        }
        // Fourteen left steps in all give 400 - 14*6 = 316; six up steps (key 50 plus five UP)
        // give 205 - 6*6 = 169.
        assertEquals(316, p.x);
        assertEquals(169, p.y);
        // That position lies in cell (12,21), next to the solid cell (12,20) above it.
        assertEquals(12, p.tileX);
        assertEquals(21, p.tileY);
        assertTrue(TileMap.isSolid(12, 20));
        step(Play.UP);
        assertEquals("the step onto the solid cell (12,20) is refused", 169, p.y);
        // The server's copy of the character must end at the same pixel position as the client.
        waitServerPosition("W3Walk", 316, 169);
    }

    @Test
    public void fireCyclesTheTargetsAndTheLeftKeyActsOnTheTarget() throws Exception {
        Play.enterGame("w3tgt", "W3Tgt");
        RawClient friend = RawClient.enter("w3tgtSame", "W3TgtSame");
        RawClient enemy = enemy("w3tgtOther", "W3TgtOther");
        try {
            waitEntity(friend.id);
            waitEntity(enemy.id);
            waitEntity(101);
            PlayerData p = PlayerData.getInstance();
            // One round of FIRE visits every unit in range once, the player (no target) included.
            int seen = 0;
            for (int i = 0; i < EntityManager.entities.size(); i++) {
                Play.key(Play.FIRE);
                int id = EntityManager.selected.id;
                // Each id sets its own bit: 1 NPC 101, 2 monster 201, 4 the friend, 8 the enemy,
                // 16 ourselves; 31 means all five were selected at least once.
                seen |= id == 101 ? 1 : id == 201 ? 2 : id == friend.id ? 4 : id == enemy.id ? 8 : id == p.id ? 16 : 0;
                // Monster 202 and the nodes in 300..400 must never become the target.
                assertTrue("out of range: " + id, id != 202 && (id < 300 || id > 400));
            }
            assertEquals(31, seen);

            // Play.select sets the target directly, without cycling with FIRE.
            Play.select(friend.id);
            Play.key(Play.SOFT_LEFT);
            assertNotNull("the target menu opens for a player of our group", HudRenderer.getInstance().menu);
            assertEquals("\u67e5\u770b", HudRenderer.getInstance().menu.getSelectedText());
            // Opening the menu also records the target's id in MainCanvas.selectedTargetId.
            assertEquals(friend.id, MainCanvas.selectedTargetId);
            // The right soft key closes the target menu again.
            Play.key(Play.SOFT_RIGHT);
            assertNull(HudRenderer.getInstance().menu);

            Play.select(enemy.id);
            // The enemy's character was created with race 2 in enemy(), which puts it in the other
            // group.
            Play.key(Play.SOFT_LEFT);
            assertNull("no menu for another group's player", HudRenderer.getInstance().menu);

            Play.select(101);
            Play.key(Play.SOFT_LEFT);
            assertEquals("talking to the NPC names it", 101, Bag.targetId);
            Play.waitMenu(21000); // its service menu
            Play.key(Play.SOFT_RIGHT);
            // Closing the service menu leaves no dialog open.
            assertNull(Dialogs.top());
        } finally {
            friend.close();
            enemy.close();
        }
    }

    @Test
    public void keyZeroCyclesTheDisplayQuality() {
        Play.enterGame("w3qual", "W3Qual");
        int start = Config.displayMode;
        for (int i = 1; i <= 3; i++) {
            Play.key(48);
            // The mode steps 0, 1, 2 and wraps: starting at 2, three presses give 0, 1, 2, ending
            // where it began.
            int mode = (start + i) % 3;
            assertEquals(mode, Config.displayMode);
            assertTrue("the quality notice shows", Config.displayModeTicks >= 0);
            // The minimap shows in modes 0 and 1, the labels only in mode 0.
            assertEquals(mode <= 1, Config.showMinimap);
            assertEquals(mode == 0, Config.showLabels);
        }
    }

    @Test
    public void theWorldMapOpensMovesBetweenPointsAndCloses() {
        Play.enterGame("w3wmap", "W3WMap");
        // The first entry of the map submenu opens the world map, which is state 14.
        mapMenu(0);
        Play.waitState(14);
        assertEquals("\u65b0\u624b\u6751", TileMap.pointLabels[0]);
        // The world map opens on point 0, whose label is the home map's name.
        assertEquals(0, TileMap.currentPoint);
        Play.key(Play.RIGHT);
        assertEquals("right goes to the point's right neighbour", 1, TileMap.currentPoint);
        Play.key(Play.UP);
        assertEquals(2, TileMap.currentPoint);
        // Leaving the world map drops its point data and returns to state 3 with the main menu
        // still at item 6.
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(3);
        assertNull(TileMap.pointData);
        assertEquals("back in the main menu at 地图", 6, HudRenderer.getInstance().menu.selectedIndex);
    }

    @Test
    public void npcPositionsListTheMapsNpcs() {
        Play.enterGame("w3npcs", "W3Npcs");
        // The second entry of the map submenu lists the NPC positions.
        mapMenu(1);
        Play.waitShown("NPC\u4f4d\u7f6e");
        // Each NPC is listed as name(x,y) with its cell; the shown text is the failure message so
        // a miss shows what was displayed.
        assertTrue(Play.shown(), Play.shown().indexOf("\u6751\u957f(18,17)") >= 0);
        assertTrue(Play.shown(), Play.shown().indexOf("\u5546\u4eba(22,17)") >= 0);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(3);
        assertEquals("back in the main menu at 地图", 6, HudRenderer.getInstance().menu.selectedIndex);
        // After closing, the list's title is no longer on screen.
        assertEquals(-1, Play.shown().indexOf("NPC\u4f4d\u7f6e"));
    }

    @Test
    public void starOpensTheMessageLogAndBackClosesIt() {
        Play.enterGame("w3log", "W3Log");
        synchronized (server.World.LOCK) {
            for (int i = 1; i <= 20; i++) { // more lines than the box can show
                server.World.sessionOf(Play.character("W3Log")).send(0x06000380, new server.Out().str("w3 log line " + i));
            }
        }
        long end = System.currentTimeMillis() + WAIT;
        // The 20th line is expected at index 19, so the test waits until the client has stored all
        // twenty.
        while (!"w3 log line 20".equals(MessageLog.lines[19])) {
            assertTrue("the log holds them", System.currentTimeMillis() < end);
            Play.pause(50);
        }
        // Key 42 is '*', which opens the message log.
        Play.key(42);
        Play.waitShown("\u6d88\u606f\u8bb0\u5f55");
        PagedDialog log = (PagedDialog) Dialogs.top();
        String[] rows = ((TextItem) log.pages[0].children.elementAt(0)).lines;
        // For example, a dialog 248 pixels high gives (248 - 48) / 20 = 10 visible rows.
        int fit = (log.height - 48) / 20; // the rows between the title bar and the soft-key bar
        assertTrue(Play.shown(), rows.length > fit);
        int newest = java.util.Arrays.asList(rows).indexOf("w3 log line 20");
        // The newest line must be among the first fit rows, visible without scrolling.
        assertTrue("the newest line is in view: " + Play.shown(), newest >= 0 && newest < fit);
        Play.key(Play.SOFT_RIGHT);
        assertNull(Dialogs.top());
    }

    @Test
    public void deathShowsTheDeadScreenAndPoundRevivesAtTheHomeSpawn() throws Exception {
        Play.enterGame("w3dead", "W3Dead");
        PlayerData p = PlayerData.getInstance();
        Play.key(Play.LEFT);
        // The player first moves off the spawn, and the server is awaited, so the revive below
        // must really move it back.
        waitServerPosition("W3Dead", 394, 205);
        // Key 35 is '#'.
        Play.key(35);
        assertEquals("# does nothing while alive", 3, MainCanvas.instance.state);
        synchronized (server.World.LOCK) {
            // A 0x02000580 message carrying 0 brings the client to the dead screen, state 15, with
            // HP 0.
            server.World.sessionOf(Play.character("W3Dead")).send(0x02000580, new server.Out().i(0));
        }
        Play.waitState(15);
        assertEquals(0, p.hp);
        Play.key(35);
        // Pressing '#' on the dead screen leaves state 15 and play resumes in state 3, no longer
        // waiting for the server.
        Play.waitLeaving(15);
        Play.waitState(3);
        assertFalse(MainCanvas.waitingForServer);
        // The player is fetched again; the checks below hold for the current instance, which must
        // also be the one EntityManager holds under its id.
        p = PlayerData.getInstance();
        assertEquals("back at the home spawn", 400, p.x);
        assertEquals(205, p.y);
        assertEquals(p.maxHp, p.hp);
        assertSame(p, EntityManager.findById(p.id));
        waitEntity(101);
    }

    @Test
    public void walkingOntoAnExitLoadsItsMapAndItsExitLeadsBack() {
        Play.enterGame("w3exit", "W3Exit");
        PlayerData p = PlayerData.getInstance();
        // Cell (37,20) is walkTo's pixel target x = 10*17+400 = 570, y = 5*57+5 = 290.
        walkTo(37, 20); // map 1's exit to map 2
        waitMapLoaded();
        assertEquals("\u9752\u77f3\u91ce\u5916", TileMap.mapName);
        assertEquals("at map 2's spawn (4,20)", 4, p.tileX);
        // Units of the map left behind are removed, and map 2's unit 111 arrives.
        assertNull("map 1's units are gone", EntityManager.findById(101));
        assertEquals("\u5b88\u536b", waitEntity(111).name);
        walkTo(2, 20); // map 2's exit back
        waitMapLoaded();
        assertEquals("\u65b0\u624b\u6751", TileMap.mapName);
        waitEntity(101);
    }

    @Test
    public void aTeamMemberWhoseStatsHaveNotArrivedIsListedWithoutBars() {
        Play.enterGame("w3team", "W3Team");
        PlayerData p = PlayerData.getInstance();
        server.Session s;
        synchronized (server.World.LOCK) { // a mate whose max HP and MP are still 0
            s = server.World.sessionOf(Play.character("W3Team"));
            // After the bytes 1 and 2 come two member records, each an id, a name, a byte and four
            // ints; we are listed with 100/100 and 50/50, the mate with all four ints 0.
            s.send(0x06000180, new server.Out().b(1).b(2).i(p.id).str("W3Team").b(1).i(100).i(100).i(50).i(50)
                    .i(p.id + 100000).str("W3Mate").b(1).i(0).i(0).i(0).i(0));
        }
        try {
            do {
                // Key 48 is '0'; pressing until the mode is 0 or 1 reaches a quality that lists
                // the team.
                Play.key(48);
            } while (Config.displayMode > 1); // a quality that lists the team
            long end = System.currentTimeMillis() + WAIT;
            while (Config.displayModeTicks >= 0) { // counted down by the HUD paint after the list
                assertTrue("the HUD paint stops at the team list", System.currentTimeMillis() < end);
                Play.pause(50);
            }
            // The mate is the first entry of the actor list.
            assertEquals("W3Mate", ((Entity) ActorList.actors.elementAt(0)).name);
        } finally {
            synchronized (server.World.LOCK) {
                // The same message with two zero bytes is sent so the team does not stay set after
                // the test.
                s.send(0x06000180, new server.Out().b(0).b(0));
            }
        }
    }

    @Test
    public void aDuelAcceptedAfterTheChallengerLeftTheMapLeavesNoPartner() throws Exception {
        Play.enterGame("w3duel", "W3Duel");
        PlayerData p = PlayerData.getInstance();
        RawClient other = RawClient.enter("w3duelPeer", "W3DuelPeer");
        try {
            waitEntity(other.id);
            // The peer sends 0x10000100 with our id, which brings up the challenge question on our
            // client.
            other.send(0x10000100, new server.Out().i(p.id).toBytes());
            Play.waitShown("\u8981\u548c\u4f60\u5207\u78cb"); // 要和你切磋: the question for the challenge
            other.send(0x20000100, new server.Out().b(2).toBytes()); // the challenger goes to map 2
            waitGone(other.id);
            Play.key(Play.SOFT_LEFT); // 确定
            // Accepting still reaches the peer as 0x10000380 although it has left the map.
            other.waitFor(0x10000380);
            step(Play.LEFT); // the game goes on
            // With the challenger gone from the map, accepting must not leave a duel partner set.
            assertNull(p.duelPartner);
        } finally {
            other.close();
        }
    }

    // ---- helpers ----

    /** A second player of the other group (race 2), on the home map. */
    private static RawClient enemy(String user, String nick) throws Exception {
        synchronized (server.World.LOCK) {
            // The account is created only on the first call; a later call with the same user
            // reuses it and its character.
            if (server.World.accounts.get(user) == null) {
                server.Account a = new server.Account(user, "pw");
                server.World.accounts.put(user, a);
                server.World.createCharacter(a, 0, nick, 2, 1);
            }
        }
        return RawClient.enter(user, nick);
    }

    private static Entity waitEntity(int id) {
        long end = System.currentTimeMillis() + WAIT;
        Entity e;
        // Polls every 50 ms until EntityManager knows the id.
        while ((e = EntityManager.findById(id)) == null) {
            assertTrue("unit " + id + " did not appear", System.currentTimeMillis() < end);
            Play.pause(50);
        }
        return e;
    }

    /** Walks with the arrow keys, across then up or down, onto cell (gx, gy) of a 40x40 stand-in map. */
    private static void walkTo(int gx, int gy) {
        PlayerData p = PlayerData.getInstance();
        // Cell (gx, gy) maps to pixels by x = 10*(gx-gy)+400 and y = 5*(gx+gy)+5; (20,20) gives
        // the spawn (400,205).
        int x = 10 * (gx - gy) + 400;
        int y = 5 * (gx + gy) + 5;
        // At most 80 steps, and the loop ends as soon as the player stands on the cell.
        for (int i = 0; i < 80 && (p.tileX != gx || p.tileY != gy); i++) {
            // Moves across while at least one step away in x, then up or down; from 400 toward 570
            // with 6-pixel steps, 28 steps reach 568 and the 2-pixel rest switches to vertical.
            if (Math.abs(p.x - x) >= Entity.STEP) {
                step(p.x < x ? Play.RIGHT : Play.LEFT);
            } else {
                step(p.y < y ? Play.DOWN : Play.UP);
            }
        }
    }

    /** Waits until the map asked for on an exit has loaded and play goes on. */
    private static void waitMapLoaded() {
        long end = System.currentTimeMillis() + WAIT;
        // A map counts as loaded once the game is no longer paused and is back in the play state
        // 3.
        while (MainCanvas.paused || MainCanvas.instance.state != 3) {
            assertTrue("the map did not load", System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    private static void waitGone(int id) {
        long end = System.currentTimeMillis() + WAIT;
        while (EntityManager.findById(id) != null) {
            assertTrue("unit " + id + " did not leave", System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    private static void waitServerPosition(String nick, int x, int y) {
        server.GameChar c = Play.character(nick);
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            // The character's fields are read under World.LOCK; the pause happens outside it so
            // the server can go on updating them.
            synchronized (server.World.LOCK) {
                if (c.x == x && c.y == y) {
                    return;
                }
                assertTrue("server has " + c.x + "," + c.y, System.currentTimeMillis() < end);
            }
            Play.pause(50);
        }
    }

    /** A key press, then two frames of the game loop, so the world has run after it. */
    private static void step(int key) {
        Play.key(key);
        for (int n = 0; n < 2; n++) {
            // Each wait reads the frame counter, then polls every 10 ms until the game loop
            // advances it.
            int tick = MainCanvas.tickCounter;
            long end = System.currentTimeMillis() + WAIT;
            while (MainCanvas.tickCounter == tick) {
                assertTrue("the game loop stopped", System.currentTimeMillis() < end);
                Play.pause(10);
            }
        }
    }

    /** Main menu (right soft key) > 地图 (item 6) > item. */
    private static void mapMenu(int item) {
        Play.key(Play.SOFT_RIGHT);
        // Six DOWN presses move from the first item to item 6 of the main menu, and FIRE opens it.
        for (int i = 0; i < 6; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        // From the submenu's first entry, item DOWN presses pick the entry that the last FIRE
        // opens.
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }
}
