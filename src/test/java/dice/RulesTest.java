/*
 * Tests the game rules by writing the board arrays directly and calling the canvas's private rule
 * methods. Each test starts a fresh two-player game at the "Play one?" prompt and keeps the
 * canvas's own region arrays, so every call's changes show in them; board and pair set up a
 * controlled position. Covered are the dealing of areas and dice, when an attack is allowed,
 * battle outcomes, and the collecting and placing of reserve dice.
 */
package dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    private Phone phone;
    private int[] size;
    private int[] owner;
    private int[] dice;
    private int[][] adjacency;

    @Before
    public void start() throws Exception {
        this.phone = Phone.start(true);
        this.phone.newGame(2);
        // Kept as the canvas's own arrays rather than copies, so they show what each rule call
        // writes.
        this.size = this.phone.ints("regionSize");
        this.owner = this.phone.ints("regionOwner");
        this.dice = this.phone.ints("regionDice");
        this.adjacency = (int[][])this.phone.get("regionAdjacency");
    }

    @After
    public void stop() throws Exception {
        this.phone.stop();
    }

    @Test
    public void areasAreDealtInTurnAndDiceInEqualShares() throws Exception {
        for(int players = 2; players <= 8; ++players) {
            this.phone.set("playerCount", Integer.valueOf(players));
            // The test relies on a new map being written into the same arrays held above.
            this.phone.call("generateMap");
            int regions = 0;
            int[] areas = new int[players];
            int[] extra = new int[players];
            // Regions are numbered 1 to 31; a size of 0 marks an unused slot.
            for(int region = 1; region < 32; ++region) {
                if(this.size[region] != 0) {
                    ++regions;
                    assertTrue(this.dice[region] >= 1 && this.dice[region] <= 8);
                    ++areas[this.owner[region]];
                    // Every area holds at least one die, so only the dice beyond that one are
                    // counted.
                    extra[this.owner[region]] += this.dice[region] - 1;
                }
            }

            for(int player = 0; player < players; ++player) {
                // Each share may be at most 0.99 from an even split: 29 regions among 3 players
                // give 9.67, so 9 or 10 areas each, and 19.33 extra dice, so 19 or 20 each.
                assertEquals(regions / (double)players, areas[player], 0.99);
                assertEquals(2 * regions / (double)players, extra[player], 0.99);
            }
        }
    }

    /**
     * The given regions go to player 0 with one die each, the rest of the map to player 1 with 8.
     */
    private void board(int[] regions) {
        for(int region = 1; region < 32; ++region) {
            this.owner[region] = 1;
            this.dice[region] = 8;
        }

        for(int i = 0; i < regions.length; ++i) {
            this.owner[regions[i]] = 0;
            this.dice[regions[i]] = 1;
        }
    }

    /**
     * Returns two neighbouring regions of the map.
     */
    private int[] pair() {
        for(int region = 1; region < 32; ++region) {
            for(int other = 1; other < 32; ++other) {
                // The first neighbouring pair in index order; a nonzero adjacency entry means the
                // two regions touch.
                if(region != other && this.size[region] != 0 && this.size[other] != 0 && this.adjacency[region][other] != 0) {
                    return new int[]{region, other};
                }
            }
        }

        throw new AssertionError("no neighbours");
    }

    @Test
    public void attackNeedsTwoDiceAgainstANeighbourWithNoMore() throws Exception {
        int[] pair = this.pair();
        this.board(new int[]{pair[0]});
        // pickAttack plays for turnOrder[currentTurn], so both are set to player 0.
        this.phone.ints("turnOrder")[0] = 0;
        this.phone.set("currentTurn", Integer.valueOf(0));
        // True means no attack was found: player 0's only region has 1 die.
        assertTrue(((Boolean)this.phone.call("pickAttack")).booleanValue());
        this.dice[pair[0]] = 3;
        this.dice[pair[1]] = 4;
        // With 3 dice against 4 there is still no attack, since every other neighbour holds 8.
        assertTrue(((Boolean)this.phone.call("pickAttack")).booleanValue());
        this.dice[pair[1]] = 2;
        // Against 2 dice the attack is allowed, so pickAttack returns false and records the pair.
        assertFalse(((Boolean)this.phone.call("pickAttack")).booleanValue());
        assertEquals(pair[0], this.phone.integer("attackerRegion"));
        assertEquals(pair[1], this.phone.integer("defenderRegion"));
    }

    @Test
    public void aTieKeepsTheDefenderAndAWinMovesAllButOneDie() throws Exception {
        int[] pair = this.pair();
        this.board(new int[]{pair[0]});
        // Every die rolls the same, so equal dice give equal totals.
        this.phone.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        this.phone.set("attackerRegion", Integer.valueOf(pair[0]));
        this.phone.set("defenderRegion", Integer.valueOf(pair[1]));
        this.dice[pair[0]] = 3;
        this.dice[pair[1]] = 3;
        // Three dice each roll equal totals, and a tie keeps the defender while the attacker drops
        // to 1 die.
        this.phone.call("playBattle");
        assertEquals(1, this.owner[pair[1]]);
        assertEquals(3, this.dice[pair[1]]);
        assertEquals(1, this.dice[pair[0]]);
        this.dice[pair[0]] = 4;
        // Four against three wins: the defender passes to player 0 with 4 - 1 = 3 dice and the
        // attacker keeps 1.
        this.phone.call("playBattle");
        assertEquals(0, this.owner[pair[1]]);
        assertEquals(3, this.dice[pair[1]]);
        assertEquals(1, this.dice[pair[0]]);
    }

    @Test
    public void reservesAddTheLargestGroupFillAreasToEightAndKeepAtMost64() throws Exception {
        int[] pair = this.pair();
        int lone = 0;
        // The last region in index order that neither is nor touches the pair, so it forms a group
        // of its own.
        for(int region = 1; region < 32; ++region) {
            if(this.size[region] != 0 && this.adjacency[region][pair[0]] == 0 && this.adjacency[region][pair[1]] == 0 && region != pair[0] && region != pair[1]) {
                lone = region;
            }
        }

        // Player 0 holds the two touching regions, a group of 2, and the lone region apart, so the
        // largest group is 2.
        this.board(new int[]{pair[0], pair[1], lone});
        this.dice[pair[0]] = 8;
        this.dice[pair[1]] = 8;
        this.dice[lone] = 7;
        this.phone.ints("turnOrder")[0] = 0;
        this.phone.set("currentTurn", Integer.valueOf(0));
        int[] reserve = this.phone.ints("reserveDice");
        reserve[0] = 0;
        this.phone.call("collectReserves");
        assertEquals(2, this.phone.ints("largestArea")[0]);
        // Reserves start at 0, so collecting adds exactly the group size.
        assertEquals(2, reserve[0]);
        // Calls placeReserveDie until it returns true; only the lone region has room, so it fills
        // from 7 to 8 and one die stays in reserve.
        while(!((Boolean)this.phone.call("placeReserveDie")).booleanValue()) {
        }

        assertEquals(8, this.dice[lone]);
        assertEquals(1, reserve[0]);
        reserve[0] = 63;
        // 63 + 2 = 65 is held at 64.
        this.phone.call("collectReserves");
        assertEquals(64, reserve[0]);
    }
}
