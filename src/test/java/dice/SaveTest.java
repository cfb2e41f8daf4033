/*
 * Tests the in-game menu, saving on exit and the end of a game. Tests span several Phone.start
 * calls: start(false) keeps the record store from the run before, so a game saved on exit shows as
 * an enabled Resume on the next start. SAVED names every canvas field compared before saving and
 * after resuming, and lastBattle forces one final battle so the game reaches its end screen, state
 * 12.
 */
package dice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Objects;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
    /**
     * Each name is read before exit and compared with deepEquals after resume, so a field missing
     * from the saved game fails by name.
     */
    private static final String[] SAVED = {
        "regionSize", "regionOwner", "regionDice", "borderCells", "borderDirs", "regionMinCol", "regionMaxCol",
        "regionMinRow", "regionMaxRow", "bestDistance", "regionCenterCol", "regionCenterRow", "regionAdjacency",
        "bestCell", "labelX", "labelY", "largestArea", "reserveDice", "turnOrder", "highlightedRegions",
        "currentTurn", "attackerRegion", "defenderRegion", "returnState", "targetRegion", "playerCount", "attackPhase",
        "firstTurnPending", "turnInProgress", "zoomed", "humanPlays"
    };

    private Phone phone;

    @After
    public void stop() throws Exception {
        this.phone.stop();
    }

    /**
     * Resume greyed means there is no game to resume.
     */
    private boolean resumeGreyed() {
        return ((boolean[])this.phone.get("menuItemDisabled"))[1];
    }

    @Test
    public void starOpensTheMenuWhoseResumeReturnsToTheGame() throws Exception {
        this.phone = Phone.start(true);
        this.phone.humanTurn();
        int[] owner = this.phone.ints("regionOwner").clone();
        // Star opens the menu, state 1, over a running game, with Resume enabled.
        this.phone.key(Phone.STAR);
        assertEquals(1, this.phone.integer("currentState"));
        assertFalse(this.resumeGreyed());
        this.phone.key(Phone.DOWN);
        this.phone.key(Phone.FIRE);
        // Resume returns to the player's turn with the board unchanged.
        assertEquals(7, this.phone.integer("currentState"));
        assertArrayEquals(owner, this.phone.ints("regionOwner"));
    }

    /**
     * From the in-game menu: Exit, and the given answer to "Save game?".
     */
    private void exitAnswering(int answer) throws Exception {
        // Up from the first item wraps round to Exit; with a game running, Fire asks "Save game?",
        // state 14.
        this.phone.key(Phone.UP);
        this.phone.key(Phone.FIRE);
        assertEquals(14, this.phone.integer("currentState"));
        this.phone.key(answer);
        // The sleep gives the host time to end the MIDlet after the answer.
        Thread.sleep(200);
        assertTrue(this.phone.ended());
    }

    @Test
    public void exitDuringAGameAsksToSaveAndOnlyYesStoresIt() throws Exception {
        this.phone = Phone.start(true);
        this.phone.humanTurn();
        this.phone.key(Phone.STAR);
        this.exitAnswering(Phone.NO);
        // The new phone replaces the ended one, which needs no stop.
        this.phone = Phone.start(false);
        assertTrue(this.resumeGreyed());
        this.phone.humanTurn();
        this.phone.key(Phone.STAR);
        this.exitAnswering(Phone.YES);
        this.phone = Phone.start(false);
        assertFalse(this.resumeGreyed());
    }

    @Test
    public void resumeOnTheNextStartLoadsEveryFieldSaved() throws Exception {
        this.phone = Phone.start(true);
        this.phone.humanTurn();
        // Zoom, a reserve of 7 and a highlight put values off their defaults into saved fields, so
        // a field lost on save or load shows as a mismatch.
        this.phone.key(Phone.ZOOM);
        this.phone.ints("reserveDice")[1] = 7;
        ((boolean[])this.phone.get("highlightedRegions"))[this.phone.integer("attackerRegion")] = true;
        this.phone.key(Phone.STAR);
        Object[] saved = new Object[SAVED.length];
        for(int i = 0; i < SAVED.length; ++i) {
            // The old canvas is dropped on exit, so these references keep the values as they were
            // at exit.
            saved[i] = this.phone.get(SAVED[i]);
        }

        this.exitAnswering(Phone.YES);
        this.phone = Phone.start(false);
        // Down skips nothing now that Resume is enabled, and Fire resumes the saved game.
        this.phone.key(Phone.DOWN);
        this.phone.key(Phone.FIRE);
        assertEquals(7, this.phone.integer("currentState"));
        for(int i = 0; i < SAVED.length; ++i) {
            // deepEquals compares arrays, including the nested adjacency arrays, element by
            // element.
            assertTrue(SAVED[i], Objects.deepEquals(saved[i], this.phone.get(SAVED[i])));
        }
    }

    /**
     * Leaves the given player one region with one die beside a region of the other with 8, and
     * lets that region attack it with every die rolling the same.
     */
    private void lastBattle(int loser) throws Exception {
        int[] size = this.phone.ints("regionSize");
        int[] owner = this.phone.ints("regionOwner");
        int[] dice = this.phone.ints("regionDice");
        int[][] adjacency = (int[][])this.phone.get("regionAdjacency");
        int last = 0;
        int attacker = 0;
        // Keeps the last neighbouring pair in index order: region last and its neighbour attacker.
        for(int region = 1; region < 32; ++region) {
            for(int other = 1; other < 32 && size[region] != 0; ++other) {
                if(other != region && size[other] != 0 && adjacency[other][region] != 0) {
                    last = region;
                    attacker = other;
                }
            }
        }

        for(int region = 1; region < 32; ++region) {
            // Every region goes to the winner first, so the loser is left with only the one
            // region.
            owner[region] = 1 - loser;
        }

        owner[last] = loser;
        dice[last] = 1;
        dice[attacker] = 8;
        // With every die rolling the same, eight dice outscore one and the attack wins.
        this.phone.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        this.phone.set("attackerRegion", Integer.valueOf(attacker));
        this.phone.set("defenderRegion", Integer.valueOf(last));
        // Sends the loop into the battle state and waits for the end screen, state 12.
        this.phone.go(9);
        this.phone.waitState(12);
    }

    @Test
    public void losingEveryAreaEndsTheGameAndDeletesTheSaveAndYesPlaysAgainWithNoGameToSave() throws Exception {
        this.phone = Phone.start(true);
        this.phone.humanTurn();
        this.phone.key(Phone.STAR);
        this.phone.key(Phone.DOWN);
        this.phone.key(Phone.FIRE);
        // An extra record store is created so the check below shows that game over leaves no
        // record store at all.
        RecordStore.openRecordStore("Field", true).closeRecordStore();
        this.lastBattle(0);
        assertEquals("Game Over.", ((String[])this.phone.get("messageLines"))[0]);
        // listRecordStores returns null when no record store exists.
        assertEquals(null, RecordStore.listRecordStores());
        // Yes plays again, opening the player-count submenu, level 1, with Resume disabled.
        this.phone.key(Phone.YES);
        assertEquals(1, this.phone.integer("currentState"));
        assertEquals(1, this.phone.integer("menuLevel"));
        assertTrue(((boolean[][])this.phone.get("menuDisabled"))[0][1]);
        // Up and Fire leave the submenu, then Up and Fire choose Exit, which ends at once because
        // there is no game to save.
        this.phone.key(Phone.UP);
        this.phone.key(Phone.FIRE);
        this.phone.key(Phone.UP);
        this.phone.key(Phone.FIRE);
        Thread.sleep(200);
        assertTrue(this.phone.ended());
        assertEquals(null, RecordStore.listRecordStores());
    }

    @Test
    public void beingTheLastPlayerLeftWinsAndNoEnds() throws Exception {
        this.phone = Phone.start(true);
        this.phone.humanTurn();
        this.lastBattle(1);
        assertEquals("You Win.", ((String[])this.phone.get("messageLines"))[0]);
        // No at the win message ends the MIDlet.
        this.phone.key(Phone.NO);
        Thread.sleep(200);
        assertTrue(this.phone.ended());
    }
}
