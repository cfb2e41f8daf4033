/*
 * Starts the game: the first start registers this MIDlet with AppExit and builds the canvas around
 * it, and every start, including one after a pause, makes that same canvas the current display.
 */
package app;

import dice.DiceBattleCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DiceBattleMIDlet extends MIDlet {
    private DiceBattleCanvas canvas;

    /**
     * The canvas is created once, so a start after a pause shows the same game.
     */
    protected void startApp() {
        if(this.canvas == null) {
            AppExit.midlet = this;
            this.canvas = new DiceBattleCanvas(this);
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
