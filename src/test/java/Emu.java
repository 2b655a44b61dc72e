import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's headless mode, in this JVM, and reaches the game's classes by
 * reflection: they come from MicroEmulator's MIDlet class loader, not from the test's.
 */
public final class Emu {
    private static MIDlet midlet;

    /** Starts the MIDlet once per JVM (surefire forks one per test class) and returns it. */
    public static synchronized MIDlet start(String midletClass) {
        // The first MIDlet is kept for the whole JVM. A later call with another class name still
        // returns the first one.
        if (midlet == null) {
            Headless.main(new String[] { midletClass });
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Starts the game, answers the sound prompt with that key, ends the intro and waits for the main menu. */
    public static Object bootToMenu(int promptKey) throws Exception {
        start("GameMIDlet");
        // Scene 21 is the sound prompt.
        org.junit.Assert.assertTrue("sound prompt", waitFor(21, -1, 10000));
        press(promptKey);
        org.junit.Assert.assertTrue("intro", waitFor(3, -1, 10000));
        // the intro's own end, as when its animation has played out (StartTest waits it out)
        set(((Object[]) get(game(), "spriteDefs"))[81], "finished", true);
        org.junit.Assert.assertTrue("main menu", waitFor(4, 0, 10000));
        return game();
    }

    /** Deletes the save the stages wrote, so later test classes start without one. */
    public static void dropSave() throws Exception {
        try {
            // Reflection wraps the record store's not-found error, so any exception means there
            // was no save.
            call("javax.microedition.rms.RecordStore", "deleteRecordStore", "game_save");
        } catch (Exception e) {
            // no save was written
        }
    }

    /** Every enemy down, the hero and the camera at the right end of the map, as a clear needs. */
    public static void clearStage(Object game) throws Exception {
        Object[] enemies = (Object[]) get(game, "enemies");
        // A map with no enemies may leave the array null.
        for (int i = 0; enemies != null && i < enemies.length; i++) {
            ((boolean[]) get(enemies[i], "itemFlags"))[0] = true;
            ((int[]) get(enemies[i], "hp"))[0] = 0;
        }
        int width = (Integer) get(game, "mapWidth");
        set(get(game, "player"), "x", width - 10);
        ((int[]) get(game, "cameraOffset"))[0] = Math.max(0, width - 240);
    }

    /** The results come up; OK turns the page, OK again goes on. */
    public static void passResults(Object game) throws Exception {
        org.junit.Assert.assertTrue("results", waitFor(4, 23, 60000));
        short[] flags = (short[]) get(game, "gameFlags");
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for flags[11] to reach 2. On timeout it falls through without failing
        // and presses anyway.
        while (flags[11] != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // 53 is the key code of the 5 key, the same as the character '5'.
        press(53);
        press(53);
    }

    /** The running game (GameScreen) and its canvas (GameScreen2). */
    public static Object game() throws Exception {
        return get(canvas(), "game");
    }

    public static Object canvas() throws Exception {
        return get(midlet, "canvas");
    }

    /** A key press as the phone sends it: down, held for a frame or two, up. */
    public static void press(int keyCode) throws Exception {
        // One press takes about 250 ms: a 150 ms hold, then 100 ms after the release.
        hold(keyCode, 150);
    }

    public static void hold(int keyCode, int ms) throws Exception {
        call(canvas(), "keyPressed", keyCode);
        Thread.sleep(ms);
        call(canvas(), "keyReleased", keyCode);
        Thread.sleep(100);
    }

    public static int scene() throws Exception {
        return ((byte[]) get(game(), "sceneState"))[0];
    }

    public static int subState() throws Exception {
        return ((byte[]) get(game(), "subState"))[0];
    }

    /** Waits until the game is in that scene (and sub-state, unless -1); false after ms. */
    public static boolean waitFor(int scene, int subState, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // A subState of -1 matches any sub-state.
            if (scene() == scene && (subState < 0 || subState() == subState)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static Class<?> type(String name) throws Exception {
        // Game classes must come from the MIDlet's loader, or the types would not match the game's
        // objects. Needs start() first.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public static Object make(String className, Object... args) throws Exception {
        for (Constructor<?> c : type(className).getDeclaredConstructors()) {
            // The first constructor with the right argument count wins. Order among overloads of
            // the same count is not defined.
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /** Calls the method of that name and argument count; target is an object, or a class name for a static. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // A String target is always taken as a class name, so a String object cannot be the target
        // itself.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The search runs subclass first, by name and argument count only. Boxed arguments
                // must match the parameter types, so byte parameters need (byte) casts.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // An exception thrown by the method arrives wrapped in
                    // InvocationTargetException.
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // Climbs the superclasses so inherited fields such as MapObject.x are found. A subclass
        // field of the same name shadows the inherited one.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object get(Object target, String name) throws Exception {
        // A class-name target reads a static field.
        return field(target, name).get(target instanceof String ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }
}
