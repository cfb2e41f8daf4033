/*
 * Checks the main menu by driving the running MIDlet through Phone, which sends key codes and
 * reads the canvas's private fields by name. Each test starts a fresh phone with no saved game,
 * and the @After method ends the run loop so the next test starts clean. The tests cover the item
 * order, skipping of a disabled item with wrap-round, the player-count submenu and its limits,
 * Exit with no game, and the wrapped, scrollable Help and About texts.
 */
package dice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        this.phone.stop();
    }

    @Test
    public void startShowsTheMenuWithResumeGreyedAndSkipped() throws Exception {
        this.phone = Phone.start(true);
        assertArrayEquals(new String[]{"New game", "Resume", "Help", "About", "Exit"}, (String[])this.phone.get("menuItemsCurrent"));
        assertTrue(((boolean[])this.phone.get("menuItemDisabled"))[1]);
        // Resume at index 1 is disabled, so Down from New game at 0 skips it and lands on Help at
        // 2.
        this.phone.key(Phone.DOWN);
        assertEquals(2, this.phone.integer("selectedItem"));
        // Up from Help skips Resume back to 0, and a second Up wraps round to Exit at 4.
        this.phone.key(Phone.UP);
        this.phone.key(Phone.UP);
        assertEquals(4, this.phone.integer("selectedItem"));
        // Down from the last item wraps back to the first.
        this.phone.key(Phone.DOWN);
        assertEquals(0, this.phone.integer("selectedItem"));
    }

    @Test
    public void playerCountStaysWithinTwoToEightAndBackReturns() throws Exception {
        this.phone = Phone.start(true);
        // Fire on New game opens the player-count submenu, level 1.
        this.phone.key(Phone.FIRE);
        assertEquals(1, this.phone.integer("menuLevel"));
        // Right at the top of the range leaves the count at 8, which is also the start newGame
        // assumes.
        this.phone.key(Phone.RIGHT);
        assertEquals(8, this.phone.integer("playerCount"));
        // Six Lefts bring 8 down to 2; the seventh checks the count does not go below 2.
        for(int i = 0; i < 7; ++i) {
            this.phone.key(Phone.LEFT);
        }

        assertEquals(2, this.phone.integer("playerCount"));
        // The first submenu item displays the current count as its number.
        assertEquals(2, this.phone.ints("menuItemNumbers")[0]);
        this.phone.key(Phone.RIGHT);
        assertEquals(3, this.phone.integer("playerCount"));
        // The item below the count acts as Back: Fire returns to menu level 0 while the state
        // stays at the menu, 1.
        this.phone.key(Phone.DOWN);
        this.phone.key(Phone.FIRE);
        assertEquals(0, this.phone.integer("menuLevel"));
        assertEquals(1, this.phone.integer("currentState"));
    }

    @Test
    public void exitWithNoGameEndsTheMidlet() throws Exception {
        this.phone = Phone.start(true);
        // Up from New game wraps round to Exit.
        this.phone.key(Phone.UP);
        this.phone.key(Phone.FIRE);
        // The sleep gives the host time to drop the MIDlet's context after notifyDestroyed, which
        // ended() checks.
        Thread.sleep(200);
        assertTrue(this.phone.ended());
    }

    @Test
    public void helpAndAboutShowTheirTextWrappedToTheScreenAndScroll() throws Exception {
        this.phone = Phone.start(true);
        // Down skips the disabled Resume to Help, and Fire opens the text screen, state 2.
        this.phone.key(Phone.DOWN);
        this.phone.key(Phone.FIRE);
        assertEquals(2, this.phone.integer("currentState"));
        String[] lines = (String[])this.phone.get("helpText");
        // While Help is shown, the displayed text is the help array itself, not a copy.
        assertSame(this.phone.get("helpLines"), lines);
        assertTrue(lines.length > 10);
        for(int i = 0; i < lines.length; ++i) {
            // Lines are trimmed before measuring, so spaces left at a wrap point do not count
            // toward the width.
            assertTrue(lines[i], Font.getDefaultFont().stringWidth(lines[i].trim()) < this.phone.canvas.getWidth());
        }

        this.phone.key(Phone.DOWN);
        assertEquals(1, this.phone.integer("helpScroll"));
        this.phone.key(Phone.UP);
        // The second Up checks the scroll stops at 0.
        this.phone.key(Phone.UP);
        assertEquals(0, this.phone.integer("helpScroll"));
        // Fire leaves the text for the menu with Help still selected, so one Down reaches About.
        this.phone.key(Phone.FIRE);
        assertEquals(1, this.phone.integer("currentState"));
        this.phone.key(Phone.DOWN);
        this.phone.key(Phone.FIRE);
        lines = (String[])this.phone.get("helpText");
        assertEquals("Dice Battle", lines[0]);
        // The About text ends on a line with text, not on an empty wrapped line.
        assertFalse(lines[lines.length - 1].length() == 0);
    }
}
