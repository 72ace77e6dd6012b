public final class GameData {
    // =============================================
    //  Worlds
    // =============================================

    /** resource pack of each world's 4 pictures */
    public static String[] levelPaths = { "/p0", "/p1", "/p2" };

    /** score that opens each world; world 0 is open from the start */
    public static int[] unlockCosts = { 0, 20000, 40000 };

    // =============================================
    //  Levels (index: tier * 4 + level in world)
    // =============================================

    /** challenge of each level: 0 lose no ball, 1 clear within 120 s,
     *  2 let no good item fall, 3 reach the target score */
    public static int[] modes = { 0, 1, 2, 3, 1, 3, 0, 2, 3, 2, 1, 0 };

    /** level score to reach in mode 3 */
    public static int[] targetScores = { 4000, 5000, 6000, 7000, 7000, 8000,
            9000, 10000, 10000, 11000, 12000, 0 };
}
