/*
 * Plays whole turns on the running game: the new-map prompt, a computer's attack, the player's
 * pick, cancel, attack and end cycle, reserve dice at turn end, scrolling and zoom, and the status
 * bar. Arrays fetched through Phone are the canvas's own, so one fetched before a wait shows what
 * the run loop has written since. waitComputer brings the game to a chosen state on a computer's
 * turn, pointAt puts the cursor on a region, and pixel reads colours from the canvas's off-screen
 * images.
 */
package dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        this.phone.stop();
    }

    @Test
    public void newMapWaitsForPlayOneWhereNoMakesAnotherAndYesShufflesTheTurns() throws Exception {
        this.phone = Phone.start(true);
        this.phone.newGame(3);
        // Cloned because the live array changes when the next map is made.
        int[] sizes = this.phone.ints("regionSize").clone();
        // No at the "Play one?" prompt makes a new map and returns to the prompt, state 4.
        this.phone.key(Phone.NO);
        this.phone.waitState(4);
        assertFalse(Arrays.equals(sizes, this.phone.ints("regionSize")));
        this.phone.key(Phone.YES);
        assertNotEquals(4, this.phone.integer("currentState"));
        // Only the first three entries belong to this game; sorted, they must be players 0 to 2
        // once each.
        int[] order = Arrays.copyOf(this.phone.ints("turnOrder"), 3);
        Arrays.sort(order);
        assertTrue(Arrays.equals(new int[]{0, 1, 2}, order));
    }

    @Test
    public void computerAttacksFromTwoDiceAgainstANeighbourWithNoMoreAndRollsInTheBar() throws Exception {
        this.phone = Phone.start(true);
        this.phone.newGame(2);
        this.phone.key(Phone.YES);
        // State 8 on a computer's turn has an attacker and defender chosen and highlighted.
        int player = this.waitComputer(8);
        // Live arrays: after the wait for state 9 below they show the battle's result, so the dice
        // before it are saved first.
        int[] owner = this.phone.ints("regionOwner");
        int[] dice = this.phone.ints("regionDice");
        int attacker = this.phone.integer("attackerRegion");
        int defender = this.phone.integer("defenderRegion");
        int attackerDice = dice[attacker];
        int defenderDice = dice[defender];
        assertEquals(player, owner[attacker]);
        assertNotEquals(player, owner[defender]);
        assertEquals(1, ((int[][])this.phone.get("regionAdjacency"))[attacker][defender]);
        // An attack needs at least 2 dice against a neighbour with no more dice than the attacker.
        assertTrue(attackerDice >= 2 && defenderDice <= attackerDice);
        boolean[] highlighted = (boolean[])this.phone.get("highlightedRegions");
        assertTrue(highlighted[attacker] && highlighted[defender]);
        this.phone.waitState(9);
        // Win or lose, the attacking region keeps 1 die.
        assertEquals(1, dice[attacker]);
        // A win moves all but one die, so 5 attacking dice leave 4 in the captured region; a loss
        // leaves the defender as it was.
        assertTrue(owner[defender] == player ? dice[defender] == attackerDice - 1 : dice[defender] == defenderDice);
        int size = this.phone.integer("dieIconSize");
        // Samples each bar die at its horizontal middle, three quarters of the way down the icon.
        int top = this.phone.integer("dieIconTop") + size * 3 / 4;
        // Slot 0 shows the attacker's colour, slot 1 the other player's, which in a game of two is
        // 1 - player.
        assertEquals(Phone.COLORS[player], this.pixel("hudImage", this.phone.ints("barDiceX")[0] + size / 2, top));
        assertEquals(Phone.COLORS[1 - player], this.pixel("hudImage", this.phone.ints("barDiceX")[1] + size / 2, top));
    }

    /**
     * Waits for the given state on a computer's turn, ending the player's turns on the way.
     */
    private int waitComputer(int state) throws Exception {
        // Tries up to 2000 times at 10 ms, about 20 seconds; player 0 is the human, whose turns in
        // state 7 are ended with Yes so the computers play on.
        for(int i = 0; i < 2000; ++i) {
            int player = this.phone.ints("turnOrder")[this.phone.integer("currentTurn")];
            if(this.phone.integer("currentState") == 7) {
                this.phone.key(Phone.YES);
            } else if(player != 0 && this.phone.integer("currentState") == state) {
                return player;
            }

            Thread.sleep(10);
        }

        throw new AssertionError("no computer turn");
    }

    private int pixel(String image, int x, int y) {
        int[] rgb = new int[1];
        ((Image)this.phone.get(image)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the mask drops alpha to compare with the RGB colours.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void playerTurnShowsTheHintThenPicksCancelsAttacksAndEnds() throws Exception {
        this.phone = Phone.start(true);
        this.phone.newGame(2);
        Phone.fast(true);
        this.phone.key(Phone.YES);
        // State 13 shows the two-line hint before the player's first turn.
        this.phone.waitState(13);
        assertEquals(2, ((String[])this.phone.get("messageLines")).length);
        this.phone.waitState(7);
        Phone.fast(false);
        // The hint is cleared once the turn, state 7, begins.
        assertNull(this.phone.get("messageLines"));
        int[] dice = this.phone.ints("regionDice");
        int[] owner = this.phone.ints("regionOwner");
        int[][] adjacency = (int[][])this.phone.get("regionAdjacency");
        int attacker = 0;
        int defender = 0;
        // Finds a region of player 0 with at least 2 dice and a neighbour of another player; the
        // inner loop runs only for such a region, and the outer one stops at the first region that
        // yields a defender.
        for(int region = 1; region < 32 && defender == 0; ++region) {
            for(int other = 1; other < 32 && dice[region] >= 2 && owner[region] == 0; ++other) {
                // A regionSize of 0 marks a slot with no region on the map.
                if(this.phone.ints("regionSize")[other] != 0 && owner[other] != 0 && adjacency[region][other] != 0) {
                    attacker = region;
                    defender = other;
                }
            }
        }

        this.pointAt(attacker);
        // Over one of the player's own regions the cursor shows the hand image.
        assertSame(this.phone.get("handImage"), this.phone.get("cursorImage"));
        boolean[] highlighted = (boolean[])this.phone.get("highlightedRegions");
        // The first Fire selects the attacker and highlights it; a second Fire on it cancels,
        // staying in state 7.
        this.phone.key(Phone.FIRE);
        assertTrue(highlighted[attacker]);
        this.phone.key(Phone.FIRE);
        assertFalse(highlighted[attacker]);
        assertEquals(7, this.phone.integer("currentState"));
        // Select again, point at the neighbour and Fire to start the battle, which returns to
        // state 7 when done.
        this.phone.key(Phone.FIRE);
        this.pointAt(defender);
        int defenderDice = dice[defender];
        this.phone.key(Phone.FIRE);
        this.phone.waitState(7);
        assertEquals(1, dice[attacker]);
        // Either player 0 captured the defender or the defender kept its dice.
        assertTrue(owner[defender] == 0 || dice[defender] == defenderDice);
        // A cursor far off the map has no target, so the next Fire must change no dice.
        this.phone.set("cursorX", Integer.valueOf(-100));
        this.phone.call("updateCursorTarget");
        int[] before = dice.clone();
        this.phone.key(Phone.FIRE);
        assertTrue(Arrays.equals(before, dice));
        // Yes ends the turn, clearing turnInProgress and leaving state 7.
        this.phone.key(Phone.YES);
        assertFalse(((Boolean)this.phone.get("turnInProgress")).booleanValue());
        assertNotEquals(7, this.phone.integer("currentState"));
    }

    /**
     * Puts the cursor on a screen point inside the region, as the direction keys would.
     */
    private void pointAt(int region) throws Exception {
        int mapX = this.phone.integer("mapX");
        int mapY = this.phone.integer("mapY");
        for(int y = -300; y < 300; ++y) {
            for(int x = -300; x < 300; ++x) {
                if(((Boolean)this.phone.call("isInsideRegion", Integer.valueOf(region), Integer.valueOf(x - mapX), Integer.valueOf(y - mapY))).booleanValue()) {
                    this.phone.set("cursorX", Integer.valueOf(x));
                    this.phone.set("cursorY", Integer.valueOf(y));
                    this.phone.call("updateCursorTarget");
                    return;
                }
            }
        }

        throw new AssertionError("region " + region + " not drawn");
    }

    @Test
    public void endOfTurnPlacesTheLargestGroupOfDice() throws Exception {
        this.phone = Phone.start(true);
        this.phone.humanTurn();
        int[] dice = this.phone.ints("regionDice");
        // Only player 0's dice are counted.
        int before = this.total(dice);
        this.phone.key(Phone.YES);
        this.phone.waitState(10);
        // The end of turn adds largestArea[0] dice, and those with no room stay in reserve:
        // starting from 20 dice and a group of 5 with room for 3, the board holds 23 and 2 stay in
        // reserve.
        assertEquals(before + this.phone.ints("largestArea")[0], this.total(dice) + this.phone.ints("reserveDice")[0]);
    }

    private int total(int[] dice) {
        int total = 0;
        for(int region = 1; region < 32; ++region) {
            if(this.phone.ints("regionSize")[region] != 0 && this.phone.ints("regionOwner")[region] == 0) {
                // No area may hold more than 8 dice.
                assertTrue(dice[region] <= 8);
                total += dice[region];
            }
        }

        return total;
    }

    @Test
    public void heldKeysScrollTheMapThenMoveTheCursorAndZeroZoomsToTheWholeMap() throws Exception {
        this.phone = Phone.start(true);
        this.phone.humanTurn();
        int centerX = this.phone.integer("centerX");
        // Holding Left first scrolls the map until mapX reaches its limit mapMaxX, then moves the
        // cursor left of the centre.
        this.phone.hold(Phone.LEFT, 700);
        assertEquals(this.phone.integer("mapMaxX"), this.phone.integer("mapX"));
        int cursorX = this.phone.integer("cursorX");
        assertTrue(cursorX < centerX);
        // With the map at its limit, Right moves the cursor while the map stays put.
        this.phone.hold(Phone.RIGHT, 100);
        assertTrue(this.phone.integer("cursorX") > cursorX);
        assertEquals(this.phone.integer("mapMaxX"), this.phone.integer("mapX"));
        this.phone.key(Phone.ZOOM);
        assertTrue(((Boolean)this.phone.get("zoomed")).booleanValue());
        // Zoomed hexes fit 28 columns plus the half-hex shift of alternate rows across the screen,
        // so a hexWidth of 6 needs 6 * 28 + 3 = 171 pixels, and 32 rows fit the map view.
        int hexWidth = this.phone.integer("hexWidth");
        assertTrue(hexWidth * 28 + hexWidth / 2 <= this.phone.canvas.getWidth());
        assertTrue(this.phone.integer("hexHeight") * 32 <= this.phone.integer("mapViewHeight"));
        this.phone.key(Phone.ZOOM);
        assertFalse(((Boolean)this.phone.get("zoomed")).booleanValue());
        // Zooming again returns to the normal hex width of 8.
        assertEquals(8, this.phone.integer("hexWidth"));
    }

    @Test
    public void scrollingDuringAComputerTurnGoesOnWithoutReplayingTheBattle() throws Exception {
        this.phone = Phone.start(true);
        this.phone.newGame(2);
        this.phone.key(Phone.YES);
        // State 9 is the battle on a computer's turn.
        this.waitComputer(9);
        this.phone.hold(Phone.UP, 100);
        // Holding a key during the battle brings the loop back to state 6 rather than into battle
        // state 9 again.
        assertEquals(6, this.phone.integer("currentState"));
    }

    @Test
    public void statusBarShowsGroupsInTurnOrderFramesTheTurnAndCrossesOutLosers() throws Exception {
        this.phone = Phone.start(true);
        this.phone.newGame(3);
        Phone.fast(true);
        this.phone.key(Phone.YES);
        this.phone.waitState(7);
        int[] order = this.phone.ints("turnOrder");
        int cell = this.phone.integer("hudCellWidth");
        // The middle row of the status bar, 2 pixels down plus half a text line.
        int middle = 2 + this.phone.integer("lineHeight") / 2;
        for(int slot = 0; slot < 3; ++slot) {
            // Slots follow turn order, and each cell shows its player's colour 3 pixels in from
            // its left edge.
            assertEquals(Phone.COLORS[order[slot]], this.pixel("hudImage", slot * cell + 3, middle));
        }

        // The left edge of the current turn's cell carries the frame colour.
        assertEquals(7064773, this.pixel("hudImage", this.phone.integer("currentTurn") * cell, middle));
        // The loser is whichever computer sits in slot 0 or, if that is the human, slot 1.
        int loser = order[0] == 0 ? order[1] : order[0];
        int[] owner = this.phone.ints("regionOwner");
        for(int region = 1; region < 32; ++region) {
            if(owner[region] == loser) {
                // Giving every region of the loser to player 0 and recomputing its largest area
                // leaves it out of the game, and the redrawn bar marks its slot in red at the
                // cell's top left.
                owner[region] = 0;
            }
        }

        this.phone.call("computeLargestArea", Integer.valueOf(loser));
        this.phone.call("drawHud");
        int slot = order[0] == loser ? 0 : 1;
        assertEquals(0xff0000, this.pixel("hudImage", slot * cell + 2, 2));
    }
}
