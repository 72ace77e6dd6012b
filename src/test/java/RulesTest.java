/*
 * Exercises the game's rules by driving its loop from outside through the Phone helper, which
 * reads, writes and calls the game's members by name. Most tests start a level with Phone.play,
 * hold the loop with pause, set up positions or cells, call one rule directly and check the grid,
 * score or counters, then resume so the next test finds the loop running. Cells are read as
 * Phone.cell(column, row); in the levels used here the row passed to hitCell sits two above the
 * row read back.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called in GameCanvas while its loop is held between frames. */
public class RulesTest {
    /**
     * Shared boxed zero, passed where the called member takes a ball index or a false-like int.
     */
    static final Integer ZERO = Integer.valueOf(0);

    @Before
    public void toMenu() throws Exception {
        Phone.start();
    }

    /**
     * Boxes an int so it can go through Phone's Object-typed argument lists.
     */
    static Integer i(int value) {
        return Integer.valueOf(value);
    }

    /** hits the cell at map column col, row row as a small ball coming from side */
    static int hit(int col, int row, boolean hard, int side) throws Exception {
        return ((Integer) Phone.call("hitCell", i(col), i(row), Boolean.valueOf(hard), i(side),
                Boolean.FALSE)).intValue();
    }

    /**
     * The score field is read as a Long, so a plain int or Integer read would fail the cast.
     */
    static long score() throws Exception {
        return ((Long) Phone.get("score")).longValue();
    }

    /**
     * Counts every cell of the whole grid holding the given code, across all columns and rows.
     */
    static int count(int code) throws Exception {
        int n = 0;
        byte[][] grid = (byte[][]) Phone.get("grid");
        for (int x = 0; x < grid.length; x++)
            for (int y = 0; y < grid[x].length; y++)
                if (grid[x][y] == code)
                    n++;
        return n;
    }

    @Test
    public void ballBouncesOffWallsBricksAndPaddle() throws Exception {
        Phone.play(0);
        Phone.pause();
        // Setting grabbedIndex to -1 lets ball 0 move freely instead of riding the paddle.
        Phone.set(Phone.paddle(), "grabbedIndex", i(-1));
        int half = Phone.at("ballHalf", 0);
        // Ball starts 100 right of the x limit, 2304 plus its half size, moving left at 600, so
        // one move passes the wall and is clamped back to exactly 2304 + half with velX turned
        // positive.
        Phone.put("ballPosX", 0, i(2304 + half + 100));
        Phone.put("ballPosY", 0, i(20000));
        Phone.put("ballVelX", 0, i(-600));
        Phone.put("ballVelY", 0, i(-600));
        Phone.call("moveBall", ZERO);
        assertEquals(2304 + half, Phone.at("ballPosX", 0));
        assertTrue(Phone.at("ballVelX", 0) > 0);
        // Same check for the top: 100 below the y limit 3078 + half while rising, so the move
        // flips velY downward.
        Phone.put("ballPosY", 0, i(3078 + half + 100));
        Phone.call("moveBall", ZERO);
        assertTrue(Phone.at("ballVelY", 0) > 0);
        // up into the bottom row of bricks (map row 3 at screen row 5), column 3
        Phone.put("ballPosX", 0, i(2304 + 3 * 2560 + 1280));
        Phone.put("ballPosY", 0, i(3078 + 6 * 1280 - 256));
        Phone.put("ballVelX", 0, i(200));
        Phone.put("ballVelY", 0, i(-900));
        long score = score();
        assertTrue(((Boolean) Phone.call("updateBall", ZERO)).booleanValue());
        assertEquals(0, Phone.cell(3, 3));
        assertTrue(Phone.at("ballVelY", 0) > 0);
        assertEquals(score + 300, score());
        // the paddle sends a falling ball up, and leaves a rising one alone
        assertTrue(((Boolean) Phone.call("reflectBall", ZERO, i(300), Boolean.TRUE)).booleanValue());
        assertTrue(Phone.at("ballVelY", 0) < 0);
        assertFalse(((Boolean) Phone.call("reflectBall", ZERO, i(300), Boolean.TRUE)).booleanValue());
        Phone.resume();
    }

    @Test
    public void hardBricksTakeSeveralHits() throws Exception {
        Phone.play(1);
        Phone.pause();
        // Cell (0, 0) goes 11 then empty after two hits; cell (0, 1) goes 6, 11, empty after
        // three, so a hit steps a brick down through these codes.
        hit(0, 2, false, 0);
        assertEquals(11, Phone.cell(0, 0));
        hit(0, 2, false, 0);
        assertEquals(0, Phone.cell(0, 0));
        hit(0, 3, false, 0);
        assertEquals(6, Phone.cell(0, 1));
        hit(0, 3, false, 0);
        assertEquals(11, Phone.cell(0, 1));
        hit(0, 3, false, 0);
        assertEquals(0, Phone.cell(0, 1));
        // a big ball breaks a grey brick at once, for 600
        assertEquals(2, Phone.cell(1, 0));
        long score = score();
        hit(1, 2, true, 0);
        assertEquals(0, Phone.cell(1, 0));
        assertEquals(score + 600, score());
        Phone.resume();
    }

    @Test
    public void explosiveBricksTakeTheirNeighboursInAChain() throws Exception {
        Phone.play(3);
        Phone.pause();
        // hitCell answers 1 for an explosive brick; the chain runs through a queue, drained with
        // up to six processQueue calls while head and tail differ.
        assertEquals(1, hit(0, 2, false, 0));
        for (int n = 0; n < 6 && Phone.getInt("queueHead") != Phone.getInt("queueTail"); n++)
            Phone.call("processQueue");
        // Columns 0 to 3 of both rows are gone, while column 4 keeps codes 1 and 13, so the chain
        // stops there.
        for (int x = 0; x < 4; x++) {
            assertEquals(0, Phone.cell(x, 0));
            assertEquals(0, Phone.cell(x, 1));
        }
        assertEquals(1, Phone.cell(4, 0));
        assertEquals(13, Phone.cell(4, 1));
        Phone.resume();
    }

    @Test
    public void blastTurnsTheCellsItReachesIntoOtherBricks() throws Exception {
        Phone.play(6);
        Phone.pause();
        // This hit starts a blast of kind 4; updateBlast is stepped up to twenty times until
        // blastKind drops below zero.
        hit(6, 4, false, 0);
        assertEquals(4, ((Byte) Phone.get("blastKind")).intValue());
        for (int n = 0; n < 20 && ((Byte) Phone.get("blastKind")).intValue() >= 0; n++)
            Phone.call("updateBlast");
        byte[][] fill = (byte[][]) Phone.get("gridFill");
        // The blast empties (6, 3) and turns both neighbours into code 9, with different fill
        // values 14 and 13 kept in gridFill.
        assertEquals(9, Phone.cell(5, 3));
        assertEquals(14, fill[5][3]);
        assertEquals(0, Phone.cell(6, 3));
        assertEquals(9, Phone.cell(7, 3));
        assertEquals(13, fill[7][3]);
        Phone.resume();
    }

    @Test
    public void oneSidedBricksBreakOnlyFromTheirOpenSide() throws Exception {
        Phone.play(3);
        Phone.pause();
        // For each brick the first hit comes from its closed side and must return 4 with the code
        // unchanged; the second, from the open side, clears it.
        int[][] cases = { // column, row, side that bounces, side that breaks
            { 0, 3, 1, 0 }, { 4, 3, 0, 1 }, { 0, 4, 2, 0 }, { 4, 4, 0, 2 } };
        for (int k = 0; k < cases.length; k++) {
            int[] c = cases[k];
            byte code = Phone.cell(c[0], c[1] - 2);
            assertEquals(4, hit(c[0], c[1], false, c[2]));
            assertEquals(code, Phone.cell(c[0], c[1] - 2));
            hit(c[0], c[1], false, c[3]);
            assertEquals(0, Phone.cell(c[0], c[1] - 2));
        }
        // A big ball ignores the closed side: side 1 clears (1, 1) at once.
        hit(1, 3, true, 1);
        assertEquals(0, Phone.cell(1, 1));
        // sideMask gives 1 when the first pair of values leads with the larger first value, 2 when
        // the second value is larger.
        assertEquals(1, ((Integer) Phone.call("sideMask", i(20), i(0), i(10), i(10))).intValue());
        assertEquals(2, ((Integer) Phone.call("sideMask", i(0), i(20), i(10), i(10))).intValue());
        Phone.resume();
    }

    @Test
    public void indestructibleAndRespawningBricks() throws Exception {
        Phone.play(4);
        Phone.pause();
        // Level 4 starts with 31 bricks to clear; brick (0, 0) survives 24 hits as code 4 and only
        // the 25th clears it.
        assertEquals(31, Phone.getInt("blocksLeft"));
        for (int n = 0; n < 24; n++)
            hit(0, 2, false, 0);
        assertEquals(4, Phone.cell(0, 0));
        hit(0, 2, false, 0);
        assertEquals(0, Phone.cell(0, 0));
        hit(2, 2, true, 0);
        assertEquals(0, Phone.cell(2, 0));
        hit(1, 4, false, 0);
        assertEquals(0, Phone.cell(1, 2));
        // After these hits exactly two cells hold code 16.
        assertEquals(2, count(16));
        Phone.resume();
    }

    @Test
    public void spawnerAddsBricksThatNeedNotBeCleared() throws Exception {
        Phone.play(5);
        // Level 5 has a spawner, with a period of 90 frames; FIRE launches play before the test
        // pauses.
        assertTrue(((Boolean) Phone.get("hasSpecial")).booleanValue());
        assertEquals(90, Phone.getInt("spawnPeriod"));
        Phone.press(Phone.FIRE);
        Phone.pause();
        byte[][] grid = (byte[][]) Phone.get("grid");
        // Emptying row 0 leaves room for a spawned brick; mapDirty plus updateTiles makes the game
        // recount before the baseline is taken.
        for (int x = 0; x < grid.length; x++)
            grid[x][0] = 0;
        Phone.set("mapDirty", Boolean.TRUE);
        Phone.call("updateTiles", Boolean.TRUE);
        int spawned = count(17);
        int left = Phone.getInt("blocksLeft");
        // frameCounter one short of the 90 period, so a spawn falls within the three frames that
        // follow and adds one code-17 brick.
        Phone.set("frameCounter", i(89));
        Phone.resume();
        Phone.frames(3);
        Phone.pause();
        assertEquals(spawned + 1, count(17));
        Phone.set("mapDirty", Boolean.TRUE);
        Phone.call("updateTiles", Boolean.TRUE);
        // blocksLeft is unchanged after the spawn, so spawned bricks are not counted among those
        // that must be cleared; hitting one scores 15.
        assertEquals(left, Phone.getInt("blocksLeft"));
        long score = score();
        hit(8 + Phone.getInt("mapOffsetX"), 1 + Phone.getInt("mapOffsetY"), false, 0);
        assertEquals(score + 15, score());
        Phone.resume();
    }

    @Test
    public void versusBricksAddBallsSwapPaddlesAndNeverBreak() throws Exception {
        Phone.play(11);
        Phone.pause();
        int balls = Phone.getInt("ballsInPlay");
        // The first hit adds three balls and leaves (0, 0) as code 28; an immediate second hit
        // adds none.
        hit(1, 8, false, 0);
        assertEquals(balls + 3, Phone.getInt("ballsInPlay"));
        assertEquals(28, Phone.cell(0, 0));
        hit(1, 8, false, 0);
        assertEquals(balls + 3, Phone.getInt("ballsInPlay"));
        // hitCooldown is zeroed and turnFlag set so the next hit moves one paddle size step from
        // the computer's paddle2 to the player's.
        Phone.set("hitCooldown", ZERO);
        Phone.set("turnFlag", Boolean.TRUE);
        int mine = Phone.paddleInt("level");
        Object computer = Phone.get("paddle2");
        int theirs = ((Integer) Phone.get(computer, "level")).intValue();
        hit(9, 8, false, 0);
        assertEquals(mine + 1, Phone.paddleInt("level"));
        assertEquals(theirs - 1, ((Integer) Phone.get(computer, "level")).intValue());
        // Thirty hits still leave (1, 0) as code 4, so this brick never breaks.
        for (int n = 0; n < 30; n++)
            hit(2, 8, false, 0);
        assertEquals(4, Phone.cell(1, 0));
        Phone.resume();
    }

    @Test
    public void paddleSizeStaysWithinItsFiveSteps() throws Exception {
        Phone.play(0);
        Phone.pause();
        Object paddle = Phone.paddle();
        byte[] widths = (byte[]) Phone.get("paddleWidths");
        // Six shrinks and six grows each pass the end of the range, and level stops at 0 and at 4,
        // with w equal to the matching paddleWidths entry shifted left by 8.
        for (int n = 0; n < 6; n++)
            Phone.call("shrinkPaddle", paddle);
        assertEquals(0, Phone.paddleInt("level"));
        assertEquals(widths[0] << 8, Phone.paddleInt("w"));
        for (int n = 0; n < 6; n++)
            Phone.call("growPaddle", paddle);
        assertEquals(4, Phone.paddleInt("level"));
        assertEquals(widths[4] << 8, Phone.paddleInt("w"));
        Phone.resume();
    }

    @Test
    public void onlyTheLastBallCostsALife() throws Exception {
        Phone.play(1);
        Phone.press(Phone.FIRE);
        Phone.pause();
        int lives = Phone.getInt("lives");
        // Adds one extra ball, making two; ball 1 is placed low at 33500 falling at 900 so it
        // leaves the field within three frames.
        Phone.call("spawnExtraBalls", i(1), Boolean.FALSE);
        assertEquals(2, Phone.getInt("ballsInPlay"));
        Phone.put("ballPosY", 1, i(33500));
        Phone.put("ballVelY", 1, i(900));
        Phone.resume();
        Phone.frames(3);
        // Losing one of two balls leaves one in play, costs no life and ends with state 5.
        assertEquals(1, Phone.getInt("ballsInPlay"));
        assertEquals(lives, Phone.getInt("lives"));
        assertEquals(5, Phone.state());
    }

    @Test
    public void challengesFailOnTheirOwnRule() throws Exception {
        // mode 2: a good item that falls fails it, a bad one does not
        Phone.play(2);
        Phone.pause();
        // Items dropped at y 36000 are handled by one updateItems: kind 5 leaves gameOverFlag
        // false, kind 1 sets it.
        Phone.call("spawnItem", i(5), i(16384), i(36000));
        Phone.call("updateItems");
        assertFalse(((Boolean) Phone.get("gameOverFlag")).booleanValue());
        Phone.call("spawnItem", i(1), i(16384), i(36000));
        Phone.call("updateItems");
        assertTrue(((Boolean) Phone.get("gameOverFlag")).booleanValue());
        Phone.resume();
        // Each of the three failures is followed by the same Phone.waitFor(33).
        Phone.waitFor(33);
        // mode 1: the clock runs out
        Phone.play(1);
        // Only 300 ms left on the clock, so mode 1 fails on its own while frames run.
        Phone.set("timeLeftMillis", Long.valueOf(300));
        Phone.waitFor(33);
        // mode 3: a level cleared under the target score is failed, not cleared
        Phone.play(3);
        // Clearing the grid finishes the level with the score still below mode 3's target.
        Phone.clearGrid();
        Phone.waitFor(33);
    }

    @Test
    public void savedProgressComesBack() throws Exception {
        Phone.pause();
        // Values are saved, overwritten, then loaded back, so each assertion proves the load
        // restored the saved value and not the overwrite.
        Phone.set("score", Long.valueOf(123456));
        Phone.set("lives", i(3));
        Phone.set("unlockMask", i(5));
        Phone.put("levelDone", 7, Boolean.TRUE);
        Phone.put("worldProgress", 5, Byte.valueOf((byte) 2));
        Phone.call("saveRecords");
        Phone.set("score", Long.valueOf(0));
        Phone.set("lives", i(5));
        Phone.set("unlockMask", i(1));
        Phone.put("levelDone", 7, Boolean.FALSE);
        Phone.put("worldProgress", 5, Byte.valueOf((byte) 0));
        Phone.call("loadRecords");
        assertEquals(123456L, score());
        assertEquals(3, Phone.getInt("lives"));
        assertEquals(5, Phone.getInt("unlockMask"));
        assertTrue(Phone.flag("levelDone", 7));
        assertEquals(2, ((byte[]) Phone.get("worldProgress"))[5]);
        // After deleteRecords there is nothing to load, so the score set to 99 stays.
        Phone.call("deleteRecords");
        Phone.set("score", Long.valueOf(99));
        Phone.call("loadRecords");
        assertEquals(99L, score());
        Phone.resume();
    }

    @Test
    public void textWrapsAtTheWidthAndSplitsIntoPages() throws Exception {
        Phone.pause();
        Phone.set("textLength", ZERO);
        // 24 characters with gaps at 4, 9, 14 and 19; wrapping at width 50 marks 9 and 19 with 84
        // and leaves 4 as 0, giving three lines of two, two and one words.
        Phone.call("appendString", "aaaa bbbb cccc dddd eeee");
        int length = Phone.getInt("textLength");
        byte[] text = (byte[]) Phone.get("textBuffer");
        Phone.call("wrapWords", text, ZERO, i(length), ZERO, i(50));
        assertEquals(84, text[9]);
        assertEquals(84, text[19]);
        assertEquals(0, text[4]);
        assertEquals(3, ((Integer) Phone.call("countLines", text, ZERO, i(length))).intValue());
        // wrapWords changed the buffer in place, so the text is written again before splitPages;
        // length from the first append still fits because the string is the same.
        Phone.set("textLength", ZERO);
        Phone.call("appendString", "aaaa bbbb cccc dddd eeee");
        // With two lines a page, the 24 characters split into entries of 19 and 4, the first entry
        // holding the first two words of each line pair up to the second break.
        Phone.call("splitPages", text, ZERO, i(length), ZERO, i(50), i(2));
        assertEquals(2, Phone.getInt("lineCount"));
        assertEquals(19, Phone.at("textLineLens", 0));
        assertEquals(4, Phone.at("textLineLens", 1));
        Phone.resume();
    }

    @Test
    public void packsAndLevelsReadFromTheShippedFiles() throws Exception {
        Phone.pause();
        // The "/d" pack holds 8 resources; index 6 is 664 bytes, index 7 comes back null, and a
        // missing pack returns false after releaseResources.
        assertTrue(((Boolean) Phone.call("loadResources", "/d")).booleanValue());
        assertEquals(8, Phone.getInt("resourceCount"));
        assertEquals(664, ((byte[]) Phone.call("getResource", i(6))).length);
        assertNull(Phone.call("getResource", i(7)));
        Phone.call("releaseResources");
        assertFalse(((Boolean) Phone.call("loadResources", "/none")).booleanValue());
        // 65536 gives exactly 256, while 1000000 may be off from 1000 by up to 20.
        assertEquals(256, ((Integer) Phone.call("sqrtApprox", i(65536))).intValue());
        assertEquals(1000, ((Integer) Phone.call("sqrtApprox", i(1000000))).intValue(), 20);
        Phone.call("readLevelTable");
        assertEquals(12, Phone.getInt("levelCount"));
        boolean[] codes = new boolean[128];
        boolean[] fills = new boolean[128];
        // Every one of the 12 levels must fit within 11 columns; codes and fills seen anywhere are
        // marked so each listed brick and item can be checked to appear in at least one level.
        for (int level = 0; level < 12; level++) {
            Phone.call("loadLevel", i(level));
            assertTrue(Phone.getInt("mapOffsetX") + Phone.getInt("mapWidth") <= 11);
            byte[][] grid = (byte[][]) Phone.get("grid");
            byte[][] fill = (byte[][]) Phone.get("gridFill");
            for (int x = 0; x < grid.length; x++) {
                for (int y = 0; y < grid[x].length; y++) {
                    codes[grid[x][y]] = true;
                    fills[fill[x][y]] = true;
                }
            }
        }
        int[] all = { 1, 2, 3, 4, 6, 9, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22, 23, 24, 28, 29 };
        for (int k = 0; k < all.length; k++)
            assertTrue("brick " + all[k], codes[all[k]]);
        for (int f = 1; f <= 14; f++)
            assertTrue("item " + f, fills[f]);
        assertTrue(fills[20] && fills[21] && fills[29] && fills[30] && fills[60]);
        Phone.resume();
    }
}
