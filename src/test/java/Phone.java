import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built MIDlet suite in MicroEmulator's Headless phone, presses keys on
 * the game's canvas and reads the game's state through the class loader that loaded GMidlet.
 */
final class Phone {
    /**
     * Key codes the canvas is given for the arrows and fire.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final ClassLoader loader;
    final Object canvas;

    private Phone(ClassLoader loader, Object canvas) {
        this.loader = loader;
        this.canvas = canvas;
    }

    /** Starts a fresh GMidlet from target/gems.jar; extra arguments go to Headless first. */
    static Phone start(String... args) throws Exception {
        // Remembered so that a MIDlet left over from an earlier start is not taken as the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        // The jar path goes last, after any Headless options.
        all[args.length] = "target/gems.jar";
        Headless.main(all);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // The static canvas is set only once GMidlet has built it. Until then, keep polling.
            if (m != null && m != before && m.getClass().getName().equals("GMidlet")) {
                Object canvas = field(m.getClass(), "canvas").get(null);
                if (canvas != null) {
                    // Game classes must be reached through the MIDlet's own loader. Classes of the
                    // same name on the test classpath are separate classes.
                    return new Phone(m.getClass().getClassLoader(), canvas);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("GMidlet did not start");
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField does not see inherited fields, so walk up the superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    Class cls(String name) throws Exception {
        // True runs static initialisers, so static fields hold their real values.
        return Class.forName(name, true, loader);
    }

    /** A static field of GameCanvas, or "Class.field" for another class. */
    private Field staticField(String name) throws Exception {
        int dot = name.indexOf('.');
        // "Ball.cellSize" reads field cellSize of class Ball. A bare name reads a field of
        // GameCanvas.
        return dot < 0 ? field(cls("GameCanvas"), name) : field(cls(name.substring(0, dot)), name.substring(dot + 1));
    }

    Object get(String name) throws Exception {
        return staticField(name).get(null);
    }

    void set(String name, Object value) throws Exception {
        staticField(name).set(null, value);
    }

    int num(String name) throws Exception {
        // Going through Number lets byte, short and int fields all be read as int.
        return ((Number) get(name)).intValue();
    }

    Object board() throws Exception {
        return get("gameBoard");
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Matches on name and argument count only; the first such overload wins. Boxed
            // arguments must fit its parameter types.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o instanceof Class ? null : o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A short press: held for about two frames, then released. */
    void key(int code) throws Exception {
        hold(code, 120);
    }

    void hold(int code, long ms) throws Exception {
        call(canvas, "keyPressed", Integer.valueOf(code));
        Thread.sleep(ms);
        call(canvas, "keyReleased", Integer.valueOf(code));
        // The pause lets the game's loop handle the release before the next key arrives.
        Thread.sleep(200);
    }

    /** The left or right soft key, delivered as the phone does: a command on the canvas. */
    void soft(boolean left) throws Exception {
        Command c = (Command) get(left ? "cmdLeft" : "cmdRight");
        call(canvas, "commandAction", c, canvas);
        Thread.sleep(250);
    }

    /**
     * Waits up to ms for a GameCanvas int field to reach a value. A new scene takes no key in the
     * frame that opens it, so the wait on sceneState also lets that frame pass.
     */
    void await(String name, int value, long ms) throws Exception {
        awaitIn(null, name, value, ms);
        long end = System.currentTimeMillis() + ms;
        // A new scene ignores keys in its first frame. Wait until stepCounter shows that frame has
        // passed.
        while (name.equals("sceneState") && num(name) == value && num("stepCounter") == 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits up to ms for a field of the running board to reach a value. */
    void awaitBoard(String name, int value, long ms) throws Exception {
        awaitIn(board(), name, value, ms);
    }

    private void awaitIn(Object o, String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The field is read again on every pass, so changes from the game's thread are seen.
        while ((o == null ? num(name) : num(o, name)) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + (o == null ? num(name) : num(o, name)) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** From the logo through the title to the main menu. */
    Phone toMenu() throws Exception {
        await("sceneState", 1, 5000);
        await("stepCounter", 2, 5000);
        // Stay on the title about 3 s before pressing FIRE.
        Thread.sleep(3200);
        key(FIRE);
        await("sceneState", 2, 2000);
        return this;
    }

    /** Ends the game's run loop the way the exit page does. */
    void stop() throws Exception {
        set("sceneState", Integer.valueOf(-1));
        // Gives the run loop time to see -1 and end before the next test starts another MIDlet.
        Thread.sleep(200);
    }
}
