import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet jar in MicroEmulator's Headless mode, presses keys, reads GameCanvas. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42, HASH = 35;

    static Class game;
    static Object midlet;

    /** starts the MIDlet from its jar, once per test JVM, and waits for its main menu */
    static void start() throws Exception {
        if (game == null) {
            Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "128", "128",
                    new java.io.File(System.getProperty("midlet.jar")).toURI().toString() });
            attach();
        }
    }

    /** opens the jar again as a fresh MIDlet (a restart of the phone's game) */
    static void restart() throws Exception {
        Class old = game;
        org.microemu.app.Common.openMIDletUrlSafe(
                new java.io.File(System.getProperty("midlet.jar")).toURI().toString());
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == old.getClassLoader(); i++)
            Thread.sleep(20);
        attach();
    }

    private static void attach() throws Exception {
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSBB")); i++)
            Thread.sleep(20);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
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

    static void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    // ---------------------------------------------------------------- state

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    /** waits until the screen is `state`, failing after ten seconds */
    static void waitFor(int state) throws Exception {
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
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** calls a static GameCanvas method (while the game is paused) */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
