/*
 * Drives the game through nineteen player actions in name order, each test starting where the
 * previous one left the single running MIDlet. Phone performs every step: key presses with fixed
 * frame delays, waits for screen states, and reflective reads and writes of GameCanvas statics.
 * Helpers put the game into a known state before a test checks it: choose picks a main-menu entry,
 * answer settles a dialog, newGameAtWorldSelect wipes saves, and loseBall sends a ball past the
 * paddle. Setup that writes to the game pauses the loop first, so the game thread never runs on
 * half-written values.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test for each thing a player can do in the game, numbered in the order they come. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * These are the values the menuItems array holds, not cursor positions, so choose works even
     * when an entry is missing from the menu, as Continue can be.
     */
    static final int CONTINUE = 0, NEW_GAME = 1, PICTURES = 2, HIGH_SCORE = 3, OPTIONS = 4,
            ABOUT = 5, EXIT = 6;

    /**
     * Phone.start launches the jar only on the first test and relaunches it if an earlier test
     * exited, for example after job17; every test then begins at the main menu.
     */
    @Before
    public void toMenu() throws Exception {
        Phone.start();
    }

    /** moves the main menu's cursor to an entry and selects it */
    static void choose(int item) throws Exception {
        // Eight presses are enough for the seven entries, and each press is checked before the
        // next, so the loop stops on the entry and never passes it.
        for (int i = 0; i < 8 && Phone.at("menuItems", Phone.getInt("cursor")) != item; i++)
            Phone.press(Phone.DOWN);
        // If the entry is not in the menu, this fails before FIRE could select the wrong item.
        assertEquals(item, Phone.at("menuItems", Phone.getInt("cursor")));
        Phone.press(Phone.FIRE);
    }

    /** answers the dialog on screen: yes or no */
    static void answer(boolean yes) throws Exception {
        Phone.waitFor(40);
        // The dialog holds one boolean choice, and one RIGHT press moves it to the other answer.
        if (((Boolean) Phone.get("confirmChoice")).booleanValue() != yes)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
    }

    /** a game with nothing saved, at world select */
    static void newGameAtWorldSelect() throws Exception {
        Phone.pause();
        // The records are wiped while the game is paused, so nothing saved by earlier tests
        // changes the new game.
        Phone.call("deleteRecords");
        Phone.call("loadThen", Integer.valueOf(21));
        Phone.resume();
        Phone.waitFor(21);
    }

    /** drops the ball below the paddle, away from it */
    static void loseBall() throws Exception {
        Phone.pause();
        // A ball held on the paddle would stay there, so grabbing is turned off before the ball is
        // moved.
        Phone.set(Phone.paddle(), "grabbedIndex", Integer.valueOf(-1));
        // The paddle goes to the right while the ball, at x 4000, sits low and falls, so the
        // paddle cannot reach it.
        Phone.set(Phone.paddle(), "x", Integer.valueOf(26000));
        Phone.put("ballPosX", 0, Integer.valueOf(4000));
        Phone.put("ballPosY", 0, Integer.valueOf(32000));
        Phone.put("ballVelY", 0, Integer.valueOf(900));
        Phone.resume();
    }

    @Test
    public void job01StartUp() throws Exception {
        Phone.restart();
        // Going by Phone.boot's order, 121 is the sound question, so the test waits for it after
        // restart.
        Phone.waitFor(36);
        Phone.waitFor(121);
        // LEFT then FIRE on the question must leave sound on; boot presses FIRE alone.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(((Boolean) Phone.get("soundOn")).booleanValue());
        Phone.waitFor(120);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
    }

    @Test
    public void job02NewGame() throws Exception {
        // A non-zero score makes the reset to 0 checked below visible.
        Phone.set("score", Long.valueOf(5000));
        // Earlier tests may have started a game, and then New Game first asks for confirmation
        // with dialog 167.
        if (((Boolean) Phone.get("gameStarted")).booleanValue()) {
            choose(NEW_GAME);
            Phone.waitFor(40);
            assertEquals(167, Phone.getInt("dialogMessage"));
            answer(true);
        } else {
            choose(NEW_GAME);
        }
        Phone.waitFor(34);
        assertEquals(0L, ((Long) Phone.get("score")).longValue());
        // Four FIRE presses skip the story pages before world select, which is screen 21.
        for (int page = 0; page < 4; page++)
            Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        Phone.menu();
        // The game just started, so New Game must now ask for confirmation.
        choose(NEW_GAME);
        Phone.waitFor(40);
        assertEquals(167, Phone.getInt("dialogMessage"));
    }

    @Test
    public void job03PlayALevel() throws Exception {
        newGameAtWorldSelect();
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        Phone.waitFor(112);
        // FIRE is pressed until the level reaches screen 5, where phase is still 0 before the
        // cards.
        while (Phone.state() != 5)
            Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt("phase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(33);
        while (Phone.state() == 33)
            Phone.press(Phone.FIRE);
        assertEquals(2, Phone.getInt("phase"));
        // Holding RIGHT for six frames must move the paddle, and FIRE must release the ball, so
        // grabbedIndex becomes -1.
        int x = Phone.paddleInt("x");
        Phone.hold(Phone.RIGHT, 6);
        assertTrue(Phone.paddleInt("x") > x);
        Phone.press(Phone.FIRE);
        assertEquals(-1, Phone.paddleInt("grabbedIndex"));
        long time = ((Long) Phone.get("timeLeftMillis")).longValue();
        // Waits up to 100 frames for the first brick hit; meanwhile the timer must run down and no
        // life may be lost.
        for (int i = 0; i < 100 && ((Long) Phone.get("score")).longValue() == 0; i++)
            Phone.frames(1);
        assertTrue(((Long) Phone.get("score")).longValue() > 0);
        assertTrue(((Long) Phone.get("timeLeftMillis")).longValue() < time);
        assertEquals(5, Phone.getInt("lives"));
    }

    @Test
    public void job04ClearALevel() throws Exception {
        Phone.play(0);
        // An empty grid acts as if the last brick broke, so the level must end and go on to the
        // next one, which is 1.
        Phone.clearGrid();
        Phone.waitFor(53);
        Phone.waitFor(42);
        Phone.press(Phone.FIRE);
        Phone.waitFor(14);
        Phone.press(Phone.FIRE);
        Phone.waitFor(111);
        assertEquals(1, Phone.getInt("levelIndex"));
        while (Phone.state() == 111)
            Phone.press(Phone.FIRE);
        Phone.waitFor(113);
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        // After the result screens, level select stands on level 1, the next level.
        assertEquals(1, Phone.getInt("selectedLevel"));
    }

    @Test
    public void job05FailAChallenge() throws Exception {
        Phone.play(0);
        // GameData.modes[0] is 0, so losing one ball fails the level's challenge.
        assertEquals(0, Phone.getInt("gameMode"));
        loseBall();
        Phone.waitFor(33);
        while (Phone.state() == 33)
            Phone.press(Phone.FIRE);
        // Answering yes leads to screen 13 for a retry; the second failure is answered no and goes
        // back to world select, 21.
        answer(true);
        Phone.waitFor(13);
        Phone.play(0);
        loseBall();
        Phone.waitFor(33);
        while (Phone.state() == 33)
            Phone.press(Phone.FIRE);
        answer(false);
        Phone.waitFor(21);
    }

    @Test
    public void job06Items() throws Exception {
        // In level 2 the mode is 2, where items must not fall; each item is spawned just above the
        // paddle, so it is caught at once.
        Phone.play(2);
        Object paddle = Phone.paddle();
        for (int kind = 0; kind < 14; kind++) {
            Phone.pause();
            int lives = Phone.getInt("lives");
            int level = Phone.paddleInt("level");
            int balls = Phone.getInt("ballsInPlay");
            int speedBonus = Phone.getInt("speedBonus");
            long score = ((Long) Phone.get("score")).longValue();
            // The popup flag is cleared first, so the assertion below proves the catch showed that
            // item's popup.
            Phone.put("achievements", kind, Boolean.FALSE);
            // Item codes start at 1, so kind k is item k + 1.
            Phone.call("spawnItem", Integer.valueOf(kind + 1), Integer.valueOf(Phone.paddleInt("x")),
                    Integer.valueOf(Phone.paddleInt("y") - 512));
            Phone.call("updateItems");
            // One updateItems call must catch the item, leaving no items in flight.
            assertEquals(0, Phone.getInt("itemCount"));
            assertTrue("popup of item " + kind + " shown once", Phone.flag("achievements", kind));
            int flags = Phone.paddleInt("flags");
            switch (kind) {
            case 0: assertEquals(lives + 1, Phone.getInt("lives")); break;
            case 1: assertEquals(speedBonus + 1, Phone.getInt("speedBonus")); break;
            case 2: assertEquals(speedBonus - 1, Phone.getInt("speedBonus")); break;
            case 3: assertTrue((flags & 2) != 0); break;
            case 4: assertEquals(level - 1, Phone.paddleInt("level")); break;
            case 5: assertEquals(balls + 2, Phone.getInt("ballsInPlay")); break;
            case 6: assertEquals(level + 1, Phone.paddleInt("level")); break;
            case 7: assertEquals(2560, Phone.at("ballWidth", 0)); break;
            case 8: assertTrue((flags & 16) != 0); break;
            case 9: assertTrue(((Boolean) Phone.get("boostFlag")).booleanValue()); break;
            case 10: assertTrue((flags & 1024) != 0); break;
            // For example, kind 11 adds exactly 800 to the score.
            case 11: assertEquals(score + 800, ((Long) Phone.get("score")).longValue()); break;
            case 12: assertEquals(2561, Phone.at("ballWidth", 0)); break;
            case 13: assertTrue((flags & 8) != 0); break;
            }
            Phone.resume();
        }
        // Kind 13, the last caught, sets paddle flag 8, so the FIRE below must shoot a laser and
        // set lastLaserShot.
        Phone.set(paddle, "grabbedIndex", Integer.valueOf(-1));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.field(paddle.getClass(), "lastLaserShot").getLong(null) > 0);
    }

    @Test
    public void job07SpecialBricks() throws Exception {
        Phone.play(3);
        Object paddle = Phone.paddle();
        Phone.pause();
        // Flag 8 is the flag item 14 gives in job06, so FIRE shoots from the paddle at x 71 << 8.
        Phone.callOn(paddle, "setFlags", Integer.valueOf(8));
        Phone.set(paddle, "x", Integer.valueOf(71 << 8));
        // Clearing lastShotLeft pins which side the first shot comes from, so it goes up the
        // column the test aims at.
        Phone.field(paddle.getClass(), "lastShotLeft").setBoolean(null, false);
        Phone.set(paddle, "grabbedIndex", Integer.valueOf(-1));
        // The ball is moved out of the way, so only the laser can break the brick.
        Phone.put("ballPosY", 0, Integer.valueOf(14000));
        Phone.resume();
        Phone.press(Phone.FIRE);
        // the laser hits the blast brick; the blast turns the empty row below into bricks
        for (int i = 0; i < 50 && (Phone.cell(5, 3) != 0 || ((Byte) Phone.get("blastKind")).byteValue() >= 0); i++)
            Phone.frames(1);
        // After the blast, cell (5, 3) is empty and row 4 holds the brick codes 1, 23 and 9, with
        // fill 14 at (8, 4).
        assertEquals(0, Phone.cell(5, 3));
        assertEquals(1, Phone.cell(0, 4));
        assertEquals(23, Phone.cell(2, 4));
        assertEquals(9, Phone.cell(8, 4));
        assertEquals(14, ((byte[][]) Phone.get("gridFill"))[8][4]);
    }

    @Test
    public void job08LoseABall() throws Exception {
        Phone.play(1);
        int lives = Phone.getInt("lives");
        loseBall();
        Phone.waitFor(52);
        Phone.waitFor(5);
        Phone.frames(2);
        // Losing a ball takes one life and puts a new ball on the paddle, so grabbedIndex is 0.
        assertEquals(lives - 1, Phone.getInt("lives"));
        assertEquals(0, Phone.paddleInt("grabbedIndex"));
        // With one life left, losing the ball ends the game with dialog 32; yes restarts at level
        // select with 5 lives.
        Phone.set("lives", Integer.valueOf(1));
        loseBall();
        Phone.waitFor(40);
        assertEquals(32, Phone.getInt("dialogMessage"));
        answer(true);
        Phone.waitFor(13);
        assertEquals(0, Phone.getInt("selectedLevel"));
        assertEquals(5, Phone.getInt("lives"));
        Phone.play(1);
        Phone.set("lives", Integer.valueOf(1));
        loseBall();
        // Answering no here must return to screen 20, the main menu.
        answer(false);
        Phone.waitFor(20);
    }

    @Test
    public void job09BonusCollectible() throws Exception {
        Phone.play(0);
        Phone.pause();
        // With the level's bonus not yet taken, hitting cell (7, 5) drops the bonus, which gives
        // dropY a positive value.
        Phone.put("levelDone", 0, Boolean.FALSE);
        Phone.call("hitCell", Integer.valueOf(7), Integer.valueOf(5), Boolean.FALSE, Integer.valueOf(0),
                Boolean.FALSE);
        assertTrue(Phone.getInt("dropY") > 0);
        // The paddle is moved 1024 to the right of the drop, still under it, so the drop is
        // caught; dropY then returns to -1.
        Phone.set(Phone.paddle(), "x", Integer.valueOf(Phone.getInt("dropX") + 1024));
        long score = ((Long) Phone.get("score")).longValue();
        Phone.resume();
        for (int i = 0; i < 100 && Phone.getInt("dropY") != -1; i++)
            Phone.frames(1);
        assertTrue(Phone.flag("levelDone", 0));
        // Catching it marks levelDone[0], shows popup 124 and adds at least 1500 points.
        assertEquals(124, Phone.getInt("popupIndex"));
        assertTrue(((Long) Phone.get("score")).longValue() >= score + 1500);
    }

    @Test
    public void job10Versus() throws Exception {
        Phone.play(11);
        // Level 11 is endless, with a computer paddle at y 3584 near the top.
        assertTrue(((Boolean) Phone.get("endlessMode")).booleanValue());
        Object computer = Phone.get("paddle2");
        assertEquals(3584, ((Integer) Phone.get(computer, "y")).intValue());
        Phone.press(Phone.FIRE);
        Phone.pause();
        // Four wins are preset, so one more point makes five.
        Phone.set("winCount", Integer.valueOf(4));
        // The ball is put on the half away from the computer paddle, comparing its x with 16384,
        // so the computer misses.
        Phone.put("ballPosX", 0, Integer.valueOf(((Integer) Phone.get(computer, "x")).intValue() > 16384 ? 4000 : 28000));
        Phone.put("ballPosY", 0, Integer.valueOf(3700));
        Phone.put("ballVelY", 0, Integer.valueOf(-900));
        Phone.resume();
        // the fifth point drops the bonus; the win waits until it is caught or, here, missed
        for (int i = 0; i < 100 && Phone.getInt("winCount") < 5; i++)
            Phone.frames(1);
        Phone.pause();
        assertTrue(Phone.getInt("dropY") > -1);
        Phone.put("levelDone", 3, Boolean.FALSE);
        // The player's paddle is moved to the other half from the drop, so the bonus is missed.
        Phone.set(Phone.paddle(), "x", Integer.valueOf(Phone.getInt("dropX") > 16384 ? 6000 : 26000));
        Phone.resume();
        Phone.waitFor(53);
        assertEquals(5, Phone.getInt("winCount"));
        assertEquals(-1, Phone.getInt("dropY"));
        // A missed bonus leaves levelDone[3] false, yet the win still counts.
        assertFalse(Phone.flag("levelDone", 3));
        Phone.waitFor(111);
        while (Phone.state() == 111)
            Phone.press(Phone.FIRE);
        Phone.waitFor(113);
        // Winning this last level sets allCleared, and the next screen offers soft keys 8 and 0.
        assertTrue(((Boolean) Phone.get("allCleared")).booleanValue());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt("softKeyRight"));
        assertEquals(8, Phone.getInt("softKeyLeft"));
        Phone.set("shieldActive", Boolean.TRUE);
        // Replaying the level must turn off the shield set above.
        Phone.play(11);
        assertFalse(((Boolean) Phone.get("shieldActive")).booleanValue());
        Phone.press(Phone.FIRE);
        // At four losses, one more lost ball gives dialog 33.
        Phone.set("loseCount", Integer.valueOf(4));
        loseBall();
        Phone.waitFor(40);
        assertEquals(33, Phone.getInt("dialogMessage"));
    }

    @Test
    public void job11Worlds() throws Exception {
        newGameAtWorldSelect();
        // The second world costs unlockCosts[1]; with 30000 points dialog 197 offers it, and after
        // paying 20000 the score is 10000.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(116);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(21);
        Phone.set("score", Long.valueOf(30000));
        Phone.press(Phone.FIRE);
        Phone.waitFor(40);
        assertEquals(197, Phone.getInt("dialogMessage"));
        answer(true);
        Phone.waitFor(28);
        Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        // unlockMask 3 has bits 0 and 1 set, so the second world is open beside the first.
        assertEquals(3, Phone.getInt("unlockMask"));
        assertEquals(30000 - unlockCostOfWorld(1), ((Long) Phone.get("score")).longValue());
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        // The new world's first level is 4, since levels are numbered tier * 4 + level.
        assertEquals(4, Phone.getInt("selectedLevel"));
    }

    static int unlockCostOfWorld(int world) throws Exception {
        // GameData is loaded through the jar's own class loader, so the cost comes from the
        // running game's copy.
        Class data = Phone.game.getClassLoader().loadClass("GameData");
        return ((int[]) data.getField("unlockCosts").get(null))[world];
    }

    @Test
    public void job12Pictures() throws Exception {
        Phone.pause();
        Phone.call("deleteRecords");
        // Both bonuses were caught and level 1 is done, so pictures 0 and 1 are for sale.
        Phone.put("starCollected", 0, Boolean.TRUE);
        Phone.put("starCollected", 1, Boolean.TRUE);
        Phone.put("levelDone", 1, Boolean.TRUE);
        Phone.set("score", Long.valueOf(20000));
        Phone.resume();
        Phone.menu();
        choose(PICTURES);
        Phone.waitFor(115);
        Phone.press(Phone.FIRE);
        Phone.waitFor(114);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("levelUnlocked", 0));
        // Buying picture 0 took 15000, leaving 5000 of the 20000.
        assertEquals(5000L, ((Long) Phone.get("score")).longValue());
        assertEquals(1, Phone.getInt("imageIndex"));
        // a picture whose bonus was caught costs half; a score of just the price buys it
        Phone.set("score", Long.valueOf(10000));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("levelUnlocked", 1));
        assertEquals(0L, ((Long) Phone.get("score")).longValue());
        assertEquals(2, Phone.getInt("imageIndex"));
    }

    @Test
    public void job13Pause() throws Exception {
        Phone.play(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(7);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        // the emulator's window minimized and restored
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Phone.frames(3);
        assertEquals(7, Phone.state());
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("cursor"));
        boolean sound = ((Boolean) Phone.get("soundOn")).booleanValue();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, ((Boolean) Phone.get("soundOn")).booleanValue());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The last pause entry asks with dialog 166; no returns to 7, and the entry to its left
        // asks with 38, where yes goes to the menu.
        Phone.waitFor(40);
        assertEquals(166, Phone.getInt("dialogMessage"));
        answer(false);
        Phone.waitFor(7);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(40);
        assertEquals(38, Phone.getInt("dialogMessage"));
        answer(true);
        Phone.waitFor(20);
    }

    @Test
    public void job14Options() throws Exception {
        choose(OPTIONS);
        Phone.waitFor(47);
        boolean sound = ((Boolean) Phone.get("soundOn")).booleanValue();
        Phone.press(Phone.FIRE);
        assertEquals(!sound, ((Boolean) Phone.get("soundOn")).booleanValue());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(23);
        // Each SOFT_LEFT moves to the next of seven help pages, so cursor follows page; the
        // seventh press returns to options.
        for (int page = 1; page < 7; page++) {
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(page, Phone.getInt("cursor"));
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(47);
    }

    @Test
    public void job15HighScore() throws Exception {
        Phone.set("score", Long.valueOf(77777));
        // highScore starts below the score, so opening the table must raise it to 77777.
        Phone.field(Phone.game, "highScore").setLong(null, 100);
        choose(HIGH_SCORE);
        Phone.waitFor(43);
        Phone.frames(2);
        assertEquals(77777L, Phone.field(Phone.game, "highScore").getLong(null));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(20);
    }

    @Test
    public void job16About() throws Exception {
        choose(ABOUT);
        Phone.waitFor(24);
        Phone.frames(2);
        // versionText is set when the About screen is drawn, so two frames pass before the read.
        assertEquals("1.0.0", Phone.get("versionText"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(20);
    }

    @Test
    public void job17Exit() throws Exception {
        choose(EXIT);
        Phone.waitFor(40);
        assertEquals(166, Phone.getInt("dialogMessage"));
        answer(true);
        // After yes, the MIDlet must stop within 100 frames, so running turns false.
        for (int i = 0; i < 100 && Phone.running(); i++)
            Phone.frames(1);
        assertFalse(Phone.running());
    }

    @Test
    public void job18Continue() throws Exception {
        // The game is paused while score, lives and gameStarted are set, so they are saved
        // together; Phone runs with an in-memory record store, which keeps the save across the
        // relaunch.
        Phone.pause();
        Phone.set("score", Long.valueOf(4242));
        Phone.set("gameStarted", Boolean.TRUE);
        Phone.set("lives", Integer.valueOf(3));
        Phone.resume();
        Phone.restart();
        Phone.boot();
        assertEquals(4242L, ((Long) Phone.get("score")).longValue());
        assertEquals(3, Phone.getInt("lives"));
        Phone.menu();
        // A saved game puts the cursor on Continue, and FIRE goes on to world select.
        assertEquals(CONTINUE, Phone.at("menuItems", Phone.getInt("cursor")));
        Phone.press(Phone.FIRE);
        Phone.waitFor(21);
    }

    @Test
    public void job19Cheat() throws Exception {
        long score = ((Long) Phone.get("score")).longValue();
        // The keys 1, 9, 7, 3 and # add 100000 to the score from the main menu.
        Phone.press('1');
        Phone.press('9');
        Phone.press('7');
        Phone.press('3');
        Phone.press(Phone.HASH);
        assertEquals(score + 100000, ((Long) Phone.get("score")).longValue());
        Phone.play(0);
        // In play, 0 reaches screen 53, the screen a cleared grid reaches in job04.
        Phone.press('0');
        Phone.waitFor(53);
    }
}
