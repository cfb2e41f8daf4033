/*
 * Keeps the started MIDlet in a static field so exit() can call its notifyDestroyed.
 */
package app;

import javax.microedition.midlet.MIDlet;

/**
 * Ends the running MIDlet, so the phone closes it. DiceBattleMIDlet hands itself in on start.
 */
public final class AppExit {
    static MIDlet midlet;

    public static void exit() {
        midlet.notifyDestroyed();
    }
}
