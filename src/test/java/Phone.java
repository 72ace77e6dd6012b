import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet jar in MicroEmulator's Headless mode, presses keys, reads GameCanvas. */
public final class Phone {
    /**
     * Arrow, fire and soft keys use negative codes; 35 is '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, HASH = 35;

    /**
     * GameCanvas keeps its state in static fields, so get and set read them with a null target.
     */
    static Class game;
    static Object midlet;

    /** starts the MIDlet from its jar, once per test JVM, and brings it to the main menu */
    static void start() throws Exception {
        if (game == null) {
            // Record stores kept in memory outlive a MIDlet restart but not the JVM. The device
            // screen is 128x128.
            Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "128", "128", url() });
            attach();
            boot();
        } else if (!running()) {
            restart();
            boot();
        }
        menu();
    }

    /** answers the sound question and leaves the title screen */
    static void boot() throws Exception {
        // Sound question (121), title (120), main menu (20).
        waitFor(121);
        press(FIRE);
        waitFor(120);
        press(FIRE);
        waitFor(20);
    }

    static String url() {
        return new java.io.File(System.getProperty("midlet.jar")).toURI().toString();
    }

    /** whether the game's MIDlet is still the one running */
    static boolean running() {
        // A restart makes a new MIDlet object, so identity tells whether ours still runs.
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** ends the running game as its Exit does, then launches the jar again */
    static void restart() throws Exception {
        if (running()) {
            set("screenState", Integer.valueOf(-1));
            for (int i = 0; i < 250 && running(); i++)
                Thread.sleep(20);
        }
        // Common keeps its instance in a private field; initMIDlet(true) launches the jar again.
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        attach();
    }

    private static void attach() throws Exception {
        // Waits up to 10 s for a GloftSBB instance other than the previous one.
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet() == midlet
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSBB")); i++)
            Thread.sleep(20);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Each launch may load classes anew, so GameCanvas is fetched again from the new MIDlet.
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // ---------------------------------------------------------------- flow

    /** stops the game loop between frames, so a test can set up or call rules */
    static void pause() throws Exception {
        set("paused", Boolean.TRUE);
        // Two frames let the loop see the flag before the test touches state.
        frames(2);
    }

    static void resume() throws Exception {
        set("paused", Boolean.FALSE);
    }

    /** back to the main menu through the game's loading screen */
    static void menu() throws Exception {
        pause();
        call("loadThen", Integer.valueOf(20));
        resume();
        waitFor(20);
        frames(2);
    }

    /** loads a level as world select does, as world 0's tier level / 4 at stage level % 4,
     *  and goes through its story and cards, up to "press 5" with the ball on the paddle */
    static void play(int level) throws Exception {
        pause();
        set("worldIndex", Integer.valueOf(0));
        // Level 11, for example, gives tier 2 and stage 3.
        put("worldProgress", 0, Byte.valueOf((byte) (level / 4)));
        put("worldProgress", 1, Byte.valueOf((byte) (level % 4)));
        set("stageIndex", Integer.valueOf(level / 4));
        set("levelIndex", Integer.valueOf(level));
        call("loadLevelScreen", Integer.valueOf(level));
        resume();
        // Screen 13 is passed by waiting. Any other screen takes FIRE, up to 60 tries.
        for (int i = 0; i < 60 && !(state() == 5 && getInt("phase") == 2); i++) {
            if (state() == 13)
                frames(2);
            else
                press(FIRE);
        }
        if (state() != 5 || getInt("phase") != 2)
            throw new AssertionError("level " + level + " did not reach play: " + state());
    }

    static Object paddle() throws Exception {
        return get("paddle");
    }

    static int paddleInt(String name) throws Exception {
        return ((Integer) get(paddle(), name)).intValue();
    }

    /** an element of a static GameCanvas array */
    static int at(String array, int i) throws Exception {
        // Array.getInt widens byte, short and char elements too.
        return java.lang.reflect.Array.getInt(get(array), i);
    }

    static boolean flag(String array, int i) throws Exception {
        return java.lang.reflect.Array.getBoolean(get(array), i);
    }

    static void put(String array, int i, Object value) throws Exception {
        java.lang.reflect.Array.set(get(array), i, value);
    }

    /** takes every brick away, as if the last one had just broken */
    static void clearGrid() throws Exception {
        pause();
        byte[][] grid = (byte[][]) get("grid");
        for (int x = 0; x < grid.length; x++)
            for (int y = 0; y < grid[x].length; y++)
                grid[x][y] = 0;
        set("mapDirty", Boolean.TRUE);
        resume();
    }

    static byte cell(int x, int y) throws Exception {
        return ((byte[][]) get("grid"))[x][y];
    }

    // ---------------------------------------------------------------- keys

    /** presses and releases a key, giving the game a few frames to see each */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        frames(3);
        display().keyReleased(key);
        frames(2);
    }

    static void hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(2);
    }

    /**
     * Timing is assumed, not synced: one frame is taken as 60 ms.
     */
    static void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    // ---------------------------------------------------------------- state

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    /** waits until the screen is `state`, failing after ten seconds */
    static void waitFor(int state) throws Exception {
        // 500 x 20 ms is the ten seconds.
        for (int i = 0; i < 500; i++) {
            if (state() == state)
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("screen " + state + " never came; it is " + state());
    }

    static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    static int getInt(String name) throws Exception {
        // Through Number it reads byte, short and long fields as well.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only fields declared in that class itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** calls a static GameCanvas method (while the game is paused) */
    static Object call(String name, Object... args) throws Exception {
        return callOn(null, name, args);
    }

    /** calls a method of a game object, or of GameCanvas when target is null */
    static Object callOn(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only; the first match wins.
        for (Method m : (target == null ? game : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
