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
        if (midlet == null) {
            Headless.main(new String[] { midletClass });
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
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
            if (scene() == scene && (subState < 0 || subState() == subState)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public static Object make(String className, Object... args) throws Exception {
        for (Constructor<?> c : type(className).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    /** Calls the method of that name and argument count; target is an object, or a class name for a static. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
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
        return field(target, name).get(target instanceof String ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }
}
