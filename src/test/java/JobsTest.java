import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test for each job of the game a player can do, in the order of JOBS.md. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static final int CONTINUE = 0, NEW_GAME = 1, PICTURES = 2, HIGH_SCORE = 3, OPTIONS = 4,
            ABOUT = 5, EXIT = 6;

    @Before
    public void toMenu() throws Exception {
        Phone.start();
    }

    /** moves the main menu's cursor to an entry and selects it */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 8 && Phone.at("menuItems", Phone.getInt("cursor")) != item; i++)
            Phone.press(Phone.DOWN);
        assertEquals(item, Phone.at("menuItems", Phone.getInt("cursor")));
        Phone.press(Phone.FIRE);
    }

    /** answers the dialog on screen: yes or no */
    static void answer(boolean yes) throws Exception {
        Phone.waitFor(40);
        if (((Boolean) Phone.get("confirmChoice")).booleanValue() != yes)
            Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
    }

    /** drops the ball below the paddle, away from it */
    static void loseBall() throws Exception {
        Phone.pause();
        Phone.set(Phone.paddle(), "grabbedIndex", Integer.valueOf(-1));
        Phone.set(Phone.paddle(), "x", Integer.valueOf(26000));
        Phone.put("ballPosX", 0, Integer.valueOf(4000));
        Phone.put("ballPosY", 0, Integer.valueOf(32000));
        Phone.put("ballVelY", 0, Integer.valueOf(900));
        Phone.resume();
    }

    @Test
    public void job01StartUp() throws Exception {
        Phone.restart();
        Phone.waitFor(36);
        Phone.waitFor(121);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(((Boolean) Phone.get("soundOn")).booleanValue());
        Phone.waitFor(120);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
    }

    @Test
    public void job02NewGame() throws Exception {
        Phone.set("score", Long.valueOf(5000));
        if (((Boolean) Phone.get("altLayout")).booleanValue()) {
            choose(NEW_GAME);
            Phone.waitFor(40);
            assertEquals(167, Phone.getInt("dialogMessage"));
            answer(true);
        } else {
            choose(NEW_GAME);
        }
        Phone.waitFor(34);
        assertEquals(0L, ((Long) Phone.get("score")).longValue());
        for (int page = 0; page < 4; page++)
            Phone.press(Phone.FIRE);
        Phone.waitFor(21);
        Phone.menu();
        choose(NEW_GAME);
        Phone.waitFor(40);
        assertEquals(167, Phone.getInt("dialogMessage"));
    }

    @Test
    public void job03PlayALevel() throws Exception {
        Phone.pause();
        Phone.call("deleteRecords");
        Phone.call("loadThen", Integer.valueOf(21));
        Phone.resume();
        Phone.waitFor(21);
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        Phone.waitFor(112);
        while (Phone.state() != 5)
            Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt("phase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(33);
        while (Phone.state() == 33)
            Phone.press(Phone.FIRE);
        assertEquals(2, Phone.getInt("phase"));
        int x = Phone.paddleInt("x");
        Phone.hold(Phone.RIGHT, 6);
        assertTrue(Phone.paddleInt("x") > x);
        Phone.press(Phone.FIRE);
        assertEquals(-1, Phone.paddleInt("grabbedIndex"));
        long time = ((Long) Phone.get("timeLeftMillis")).longValue();
        for (int i = 0; i < 100 && ((Long) Phone.get("score")).longValue() == 0; i++)
            Phone.frames(1);
        assertTrue(((Long) Phone.get("score")).longValue() > 0);
        assertTrue(((Long) Phone.get("timeLeftMillis")).longValue() < time);
        assertEquals(5, Phone.getInt("lives"));
    }

    @Test
    public void job04ClearALevel() throws Exception {
        Phone.play(0);
        Phone.pause();
        byte[][] grid = (byte[][]) Phone.get("grid");
        for (int x = 0; x < grid.length; x++)
            for (int y = 0; y < grid[x].length; y++)
                grid[x][y] = 0;
        Phone.set("mapDirty", Boolean.TRUE);
        Phone.resume();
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
        assertEquals(1, Phone.getInt("selectedLevel"));
    }

    @Test
    public void job05FailAChallenge() throws Exception {
        Phone.play(0);
        assertEquals(0, Phone.getInt("gameMode"));
        loseBall();
        Phone.waitFor(33);
        while (Phone.state() == 33)
            Phone.press(Phone.FIRE);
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
        Phone.play(2);
        Object paddle = Phone.paddle();
        for (int kind = 0; kind < 14; kind++) {
            Phone.pause();
            int lives = Phone.getInt("lives");
            int level = Phone.paddleInt("level");
            int balls = Phone.getInt("ballsInPlay");
            int speedBonus = Phone.getInt("speedBonus");
            long score = ((Long) Phone.get("score")).longValue();
            Phone.call("spawnBall", Integer.valueOf(kind + 1), Integer.valueOf(Phone.paddleInt("x")),
                    Integer.valueOf(Phone.paddleInt("y") - 512));
            Phone.call("updateBalls");
            assertEquals(0, Phone.getInt("ballCount"));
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
            case 11: assertEquals(score + 800, ((Long) Phone.get("score")).longValue()); break;
            case 12: assertEquals(2561, Phone.at("ballWidth", 0)); break;
            case 13: assertTrue((flags & 8) != 0); break;
            }
            Phone.resume();
        }
        Phone.set(paddle, "grabbedIndex", Integer.valueOf(-1));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.field(paddle.getClass(), "lastLaserShot").getLong(null) > 0);
    }
}
