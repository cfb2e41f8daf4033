/*
 * Test harness that runs the real MIDlet and plays the phone's part for it. start points user.home
 * at target/phone before the host starts, optionally wipes it, launches the host, then polls for
 * the canvas, paints it once and waits for the menu state 1. key and hold call the canvas's key
 * handlers directly and surround them with idle, which finds the canvas's run thread from its
 * stack trace and waits until it blocks, so every assertion sees a finished pass. get, set and
 * call reach private members by reflection; fast rewrites the static frameDelays array that every
 * test shares, so stop always puts it back.
 */
package dice;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with the record store in files under
 * target/phone, and plays the host's part: the first paint and the keys. Fields and methods of the
 * canvas are read by name.
 */
final class Phone {
    /**
     * Codes passed to keyPressed as they stand; ZOOM and STAR are the character codes of '0' and
     * '*'.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int NO = -6;
    static final int YES = -7;
    static final int ZOOM = 48;
    static final int STAR = 42;

    /**
     * Player colours as 24-bit RGB, indexed by player number and compared with pixels whose alpha
     * is masked off.
     */
    static final int[] COLORS = {11763710, 11796225, 37634, 16744446, 16744193, 11796478, 16776961, 16734296};

    /**
     * A copy of the static delays taken when the class loads, before any test speeds them up, so
     * fast(false) can restore the real values; the null target works because the field is static.
     */
    private static final long[] REAL_DELAYS = ((long[])read(null, "frameDelays")).clone();

    MIDlet midlet;
    DiceBattleCanvas canvas;

    /**
     * Starts the MIDlet; a fresh phone has no saved game.
     */
    static Phone start(boolean fresh) throws Exception {
        // Set before the host starts so the file record store is created under this directory.
        System.setProperty("user.home", new File("target/phone").getAbsolutePath());
        if(fresh) {
            // Removing the directory removes any saved game, so Resume starts disabled.
            delete(new File("target/phone"));
        }

        Phone phone = new Phone();
        Headless.main(new String[]{"--quiet", "--rms", "file", "--appclassloader", "system", "app.DiceBattleMIDlet"});
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        // Polls up to 200 times at 20 ms, about 4 seconds; if the canvas never becomes current,
        // the paint below fails on null.
        for(int i = 0; i < 200 && phone.canvas == null; ++i) {
            Thread.sleep(20);
            phone.canvas = (DiceBattleCanvas)Display.getDisplay(phone.midlet).getCurrent();
        }

        // The headless host does not draw, so one paint into an off-screen image of the canvas's
        // size is made here before waiting for the menu.
        phone.canvas.paint(Image.createImage(phone.canvas.getWidth(), phone.canvas.getHeight()).getGraphics());
        phone.waitState(1);
        return phone;
    }

    /**
     * Depth-first, so a directory is emptied before its own delete; listFiles returns null for a
     * plain or missing file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for(int i = 0; files != null && i < files.length; ++i) {
            delete(files[i]);
        }

        file.delete();
    }

    /**
     * Computer turns run without their one-second pauses.
     */
    static void fast(boolean fast) {
        long[] delays = (long[])read(null, "frameDelays");
        // Only states 6 to 10 are sped up; delays are indexed by state number, and 1 ms replaces
        // the real pause.
        for(int state = 6; state <= 10; ++state) {
            delays[state] = fast ? 1 : REAL_DELAYS[state];
        }
    }

    /**
     * From the main menu: a new game of the given player count, up to the "Play one?" prompt.
     */
    void newGame(int players) throws Exception {
        this.key(FIRE);
        // Assumes the count starts at 8 and presses Left 8 - players times, so 3 players takes 5
        // presses.
        for(int i = players; i < 8; ++i) {
            this.key(LEFT);
        }

        this.key(FIRE);
        this.waitState(4);
    }

    /**
     * A new game of two, played on to the player's first turn after the hint.
     */
    void humanTurn() throws Exception {
        this.newGame(2);
        // Speeds up the computer turns that may come first, waits for the player's turn, state 7,
        // and restores the real pacing.
        fast(true);
        this.key(YES);
        this.waitState(7);
        fast(false);
    }

    void key(int code) throws Exception {
        // Waiting first makes the key land between two passes rather than during one.
        this.idle();
        this.canvas.keyPressed(code);
        this.canvas.keyReleased(code);
        // The sleep lets the woken loop start its pass before idle waits for it to block again.
        Thread.sleep(30);
        this.idle();
    }

    void hold(int code, long millis) throws Exception {
        this.idle();
        // The key stays down for the given time, so the loop runs passes with it held.
        this.canvas.keyPressed(code);
        Thread.sleep(millis);
        this.canvas.keyReleased(code);
        Thread.sleep(30);
        this.idle();
    }

    /**
     * Waits until the run loop sleeps between two passes.
     */
    void idle() throws Exception {
        // Tries up to 500 times at 10 ms, about 5 seconds, then returns anyway; no run thread at
        // all also counts as idle.
        for(int i = 0; i < 500; ++i) {
            Thread thread = runThread();
            if(thread == null || thread.getState() == Thread.State.WAITING || thread.getState() == Thread.State.TIMED_WAITING) {
                return;
            }

            Thread.sleep(10);
        }
    }

    private static Thread runThread() {
        // Any frame of DiceBattleCanvas.run counts, so the thread is found even while deep in a
        // call made from run.
        for(Thread thread : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] stack = thread.getStackTrace();
            for(int i = 0; i < stack.length; ++i) {
                if(stack[i].getClassName().equals("dice.DiceBattleCanvas") && stack[i].getMethodName().equals("run")) {
                    return thread;
                }
            }
        }

        return null;
    }

    void waitState(int state) throws Exception {
        // Polls up to 3000 times at 5 ms, about 15 seconds, and then fails naming both states.
        for(int i = 0; i < 3000 && this.integer("currentState") != state; ++i) {
            Thread.sleep(5);
        }

        if(this.integer("currentState") != state) {
            throw new AssertionError("state " + this.integer("currentState") + " instead of " + state);
        }

        this.idle();
    }

    boolean ended() {
        // The bridge has no context for the MIDlet once it has been destroyed.
        return MIDletBridge.getMIDletContext(this.midlet) == null;
    }

    /**
     * Ends the run loop, as the menu's Exit does, and puts the pacing back.
     */
    void stop() throws Exception {
        fast(false);
        // Clearing the flag alone does not end the loop while it waits, so go wakes it to see the
        // flag.
        if(!this.ended()) {
            this.set("running", Boolean.FALSE);
            this.go(0);
            // Waits up to about 2 seconds for the MIDlet to end.
            for(int i = 0; i < 200 && !this.ended(); ++i) {
                Thread.sleep(10);
            }
        }
    }

    Object get(String name) {
        return read(this.canvas, name);
    }

    int integer(String name) {
        // Field.get boxes int fields, hence the Integer cast.
        return ((Integer)this.get(name)).intValue();
    }

    int[] ints(String name) {
        return (int[])this.get(name);
    }

    /**
     * A null target reads a static field; access errors become AssertionError so callers need not
     * declare them.
     */
    private static Object read(Object target, String name) {
        try {
            return field(name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) throws Exception {
        field(name).set(this.canvas, value);
    }

    private static Field field(String name) {
        try {
            // getDeclaredField finds only fields declared on DiceBattleCanvas itself, not
            // inherited ones.
            Field field = DiceBattleCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first method with the name and does not check overloads, so the arguments must
        // fit that method's parameters after unboxing.
        Method[] methods = DiceBattleCanvas.class.getDeclaredMethods();
        for(int i = 0; i < methods.length; ++i) {
            if(methods[i].getName().equals(name)) {
                methods[i].setAccessible(true);
                return methods[i].invoke(this.canvas, args);
            }
        }

        throw new AssertionError(name);
    }

    /**
     * Sets the state the run loop takes next and wakes it, as a key does.
     */
    void go(int state) throws Exception {
        this.set("nextState", Integer.valueOf(state));
        Object lock = this.get("lock");
        // notify needs the lock's monitor, and wakes one thread waiting on it, the run loop.
        synchronized(lock) {
            lock.notify();
        }

        // As in key, a short sleep and then idle wait for the woken pass to finish.
        Thread.sleep(30);
        this.idle();
    }
}
