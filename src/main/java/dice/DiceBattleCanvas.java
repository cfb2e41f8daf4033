/*
 * Runs a dice territory war game on a full-screen MIDP canvas. A thread started by the constructor
 * loops in run: it copies nextState into currentState, does that state's drawing or game step,
 * then waits out the state's frame delay on lock. Key handlers on the event thread change
 * nextState and the scroll deltas, then notify lock to cut the wait short. The loop idles until
 * the first paint measures the screen, builds fonts and layouts, and selects the menu. A game
 * fills a 28x32 hex grid with regions, deals them to players, plays computer and keypad turns, and
 * can be saved to and resumed from the record store "Field".
 */
package dice;

import app.AppExit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game thread (run) and the event thread (keyPressed, keyReleased, paint) share these fields
 * without locks. The map image is guarded by the monitor of mapGraphics, held while redrawMap
 * draws and while paint copies it, and lock serves only for wait and notify.
 */
public final class DiceBattleCanvas extends Canvas implements Runnable {
    private MIDlet midlet;
    /**
     * Cleared by the Exit item with no game in memory, by No on "Play again?", and by either
     * answer on "Save game?"; run then leaves its loop and calls AppExit.exit.
     */
    private boolean running;
    /**
     * True while a game is shown. paint then draws the map, cursor, message and HUD instead of
     * offscreenImage, and keyPressed offers keys to the in-game handler first.
     */
    private boolean inputActive;

    private int screenWidth;
    private int screenHeight;

    private int menuLevel;
    /**
     * Read once at the top of each loop pass. Both threads write it, and a key handler's write
     * takes effect on the next pass.
     */
    private int nextState;
    /**
     * Holds the state to go back to after a scroll or on Resume. A value of -1 means no game is
     * held in memory, which sends Resume to the record store and lets Exit quit without the save
     * prompt.
     */
    private int returnState;

    /**
     * Created on the first paint at screen size; the menu, help, about and save screens are drawn
     * into it through screenGraphics.
     */
    private Image offscreenImage;

    private Image hudImage;
    private Graphics hudGraphics;
    /**
     * Always 240 pixels wide and mapHeight tall. Hex cells are drawn into it at the offsets from
     * layoutMap, and paint draws it at (mapX, mapY).
     */
    private Image mapImage;
    private Graphics mapGraphics;
    private int mapViewHeight;
    /**
     * Screen position of the map image's top-left corner, shifted by scrolling and held within
     * mapMinX..mapMaxX and mapMinY..mapMaxY.
     */
    private int mapX;
    private int mapY;
    /**
     * The lower limit is negative when the map image is wider or taller than the view, so moving
     * the image left or up shows its far side.
     */
    private int mapMinX;
    private int mapMaxX;
    private int mapMinY;
    private int mapMaxY;
    /**
     * True when the map image does not fit the view on either axis; only then does key 0 switch
     * zoom.
     */
    private boolean mapScrollable;
    /**
     * Pixels per frame that the map moves; the keypad arrows set plus or minus 4. When the map is
     * pinned, the cursor moves by the opposite amount.
     */
    private int scrollDX;
    private int scrollDY;

    /**
     * Cursor position in screen coordinates within the map view; updateCursorTarget subtracts mapX
     * and mapY to get map image coordinates.
     */
    private int cursorX;
    private Image cursorImage;
    private int cursorY;
    private Image handImage;
    private Image sightImage;
    /**
     * Offset from the cursor image's corner to the point that is tested: the centre of the sight
     * image, or a fixed point near the top-left of the hand image.
     */
    private int cursorHotspotX;
    private int cursorHotspotY;
    private int sightHalfWidth;
    private int sightHalfHeight;
    /**
     * Centre of the map view, where the cursor starts and where messages are drawn.
     */
    private int centerX;
    private int centerY;

    /**
     * One or two lines drawn centred on the map; null means no message. Two lines are placed above
     * and below centerY.
     */
    private String[] messageLines;
    /**
     * Reused array for one-line messages such as the ones set by endGame.
     */
    private String[] singleLine = new String[1];
    /**
     * Set when a game is generated; the first turn of player 0 then shows tutorialLines for four
     * seconds before play.
     */
    private boolean firstTurnPending;
    /**
     * True while player 0 picks attacks with the cursor. paint draws the cursor only then, and the
     * scroll state moves the cursor once the map hits an edge.
     */
    private boolean turnInProgress;

    private int mapHeight;
    private int hudImageHeight;
    private int lineHeight;
    /**
     * Height of the top HUD row (the player cells); the second row, drawn by drawBottomBar and
     * playBattle, starts at this y.
     */
    private int hudHeight;

    /**
     * Points at menuDisabled[menuLevel], so writes through it change the stored flags of the
     * current menu.
     */
    private boolean[] menuItemDisabled;
    private int selectedItem;
    private String[] menuItemsCurrent;
    private int menuItemCount;
    private int menuLeftX;
    private int menuTopY;
    private int menuBlockWidth;
    private int menuBlockHeight;
    private int menuRowHeight;
    /**
     * Per-menu layout filled on the first paint; selectMenu copies the entries of one menu into
     * the menuLeftX, menuTopY and related fields.
     */
    private int[] menuLeftXs = new int[menuCount];
    private int[] menuTopYs = new int[menuCount];
    private int[] menuBlockWidths = new int[menuCount];
    private int[] menuBlockHeights = new int[menuCount];
    private int[] menuRowHeights = new int[menuCount];
    private Font menuFont;
    private int menuFontHeight;

    /**
     * Alias of menuNumbers[menuLevel]; null for the main menu. A value of 0 or more draws arrows
     * and that digit before the item's label.
     */
    private int[] menuItemNumbers;

    /**
     * Lines shown by the text state, scrolled by helpScroll; set to the wrapped help or about
     * lines from loadTextLines.
     */
    private String[] helpText;
    private int helpLineCount;
    private int helpScroll;

    /**
     * Width of each half of the battle bar between the "Menu" label and the "End Turn" label; side
     * 0 is the attacker and side 1 the defender.
     */
    private int hudSpan;
    private int hudTextOffset;
    private int hudCellWidth;
    private int dieIconsPerRow;
    private int dieDotSize;
    private int dieIconSize;
    private int dieIconTop;
    private int endTurnWidth;
    /**
     * Per side: the left edge of the cleared half, the x of the total, the x of the first die
     * icon, and the step between icons. The defender's step is negative, so its icons run
     * leftward.
     */
    private int[] barX = new int[2];
    private int[] barTextX = new int[2];
    private int[] barDiceX = new int[2];
    private int[] barDiceStep = new int[2];
    /**
     * Sprites indexed by owner and by dice count minus one, loaded from
     * "/dice/Dice<owner><index>.png"; an entry stays null when its resource is absent.
     */
    private Image[][] diceImages = new Image[8][8];

    private int attackerRegion;
    private int defenderRegion;
    /**
     * Index into turnOrder, not a player number; turnOrder[currentTurn] is the player whose turn
     * it is.
     */
    private int currentTurn;
    /**
     * 1 while choosing the attacking region, 2 while choosing the defender, and 3 while the cursor
     * rests on the chosen attacker, where select cancels.
     */
    private int attackPhase;
    /**
     * Region under the cursor that select would act on, or -1 when the cursor is over nothing
     * valid.
     */
    private int targetRegion;
    /**
     * When true the whole grid is laid out to fit the view, and dice counts are drawn as digits
     * rather than sprites.
     */
    private boolean zoomed;

    /**
     * Fill colour of each player's regions and HUD cell, as 0xRRGGBB, indexed by player 0..7.
     */
    private static final int[] playerColors = {
        11763710, 11796225, 37634,
        16744446, 16744193, 11796478,
        16776961, 16734296
    };
    /**
     * Colour of a HUD cell whose player holds no regions.
     */
    private static final int[] highlightColors = {
        6161128, 9818881, 16386,
        12517567, 13855233, 49083,
        14013696, 13959168
    };
    /**
     * Text colour on each player's colour, used for HUD area counts and for zoomed dice digits.
     */
    private static final int[] textColors = {
        0xffffff, 0x000000, 0xffffff,
        0xffffff, 0xffffff, 0x000000,
        0x000000, 0xffffff
    };
    private static final int[] fontSizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
    /**
     * Six font choices: every size from fontSizes in bold and then plain, indexed as fontForIndex
     * describes.
     */
    private static final int fontSizeCount = fontSizes.length << 1;
    /**
     * One entry per menu, where null means the menu has no numeric item. Entry 0 of the options
     * menu is the player count, changed in place through menuItemNumbers; -1 marks items without
     * arrows.
     */
    private static final int[][] menuNumbers = {null, {8, -1, -1}};
    /**
     * Frame period in milliseconds, indexed by state number, so it needs one entry per state up to
     * 14. A 0 makes run wait until notified, so those states advance only on a key or on the first
     * paint; 1000 paces computer moves, and 4000 keeps the tutorial up.
     */
    private static final long[] frameDelays = {
        50L, 0L, 0L, 1L, 0L, 1L, 1000L, 0L, 1000L, 1000L, 1000L, 50L, 0L, 4000L, 0L
    };
    private static final String[] tutorialLines = {"1. Click your area.", "2. Click neighbor to attack."};
    /**
     * Item positions carry meaning in keyPressed: main menu 1 is Resume and 4 is Exit, and in the
     * options menu the last item goes back while item 0 starts a game.
     */
    private static final String[][] menuItems = {
        {"New game", "Resume", "Help", "About", "Exit"},
        {"players", "Back"}
    };
    private static final int menuCount = menuItems.length;
    private Font smallFont;
    private Font defaultFont;
    private Font titleFont;
    private Font hintFont;
    private Font messageFont;
    private Font saveFont;
    private Font currentMessageFont;
    private Font[] menuFonts = new Font[menuCount];
    /**
     * Set when a game starts from the options menu. When false, player 0 is played by pickAttack
     * like the others.
     */
    private boolean humanPlays;
    /**
     * Controls whether the left soft key or star opens the menu during a game. It is false on the
     * "Play one?" and "Play again?" prompts, which use that key as No.
     */
    private boolean menuAvailable;
    private boolean[][] menuDisabled = new boolean[menuCount][];
    /**
     * Number of players in the current game, kept within 2..8 by the options menu; regions, dice
     * and turns are dealt over players 0..playerCount-1.
     */
    private int playerCount = 0;
    private String[] helpLines;
    private String[] aboutLines;

    // arrow triangles drawn around the player count in the options menu
    private int[] leftIconXs;
    private int[] leftIconYs;
    private int[] rightIconXs;
    private int[] rightIconYs;
    private int iconSize;
    private int iconWidth;
    private int iconTop;

    private Graphics screenGraphics;
    /**
     * Regions last drawn highlighted, set by drawRegion. redrawMap(true) restores them after zoom
     * or Resume, and the save keeps up to two of them.
     */
    private boolean[] highlightedRegions = new boolean[32];

    /**
     * The state being run in this loop pass; keyPressed and keyReleased dispatch on it, so keys
     * act on what is on screen rather than on a state merely queued.
     */
    private int currentState;
    private static final int STATE_MENU = 1;          // main / options menu
    private static final int STATE_TEXT = 2;          // help / about screens
    private static final int STATE_INIT_GAME = 3;     // generate map, shuffle turn order, reset turn state
    private static final int STATE_READY_PROMPT = 4;  // "Play one?" prompt
    private static final int STATE_TUTORIAL_DONE = 5; // clear tutorial message
    private static final int STATE_TURN_START = 6;    // show turn, let the computer pick an attack or wait for the player
    private static final int STATE_HUMAN_TURN = 7;    // waiting for the player's clicks
    private static final int STATE_BATTLE = 9;        // roll the dice of the chosen attack
    private static final int STATE_RESERVE_PLACE = 10; // distribute reserve dice, then next turn
    private static final int STATE_GAME_OVER = 12;    // "Play again?" prompt
    private static final int STATE_SAVE_PROMPT = 14;  // "Save game?" screen

    private Random random;
    /**
     * run waits on this monitor between frames, and key handlers and the first paint notify it.
     */
    private Object lock;
    /**
     * Top-left pixel of each hex cell in map image coordinates, indexed by row * 28 + col and
     * filled by layoutMap.
     */
    private int[] cellScreenX = new int[896];
    private int[] cellScreenY = new int[896];
    /**
     * Vertical rise of a hex's top and bottom corners, and the corner offset from which hexWidth
     * and hexHeight are derived.
     */
    private int spriteUnit;
    private int hexWidth;
    private int hexHeight;
    /**
     * Cell count of each region 1..31; 0 marks a region that does not exist, and index 0 stands
     * for cells outside every region.
     */
    private int[] regionSize = new int[32];
    /**
     * Player owning each region, or -1 for a region that was never dealt.
     */
    private int[] regionOwner = new int[32];
    /**
     * Dice on each region; starts at 1 plus dealt extras, never above 8 through dealing or
     * reserves, and 0 for absent regions.
     */
    private int[] regionDice = new int[32];
    /**
     * Border walk of each region from traceBorder: pairs of cell and direction, each giving one
     * outline vertex in drawRegion.
     */
    private int[][] borderCells = new int[32][100];
    private int[][] borderDirs = new int[32][100];
    private int[] regionMinCol = new int[32];
    private int[] regionMaxCol = new int[32];
    private int[] regionMinRow = new int[32];
    private int[] regionMaxRow = new int[32];
    /**
     * Smallest distance score seen while choosing bestCell; it and bestCell are saved and restored
     * with the game.
     */
    private int[] bestDistance = new int[32];
    private int[] regionCenterCol = new int[32];
    private int[] regionCenterRow = new int[32];
    /**
     * 1 where two regions share an edge. Row entries for index 0 mean the region touches cells
     * that belong to no region.
     */
    private int[][] regionAdjacency = new int[32][32];
    private int[] bestCell = new int[32];
    /**
     * Centre of each region's polygon bounding box, where its dice sprite or digit is drawn.
     */
    private int[] labelX = new int[32];
    private int[] labelY = new int[32];
    /**
     * Per player, the region count of its largest connected group of regions; 0 means the player
     * holds nothing and is out.
     */
    private int[] largestArea = new int[8];
    /**
     * Dice waiting to be placed per player, capped at 64; what cannot be placed at the end of a
     * turn stays for later turns.
     */
    private int[] reserveDice = new int[8];
    /**
     * Play order: slot to player. INIT_GAME shuffles only the first playerCount slots.
     */
    private int[] turnOrder = new int[8];
    /**
     * Polygon of each region in map image coordinates with its bounding box and vertex count,
     * rebuilt by every drawRegion and read for both filling and cursor hit tests.
     */
    private int[] polyMinX = new int[32];
    private int[] polyMinY = new int[32];
    private int[] polyWidth = new int[32];
    private int[] polyHeight = new int[32];
    private int[] polyLength = new int[32];
    private int[][] polyXs = new int[32][100];
    private int[][] polyYs = new int[32][100];

    // index of the hex cell next to the given one in a direction 0..5, or -1 outside the 28x32 grid
    private int neighbor(int cell, int direction) {
        // Odd rows are drawn half a hex to the right, so the horizontal step of the four diagonal
        // directions depends on row parity. Directions run clockwise from upper right: 0 upper
        // right, 1 right, 2 lower right, 3 lower left, 4 left, 5 upper left. Example: cell 29 (row
        // 1, col 1) in direction 0 gives col 2, row 0, which is cell 2; cell 28 in direction 4
        // gives col -1 and so -1.
        int col = cell % 28;
        int row;
        int oddRow = (row = cell / 28) % 2 != 0 ? 1 : 0;
        int dx = 0;
        int dy = 0;
        switch(direction) {
        case 0:
            dx = oddRow != 0 ? 1 : 0;
            dy = -1;
            break;
        case 1:
            dx = 1;
            break;
        case 2:
            dx = oddRow != 0 ? 1 : 0;
            dy = 1;
            break;
        case 3:
            dx = oddRow != 0 ? 0 : -1;
            dy = 1;
            break;
        case 4:
            dx = -1;
            break;
        case 5:
            dx = oddRow != 0 ? 0 : -1;
            dy = -1;
            break;
        default:
            break;
        }

        int x = col + dx;
        int y = row + dy;
        return x >= 0 && y >= 0 && x < 28 && y < 32 ? y * 28 + x : -1;
    }

    /**
     * Sets up state and loads images, but screen-dependent layout waits for the first paint. The
     * game thread is started last, and it idles in state 0 until paint selects the menu.
     */
    public DiceBattleCanvas(MIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.offscreenImage = null;
        this.messageLines = null;
        this.running = true;
        this.zoomed = false;
        this.inputActive = false;
        this.mapMaxY = 0;
        this.mapMaxX = 0;
        this.scrollDY = 0;
        this.scrollDX = 0;
        this.menuLevel = 0;
        this.selectedItem = 0;
        this.returnState = -1;
        this.nextState = 0;
        this.random = new Random();
        this.lock = new Object();

        for(int menu = 0; menu < menuCount; ++menu) {
            // Gives every menu its own all-enabled flag array. menuItemDisabled and menuItemCount
            // are left pointing at the last menu and are reset below.
            this.menuDisabled[menu] = this.menuItemDisabled = new boolean[this.menuItemCount = menuItems[menu].length];

            for(int item = 0; item < this.menuItemCount; ++item) {
                this.menuItemDisabled[item] = false;
            }
        }

        this.menuItemCount = (this.menuItemsCurrent = menuItems[0]).length;
        this.menuItemNumbers = menuNumbers[0];

        boolean noSavedGame;
        try {
            // Opening with createIfNecessary false throws when no store exists, so the presence of
            // a saved game decides whether Resume starts enabled.
            RecordStore.openRecordStore("Field", false).closeRecordStore();
            noSavedGame = false;
        } catch (RecordStoreException e) {
            noSavedGame = true;
        }

        (this.menuItemDisabled = this.menuDisabled[0])[1] = noSavedGame;
        this.menuFontHeight = (this.defaultFont = Font.getDefaultFont()).getHeight();
        // lineHeight is the small font height rounded up to even. The HUD takes two such lines
        // plus 4 pixels, and the map image takes the rest of 320. Example: font height 13 gives
        // lineHeight 14, hudImageHeight 32 and a 240x288 map image.
        this.mapHeight = 320 - (this.hudImageHeight = ((this.lineHeight = (this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight() + 1 & ~1) << 1) + 4);
        // The map image has a fixed size, so the hex layout does not depend on the screen; smaller
        // screens scroll it, or zoom it to fit.
        this.mapGraphics = (this.mapImage = Image.createImage(240, this.mapHeight)).getGraphics();
        this.hudHeight = this.lineHeight + 4;
        // The attacker's battle half starts right of the "Menu" soft-key label. Its dice start
        // after room for a two-digit total, measured on "88".
        int menuLabelWidth = this.smallFont.stringWidth("Menu") + 1;
        this.barX[0] = menuLabelWidth;
        this.barTextX[0] = menuLabelWidth;
        this.barDiceX[0] = menuLabelWidth + (this.smallFont.stringWidth("88") + 2);

        // Eight owners by eight dice counts of sprites. A missing or unreadable resource leaves
        // its slot null, and the stream is closed either way.
        for(int color = 0; color < 8; ++color) {
            String prefix = "/dice/Dice" + Integer.toString(color);
            Image[] images = this.diceImages[color];

            for(int count = 0; count < 8; ++count) {
                InputStream stream;
                if((stream = this.getClass().getResourceAsStream(prefix + Integer.toString(count) + ".png")) != null) {
                    try {
                        images[count] = Image.createImage(stream);
                    } catch (IOException e) {
                    }

                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        InputStream stream;
        if((stream = this.getClass().getResourceAsStream("/dice/Sight.png")) != null) {
            try {
                this.sightImage = Image.createImage(stream);
                // Half sizes centre the sight image on the cursor point.
                this.sightHalfWidth = this.sightImage.getWidth() >> 1;
                this.sightHalfHeight = this.sightImage.getHeight() >> 1;
            } catch (IOException e) {
            }

            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        InputStream handStream;
        if((handStream = this.getClass().getResourceAsStream("/dice/Hand.png")) != null) {
            try {
                this.handImage = Image.createImage(handStream);
            } catch (IOException e) {
            }

            try {
                handStream.close();
            } catch (IOException e) {
            }
        }

        // The cursor starts as the sight until a valid region is under it.
        this.cursorImage = this.sightImage;
        (new Thread(this)).start();
    }

    /**
     * Grows one region from start, claiming cells in priority order: each pass marks the
     * neighbours of the newly claimed cell as candidates, then claims the unclaimed candidate with
     * the smallest order value. Because order is a shuffled permutation, growth follows random
     * priorities. Cells of other regions stay marked but are filtered out by cellRegion <= 0.
     */
    private int growRegion(int start, int minSize, int regionId, int[] order, int[] cellRegion, int[] frontier, int[][] neighbors) {
        // Caps the core at no fewer than 3 cells; generateMap passes 8.
        if(minSize < 3) {
            minSize = 3;
        }

        int cell = start;
        int[] candidates = new int[896];

        for(int i = 0; i < 896; ++i) {
            candidates[i] = 0;
        }

        int size = 0;
        int best;

        do {
            cellRegion[cell] = regionId;
            ++size;

            for(int dir = 0; dir < 6; ++dir) {
                int next;
                if((next = neighbors[cell][dir]) >= 0) {
                    candidates[next] = 1;
                }
            }

            // 9999 is above any order value (0..895), so it stays 9999 only when no unclaimed
            // candidate is left.
            best = 9999;

            for(int i = 0; i < 896; ++i) {
                if(candidates[i] != 0 && cellRegion[i] <= 0 && order[i] <= best) {
                    best = order[i];
                    cell = i;
                }
            }
        } while(best != 9999 && size < minSize);

        // After the core, every remaining unclaimed candidate joins as a rim, and only the rim's
        // neighbours go into frontier. The next seed therefore starts right against this region.
        // Example: a core of 8 cells usually adds its whole ring of free neighbours, giving
        // regions well above the minimum.
        for(int i = 0; i < 896; ++i) {
            if(candidates[i] != 0 && cellRegion[i] <= 0) {
                cellRegion[i] = regionId;
                ++size;

                for(int dir = 0; dir < 6; ++dir) {
                    int next;
                    if((next = neighbors[i][dir]) >= 0) {
                        frontier[next] = 1;
                    }
                }
            }
        }

        return size;
    }

    /**
     * Walks the outline of the region holding startCell, beginning with a direction that points
     * out of the region. Each step turns the direction one step clockwise; when that neighbour is
     * in the region it moves there and turns back two steps, so the walk hugs the edge. Every step
     * records a cell and direction pair, and the walk stops on returning to the starting pair or
     * after 100 steps.
     */
    private void traceBorder(int startCell, int startDir, int[] cellRegion, int[][] neighbors) {
        int cell = startCell;
        int dir = startDir;
        int region = cellRegion[cell];
        int count = 0;
        borderCells[region][0] = cell;
        borderDirs[region][0] = dir;
        ++count;

        for(int step = 0; step < 100; ++step) {
            if(++dir >= 6) {
                dir = 0;
            }

            int next;
            if((next = neighbors[cell][dir]) >= 0 && cellRegion[next] == region) {
                cell = next;
                if((dir -= 2) < 0) {
                    dir += 6;
                }
            }

            borderCells[region][count] = cell;
            borderDirs[region][count] = dir;
            ++count;
            if(cell == startCell && dir == startDir) {
                return;
            }
        }
    }

    // scales a random int onto 0..bound
    public final int randomInt(int bound) {
        // Addition binds before the shift, so the sum lies in -1..2^32-2 and halving gives
        // -1..2^31-1. Scaling by bound / (2^31 - 1) with truncation maps this onto 0..bound, where
        // bound itself comes only when nextInt returns Integer.MAX_VALUE.
        return (int)((2147483647L + this.random.nextInt() >> 1) * bound / 2147483647L);
    }

    /**
     * Builds a new map: partitions the grid into up to 31 regions, drops tiny ones, computes
     * bounds, adjacency and bestCell, deals regions round robin, traces borders, and deals dice.
     * Everything it writes is per-region state, so callers must call layoutMap and redraw before
     * anything is drawn or hit-tested.
     */
    private void generateMap() {
        int[] order = new int[896];
        int[] cellRegion = new int[896];
        int[] frontier = new int[896];
        // Neighbour table computed once so growth and scanning avoid the parity arithmetic.
        int[][] neighbors = new int[896][6];

        for(int i = 0; i < 896; ++i) {
            order[i] = i;
        }

        for(int i = 0; i < 896; ++i) {
            for(int dir = 0; dir < 6; ++dir) {
                neighbors[i][dir] = this.neighbor(i, dir);
            }
        }

        // Swapping each slot with a random slot makes order a random permutation, used as the
        // priority of every cell.
        for(int i = 0; i < 896; ++i) {
            int other = this.randomInt(896);
            int swap = order[i];
            order[i] = order[other];
            order[other] = swap;
        }

        for(int i = 0; i < 896; ++i) {
            cellRegion[i] = 0;
            frontier[i] = 0;
        }

        int regionId = 1;
        // One random cell seeds the first region; later seeds come from the frontier that each
        // region's rim leaves.
        frontier[this.randomInt(896)] = 1;
        int seed = 0;
        int best;

        // Picks the highest-priority unclaimed frontier cell as the next seed. Growth stops when
        // the frontier is used up or when regionId reaches 32, so ids stay within 1..31.
        do {
            best = 9999;

            for(int i = 0; i < 896; ++i) {
                if(cellRegion[i] <= 0 && order[i] <= best && frontier[i] != 0) {
                    best = order[i];
                    seed = i;
                }
            }
        } while(best != 9999 && this.growRegion(seed, 8, regionId, order, cellRegion, frontier, neighbors) != 0 && ++regionId < 32);

        // A free cell whose in-grid neighbours are all claimed is a one-cell hole; it joins the
        // region of the last such neighbour checked. Grid edges count as no neighbour, so border
        // cells are filled too.
        for(int cell = 0; cell < 896; ++cell) {
            if(cellRegion[cell] <= 0) {
                int hasEmptyNeighbor = 0;
                int neighborRegion = 0;

                for(int dir = 0; dir < 6; ++dir) {
                    int next;
                    if((next = neighbors[cell][dir]) >= 0) {
                        if(cellRegion[next] == 0) {
                            hasEmptyNeighbor = 1;
                        } else {
                            neighborRegion = cellRegion[next];
                        }
                    }
                }

                if(hasEmptyNeighbor == 0) {
                    cellRegion[cell] = neighborRegion;
                }
            }
        }

        for(int region = 0; region < 32; ++region) {
            for(int other = 0; other < 32; ++other) {
                this.regionAdjacency[region][other] = 0;
            }

            this.bestDistance[region] = 0;
            this.regionCenterRow[region] = 0;
            this.regionCenterCol[region] = 0;
            this.regionMaxRow[region] = 0;
            this.regionMinRow[region] = 0;
            this.regionMaxCol[region] = 0;
            this.regionMinCol[region] = 0;
            this.regionDice[region] = 0;
            this.regionOwner[region] = 0;
            this.bestCell[region] = 0;
            this.regionSize[region] = 0;
        }

        for(int cell = 0; cell < 896; ++cell) {
            int region;
            if((region = cellRegion[cell]) > 0) {
                ++this.regionSize[region];
            }
        }

        // Regions of 5 cells or fewer are removed: their size becomes 0 and their cells go back to
        // 0, leaving gaps that draw as blank.
        for(int region = 1; region < 32; ++region) {
            if(this.regionSize[region] <= 5) {
                this.regionSize[region] = 0;
            }
        }

        for(int cell = 0; cell < 896; ++cell) {
            int region = cellRegion[cell];
            if(this.regionSize[region] == 0) {
                cellRegion[cell] = 0;
            }
        }

        // Sentinels outside the grid so the first cell of each region sets all four bounds.
        for(int region = 1; region < 32; ++region) {
            this.regionMinCol[region] = 28;
            this.regionMaxCol[region] = -1;
            this.regionMinRow[region] = 32;
            this.regionMaxRow[region] = -1;
            this.bestDistance[region] = 9999;
        }

        int cell = 0;

        for(int row = 0; row < 32; ++row) {
            for(int col = 0; col < 28; ++col) {
                int region;
                if((region = cellRegion[cell]) > 0) {
                    if(col < this.regionMinCol[region]) {
                        this.regionMinCol[region] = col;
                    }

                    if(col > this.regionMaxCol[region]) {
                        this.regionMaxCol[region] = col;
                    }

                    if(row < this.regionMinRow[region]) {
                        this.regionMinRow[region] = row;
                    }

                    if(row > this.regionMaxRow[region]) {
                        this.regionMaxRow[region] = row;
                    }
                }

                ++cell;
            }
        }

        for(int region = 1; region < 32; ++region) {
            // Centre of the bounding box, in whole cells, rounded down.
            this.regionCenterCol[region] = this.regionMinCol[region] + this.regionMaxCol[region] >> 1;
            this.regionCenterRow[region] = this.regionMinRow[region] + this.regionMaxRow[region] >> 1;
        }

        cell = 0;

        // For each cell, the score is the Manhattan distance in rows and columns to the box
        // centre, plus 4 for cells on the region's edge, so an inner cell near the centre wins.
        // The same scan records which regions share edges, including region 0 for gaps.
        for(int row = 0; row < 32; ++row) {
            for(int col = 0; col < 28; ++col) {
                int region;
                if((region = cellRegion[cell]) > 0) {
                    int distanceX;
                    if((distanceX = this.regionCenterCol[region] - col) < 0) {
                        distanceX = -distanceX;
                    }

                    int distanceY;
                    if((distanceY = this.regionCenterRow[region] - row) < 0) {
                        distanceY = -distanceY;
                    }

                    int distance = distanceX + distanceY;
                    int onBorder = 0;

                    for(int dir = 0; dir < 6; ++dir) {
                        int next;
                        int nextRegion;
                        if((next = neighbors[cell][dir]) >= 0 && (nextRegion = cellRegion[next]) != region) {
                            onBorder = 1;
                            this.regionAdjacency[region][nextRegion] = 1;
                        }
                    }

                    if(onBorder != 0) {
                        distance += 4;
                    }

                    if(distance < this.bestDistance[region]) {
                        this.bestDistance[region] = distance;
                        this.bestCell[region] = row * 28 + col;
                    }
                }

                ++cell;
            }
        }

        // All regions start unowned so the dealing loop can find them. Removed regions keep -1
        // because only non-empty ones are dealt.
        for(int region = 0; region < 32; ++region) {
            this.regionOwner[region] = -1;
        }

        int owner = 0;
        int[] unowned = new int[32];

        // Each pass hands one random unowned region to the next owner in 0..playerCount-1, so
        // region counts differ by at most one. Example: 20 regions among 8 players gives players
        // 0..3 three each and 4..7 two each. When none are left, it traces borders and deals dice,
        // then returns.
        while(true) {
            int unownedCount = 0;

            for(int region = 1; region < 32; ++region) {
                if(this.regionSize[region] != 0 && this.regionOwner[region] < 0) {
                    unowned[unownedCount] = region;
                    ++unownedCount;
                }
            }

            if(unownedCount == 0) {
                int[] traced = new int[32];

                for(int region = 0; region < 32; ++region) {
                    traced[region] = 0;
                }

                // Starts each region's trace at its first cell in row-major order that touches
                // another region or a gap. That cell and edge become the fixed start that
                // drawRegion walks from.
                for(int i = 0; i < 896; ++i) {
                    int region;
                    if((region = cellRegion[i]) != 0 && traced[region] == 0) {
                        for(int dir = 0; dir < 6 && traced[region] == 0; ++dir) {
                            int next;
                            if((next = neighbors[i][dir]) >= 0 && cellRegion[next] != region) {
                                this.traceBorder(i, dir, cellRegion, neighbors);
                                traced[region] = 1;
                            }
                        }
                    }
                }

                int regionCount = 0;

                for(int region = 1; region < 32; ++region) {
                    if(this.regionSize[region] > 0) {
                        ++regionCount;
                        this.regionDice[region] = 1;
                    }
                }

                // Each region starts with 1 die, and twice the region count is dealt on top, round
                // robin from player 0, onto a random own region below 8 dice. Example: 20 regions
                // give 40 extra dice, 5 per player with 8 players. Dealing stops at once when the
                // player due has no region that can take a die.
                int extraDice = regionCount * 2;
                int player = 0;

                for(int die = 0; die < extraDice; ++die) {
                    int[] candidates = new int[32];
                    int candidateCount = 0;

                    for(int region = 1; region < 32; ++region) {
                        if(this.regionSize[region] != 0 && this.regionOwner[region] == player && this.regionDice[region] < 8) {
                            candidates[candidateCount] = region;
                            ++candidateCount;
                        }
                    }

                    if(candidateCount == 0) {
                        return;
                    }

                    int chosen = candidates[this.randomInt(candidateCount)];
                    ++this.regionDice[chosen];
                    ++player;
                    if(player >= this.playerCount) {
                        player = 0;
                    }
                }

                return;
            }

            int chosen = unowned[this.randomInt(unownedCount)];
            this.regionOwner[chosen] = owner;
            ++owner;
            if(owner >= this.playerCount) {
                owner = 0;
            }
        }
    }

    /**
     * Even-odd test of a pixel against a polygon. Points outside the half-open bounding box,
     * including its right and bottom edges, are outside at once. Otherwise it counts the
     * non-horizontal edges that a ray running right from the point meets, with the point counted
     * when it lies left of or on an edge, as the cross product test shows.
     */
    private boolean isInsidePolygon(int minX, int minY, int width, int height, int length, int[] xs, int[] ys, int px, int py) {
        int offsetX;
        int offsetY;
        if((offsetX = px - minX) >= 0 && offsetX < width && (offsetY = py - minY) >= 0 && offsetY < height) {
            int crossings = 0;
            int prevY = 0;
            int current;

            // Starts the walk at a vertex off the ray, so each on-ray vertex has its incoming edge
            // seen before its outgoing one.
            for(current = 0; current < length && ys[current] == py; ++current) {
            }

            for(int step = 0; step < length; ++step) {
                int next = (current + 1) % length;
                int edgeX = xs[next] - xs[current];
                int edgeY;
                if((edgeY = ys[next] - ys[current]) != 0) {
                    int relX = px - xs[current];
                    int relY = py - ys[current];
                    // A vertex on the ray is met by both edges joining there. prevY remembers
                    // where the incoming edge came from; when the outgoing edge leaves to the
                    // other side, one hit is taken back so a true crossing counts once. When both
                    // edges lie on one side, the two hits cancel in the parity.
                    if(ys[next] == py && xs[next] >= px) {
                        prevY = ys[current];
                    }

                    if(ys[current] == py && xs[current] >= px && (prevY > py) != (ys[next] > py)) {
                        --crossings;
                    }

                    if(edgeY > 0 ? relY >= 0 && relY <= edgeY && relY * edgeX >= relX * edgeY
                            : relY <= 0 && relY >= edgeY && relY * edgeX <= relX * edgeY) {
                        ++crossings;
                    }
                }

                current = next;
            }

            return (crossings & 1) != 0;
        }

        return false;
    }

    /**
     * Uses the polygon stored by the latest drawRegion, so results follow the current layout only
     * after the map has been redrawn.
     */
    private boolean isInsideRegion(int region, int x, int y) {
        return this.isInsidePolygon(this.polyMinX[region], this.polyMinY[region], this.polyWidth[region], this.polyHeight[region], this.polyLength[region], this.polyXs[region], this.polyYs[region], x, y);
    }

    /**
     * Fills by testing every pixel of the bounding box with isInsidePolygon and drawing each
     * inside run as one horizontal line, then outlines the polygon. The x loop runs one past the
     * box, where the test is always false, so a run touching the right edge is still closed.
     */
    private void fillPolygon(Graphics g, int minX, int minY, int width, int height, int length, int[] xs, int[] ys, int fillColor, int lineColor) {
        g.setColor(fillColor);
        int spanStart = 0;
        int maxX = minX + width;
        int maxY = minY + height;

        for(int y = minY; y < maxY; ++y) {
            boolean inside = false;

            for(int x = minX; x <= maxX; ++x) {
                if(this.isInsidePolygon(minX, minY, width, height, length, xs, ys, x, y) != inside) {
                    inside = !inside;
                    if(inside) {
                        spanStart = x;
                    } else {
                        g.drawLine(spanStart, y, x - 1, y);
                    }
                }
            }
        }

        g.setColor(lineColor);
        // Draws the closing edge from the last vertex back to the first as well; length must be at
        // least 1.
        int last = length - 1;

        for(int i = 0; i < last; ++i) {
            g.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
        }

        g.drawLine(xs[last], ys[last], xs[0], ys[0]);
    }

    /**
     * Turns a region's stored border walk into a screen polygon, saves it with its bounding box
     * and label point, and fills it in the owner's colour, or black with a red outline when
     * highlighted. With drawLabels it then draws the dice of every region, because the fill covers
     * labels underneath.
     */
    private void drawRegion(int region, boolean highlighted, boolean drawLabels) {
        int count = 0;
        int cell = this.borderCells[region][0];
        int dir = this.borderDirs[region][0];
        // Seven corners of a hex from its top point clockwise; the seventh repeats the top so
        // corner dir + 1 also exists for direction 5. Direction d's edge ends at corner d + 1, and
        // that corner becomes the vertex of each walk step.
        int[] cornerX = {this.hexWidth / 2, this.hexWidth, this.hexWidth, this.hexWidth / 2, 0, 0, this.hexWidth / 2};
        int[] cornerY = {0, this.spriteUnit, this.hexHeight, this.hexHeight + this.spriteUnit, this.hexHeight, this.spriteUnit, 0};
        if(this.regionSize[region] != 0) {
            int lineColor = 2236996;
            this.highlightedRegions[region] = highlighted;
            if(highlighted) {
                lineColor = 16711680;
            }

            int[] xs = this.polyXs[region];
            int[] ys = this.polyYs[region];

            // Follows the walk until the first pair comes back, so the vertex count equals the
            // walk length; the loop cap of 100 matches the walk cap.
            for(int i = 0; i < 100; ++i) {
                int offsetX = cornerX[dir + 1];
                int offsetY = cornerY[dir + 1];
                xs[i] = this.cellScreenX[cell] + offsetX;
                ys[i] = this.cellScreenY[cell] + offsetY;
                ++count;
                cell = this.borderCells[region][count];
                dir = this.borderDirs[region][count];
                if(cell == this.borderCells[region][0] && dir == this.borderDirs[region][0]) {
                    this.polyLength[region] = count;
                    int minX = Integer.MAX_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int maxY = Integer.MIN_VALUE;

                    for(int point = 0; point < count; ++point) {
                        int px = xs[point];
                        minX = Math.min(minX, px);
                        maxX = Math.max(maxX, px);
                        int py = ys[point];
                        minY = Math.min(minY, py);
                        maxY = Math.max(maxY, py);
                    }

                    this.polyMinX[region] = minX;
                    this.polyMinY[region] = minY;
                    int width;
                    this.polyWidth[region] = width = maxX - minX;
                    int height;
                    this.polyHeight[region] = height = maxY - minY;
                    this.labelX[region] = maxX + minX >> 1;
                    this.labelY[region] = maxY + minY >> 1;
                    this.fillPolygon(this.mapGraphics, minX, minY, width, height, count, xs, ys, highlighted ? 0 : playerColors[this.regionOwner[region]], lineColor);
                    break;
                }
            }
        }

        if(drawLabels) {
            this.mapGraphics.setFont(this.smallFont);

            // Regions holding 0 dice are skipped, which leaves out removed and never-made regions.
            // The owner is kept within 0..7 to index the colour and sprite tables.
            for(int other = 0; other < 32; ++other) {
                int dice;
                if((dice = this.regionDice[other] - 1) >= 0) {
                    int owner;
                    if((owner = this.regionOwner[other]) < 0) {
                        owner = 0;
                    }

                    if(owner > 7) {
                        owner = 7;
                    }

                    if(this.zoomed) {
                        this.mapGraphics.setColor(textColors[owner]);
                        this.mapGraphics.drawString(Integer.toString(dice + 1), this.labelX[other], this.labelY[other], Graphics.BASELINE | Graphics.HCENTER);
                    } else {
                        // The sprite row is the owner and the column is the dice count minus one,
                        // capped at the eighth.
                        this.mapGraphics.drawImage(this.diceImages[owner][dice > 7 ? 7 : dice], this.labelX[other], this.labelY[other], Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }
    }

    /**
     * Positions the grid so it covers width by height pixels of the map image, drawn shifted by
     * -origin. Unzoomed, origin 0 and width 240 fill the image, and mapX may range over
     * screenWidth-240..0. Zoomed, width is the screen width and origin the current map position,
     * so min equals max and the map is pinned while the grid fills the view. Example: width 240,
     * height 288 give spriteUnit 4, hexWidth (240-8)/28 = 8 and hexHeight 283/32 = 8.
     */
    private void layoutMap(int originX, int originY, int width, int height) {
        this.mapMaxX = originX;
        this.mapMinX = originX + this.screenWidth - width;
        this.mapMaxY = originY;
        this.mapMinY = originY + this.mapViewHeight - height;
        // Never 0, so the corner offset and the division below stay meaningful on very small
        // heights.
        if((this.spriteUnit = height / 66) == 0) {
            this.spriteUnit = 1;
        }

        this.hexWidth = (width - (this.spriteUnit << 1)) / 28;
        this.hexHeight = (height - this.spriteUnit - 1) / 32;
        int cell = 0;

        for(int row = 0; row < 32; ++row) {
            for(int col = 0; col < 28; ++col) {
                this.cellScreenX[cell] = col * this.hexWidth - originX;
                if(row % 2 != 0) {
                    this.cellScreenX[cell] += this.hexWidth / 2;
                }

                this.cellScreenY[cell] = row * this.hexHeight - originY;
                ++cell;
            }
        }
    }

    /**
     * Clears the map image and redraws every region under the mapGraphics monitor, so paint never
     * shows a half-drawn map. Labels are drawn once, with region 31, after all fills.
     * keepHighlights keeps regions flagged in highlightedRegions highlighted, for zoom and Resume.
     */
    private void redrawMap(boolean keepHighlights) {
        synchronized(this.mapGraphics) {
            this.mapGraphics.setColor(16777215);
            this.mapGraphics.fillRect(0, 0, 240, this.mapHeight);

            for(int region = 1; region < 32; ++region) {
                this.drawRegion(region, keepHighlights && this.highlightedRegions[region], region == 31);
            }
        }
    }

    /**
     * Full redraw that also clears every highlight.
     */
    private void redraw() {
        this.redrawMap(false);
    }

    /**
     * Labels the player's regions with group numbers, then repeatedly finds one adjacent pair of
     * its regions with different labels and gives both the smaller label, rescanning until no pair
     * differs. Each region then carries the smallest label of its connected group. The result
     * counts regions, not cells. Example: regions 3, 5 and 9 with only 3 and 5 adjacent give
     * groups {3,5} and {9}, so 2. A player owning nothing gets 0, the elimination mark used by
     * resolveAttack, drawHud and advanceTurn.
     */
    private void computeLargestArea(int player) {
        this.largestArea[player] = 0;
        int[] group = new int[32];

        for(int i = 0; i < 32; ++i) {
            group[i] = i;
        }

        boolean merged;
        do {
            merged = false;

            for(int first = 1; first < 32; ++first) {
                if(this.regionSize[first] != 0 && this.regionOwner[first] == player) {
                    for(int second = 1; second < 32; ++second) {
                        if(this.regionSize[second] != 0 && this.regionOwner[second] == player && this.regionAdjacency[first][second] != 0 && group[second] != group[first]) {
                            if(group[first] > group[second]) {
                                group[first] = group[second];
                            } else {
                                group[second] = group[first];
                            }

                            merged = true;
                            break;
                        }
                    }

                    if(merged) {
                        break;
                    }
                }
            }
        } while(merged);

        int[] groupSize = new int[32];

        for(int i = 0; i < 32; ++i) {
            groupSize[i] = 0;
        }

        for(int region = 1; region < 32; ++region) {
            if(this.regionSize[region] != 0 && this.regionOwner[region] == player) {
                ++groupSize[group[region]];
            }
        }

        int largest = 0;

        for(int i = 0; i < 32; ++i) {
            if(groupSize[i] > largest) {
                largest = groupSize[i];
            }
        }

        this.largestArea[player] = largest;
    }

    /**
     * Chooses a computer attack for the player in turn and returns true when there is none, which
     * the caller treats as ending the turn. It lists every pair of an own region with at least 2
     * dice and an adjacent enemy region with no more dice, then picks one pair at random.
     */
    private boolean pickAttack() {
        int[] diceTotals = new int[8];
        int[] rank = new int[8];

        for(int i = 0; i < 8; ++i) {
            diceTotals[i] = 0;
        }

        int total = 0;

        for(int region = 1; region < 32; ++region) {
            if(this.regionSize[region] != 0) {
                diceTotals[this.regionOwner[region]] += this.regionDice[region];
                total += this.regionDice[region];
            }
        }

        for(int i = 0; i < 8; ++i) {
            rank[i] = i;
        }

        // rank comes from comparing diceTotals by position with this swap loop. An entry of 0 in
        // rank lets equal-dice attacks through below.
        for(int i = 0; i < 7; ++i) {
            for(int j = i + 1; j < 8; ++j) {
                if(diceTotals[i] < diceTotals[j]) {
                    int swap = rank[i];
                    rank[i] = rank[j];
                    rank[j] = swap;
                }
            }
        }

        int dominant = -1;

        // A player holding more than 2/5 of all dice is dominant, the highest-numbered one if
        // several are. Only attacks by or on that player are then listed. Example: 60 dice in play
        // set the bar at 24, so a player with 25 dice is dominant.
        for(int i = 0; i < 8; ++i) {
            if(diceTotals[i] > total * 2 / 5) {
                dominant = i;
            }
        }

        // 1024 holds every pair of 32 attackers by 32 defenders.
        int[] attackers = new int[1024];
        int[] defenders = new int[1024];
        int count = 0;
        int player = this.turnOrder[this.currentTurn];

        for(int attacker = 1; attacker < 32; ++attacker) {
            if(this.regionSize[attacker] != 0 && this.regionOwner[attacker] == player && this.regionDice[attacker] > 1) {
                for(int defender = 1; defender < 32; ++defender) {
                    if(this.regionSize[defender] != 0 && this.regionOwner[defender] != player && this.regionAdjacency[attacker][defender] != 0 && (dominant < 0 || this.regionOwner[attacker] == dominant || this.regionOwner[defender] == dominant) && this.regionDice[defender] <= this.regionDice[attacker]) {
                        // Attacks between equal dice counts are kept when rank clears them or when
                        // randomInt(10) is above 1, roughly eight times in ten; others are
                        // skipped.
                        if(this.regionDice[defender] == this.regionDice[attacker]) {
                            int defenderOwner = this.regionOwner[defender];
                            boolean attack = false;
                            if(rank[player] == 0) {
                                attack = true;
                            }

                            if(rank[defenderOwner] == 0) {
                                attack = true;
                            }

                            if(this.randomInt(10) > 1) {
                                attack = true;
                            }

                            if(!attack) {
                                continue;
                            }
                        }

                        attackers[count] = attacker;
                        defenders[count] = defender;
                        ++count;
                    }
                }
            }
        }

        if(count == 0) {
            return true;
        }

        int pick = this.randomInt(count);
        this.attackerRegion = attackers[pick];
        this.defenderRegion = defenders[pick];
        return false;
    }

    /**
     * Adds the player's largest connected group to its reserve at the end of its turn. Example: a
     * group of 5 with 62 already waiting gives 67, capped to 64.
     */
    private void collectReserves() {
        int player = this.turnOrder[this.currentTurn];
        this.computeLargestArea(player);
        this.reserveDice[player] += this.largestArea[player];
        if(this.reserveDice[player] > 64) {
            this.reserveDice[player] = 64;
        }
    }

    /**
     * Places one reserve die on a random own region below 8 dice and returns false. It returns
     * true without change when no reserve is left or every own region is full, so callers loop
     * until true.
     */
    private boolean placeReserveDie() {
        int player = this.turnOrder[this.currentTurn];
        int[] candidates = new int[32];
        int count = 0;

        for(int region = 0; region < 32; ++region) {
            if(this.regionSize[region] != 0 && this.regionOwner[region] == player && this.regionDice[region] < 8) {
                candidates[count] = region;
                ++count;
            }
        }

        if(count != 0 && this.reserveDice[player] > 0) {
            --this.reserveDice[player];
            int region = candidates[this.randomInt(count)];
            ++this.regionDice[region];
            return false;
        }

        return true;
    }

    /**
     * Draws the second HUD row, below the player row.
     */
    private void drawBottomBar(String left, String center, String right) {
        this.hudGraphics.setColor(10026852);
        this.hudGraphics.fillRect(0, this.hudHeight, this.screenWidth, this.lineHeight);
        this.hudGraphics.setColor(0);
        // The left and right labels sit over the soft keys: keyPressed reads the left one as -6 or
        // star and the right one as -7 or pound.
        this.hudGraphics.drawString(left, 0, this.hudHeight, Graphics.TOP | Graphics.LEFT);
        this.hudGraphics.drawString(center, this.centerX, this.hudHeight, Graphics.TOP | Graphics.HCENTER);
        this.hudGraphics.drawString(right, this.screenWidth - 1, this.hudHeight, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Deletes the saved game so a finished game cannot be resumed, hides the cursor, shows the
     * message, and asks "Play again?". With menuAvailable false, star reaches the game-over
     * handler as No.
     */
    private void endGame(String message) {
        try {
            RecordStore.deleteRecordStore("Field");
        } catch (RecordStoreException e) {
        }

        this.turnInProgress = false;
        this.menuAvailable = false;
        this.currentMessageFont = this.messageFont;
        (this.messageLines = this.singleLine)[0] = message;
        this.drawBottomBar("No", "Play again?", "Yes");
        this.nextState = STATE_GAME_OVER;
    }

    /**
     * Applies a battle result. Attacker and defender owners are read before ownership changes, so
     * both players' largest areas are recomputed. Example: 5 dice that win leave 4 on the
     * conquered region and 1 at home; a loss leaves 1 at home and the defender as it was.
     */
    private void resolveAttack(boolean won) {
        int attacker = this.regionOwner[this.attackerRegion];
        int defender = this.regionOwner[this.defenderRegion];
        if(won) {
            this.regionDice[this.defenderRegion] = this.regionDice[this.attackerRegion] - 1;
            this.regionDice[this.attackerRegion] = 1;
            this.regionOwner[this.defenderRegion] = attacker;
            this.computeLargestArea(attacker);
            this.computeLargestArea(defender);
        } else {
            this.regionDice[this.attackerRegion] = 1;
        }

        this.redraw();
        this.drawHud();
        // The game ends when player 0 holds nothing, whether or not humanPlays is set.
        if(this.largestArea[0] == 0) {
            this.endGame("Game Over.");
            return;
        }

        int alive = 0;

        for(int player = 0; player < this.playerCount; ++player) {
            if(this.largestArea[player] > 0) {
                ++alive;
            }
        }

        // Player 0 is known to be alive here, so a single survivor must be player 0.
        if(alive == 1) {
            this.endGame("You Win.");
        }
    }

    // top row of the HUD: one cell per player in turn order with the size of its largest area
    private void drawHud() {
        // Each of the playerCount cells is screenWidth/8 wide.
        this.hudGraphics.setColor(16777215);
        this.hudGraphics.fillRect(0, 0, this.screenWidth, this.hudHeight);
        int x = 0;

        for(int slot = 0; slot < this.playerCount; ++slot) {
            int player;
            int area;
            // A player out of the game gets its cell in highlightColors, crossed out with two red
            // lines, and no number.
            if((area = this.largestArea[player = this.turnOrder[slot]]) == 0) {
                this.hudGraphics.setColor(highlightColors[player]);
                this.hudGraphics.fillRoundRect(x + 2, 2, this.hudCellWidth - 4, this.lineHeight, this.lineHeight, this.lineHeight);
                this.hudGraphics.setColor(16711680);
                this.hudGraphics.drawLine(x + 2, 2, this.hudCellWidth + x - 4, this.lineHeight);
                this.hudGraphics.drawLine(x + 2, this.lineHeight, this.hudCellWidth + x - 4, 2);
            } else {
                this.hudGraphics.setColor(playerColors[player]);
                this.hudGraphics.fillRoundRect(x + 2, 2, this.hudCellWidth - 4, this.lineHeight, this.lineHeight, this.lineHeight);
                this.hudGraphics.setColor(textColors[player]);
                this.hudGraphics.drawString(Integer.toString(area), x + this.hudTextOffset, 2, Graphics.TOP | Graphics.LEFT);
                // Frames the cell of the player in turn twice, one pixel apart.
                if(slot == this.currentTurn) {
                    this.hudGraphics.setColor(7064773);
                    this.hudGraphics.drawRect(x, 0, this.hudCellWidth - 1, this.hudHeight - 1);
                    this.hudGraphics.drawRect(x + 1, 1, this.hudCellWidth - 3, this.hudHeight - 3);
                }
            }

            x += this.hudCellWidth;
        }
    }

    /**
     * Rolls every die of both regions up front, each roll 0..5 from randomInt(6) plus 1, then
     * draws each side's half of the battle bar, attacker first. Only strictly higher totals win,
     * so ties go to the defender. Example: 3 dice totalling 11 against 2 dice totalling 11 is a
     * lost attack.
     */
    private void playBattle() {
        int side = 0;
        int[] shown = {0, 0};
        int[] owners = {this.regionOwner[this.attackerRegion], this.regionOwner[this.defenderRegion]};
        int[] diceCounts = {this.regionDice[this.attackerRegion], this.regionDice[this.defenderRegion]};
        int[][] rolls = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
        int[] totals = {0, 0};

        for(int s = 0; s < 2; ++s) {
            totals[s] = 0;

            for(int die = 0; die < diceCounts[s]; ++die) {
                rolls[s][die] = this.randomInt(6);
                totals[s] += 1 + rolls[s][die];
            }
        }

        while(side < 2) {
            // Each pass redraws the side's half with its total and a row of icons. Dice not yet
            // revealed get a random icon count, and revealed ones their roll, kept within
            // 1..dieIconsPerRow. When both sides are done, each half is left with its total and
            // the icon row of its last die.
            if(shown[side] < diceCounts[side]) {
                for(int die = 0; die < diceCounts[side]; ++die) {
                    this.hudGraphics.setColor(16777215);
                    this.hudGraphics.fillRect(this.barX[side], this.hudHeight, this.hudSpan, this.lineHeight);
                    this.hudGraphics.setColor(0);
                    this.hudGraphics.drawString(Integer.toString(totals[side]), this.barTextX[side], this.hudHeight, Graphics.TOP | Graphics.LEFT);
                    int icons;
                    if((icons = die <= shown[side] ? rolls[side][die] : this.randomInt(6)) > this.dieIconsPerRow) {
                        icons = this.dieIconsPerRow;
                    }

                    if(icons < 1) {
                        icons = 1;
                    }

                    int x = this.barDiceX[side];

                    while(--icons >= 0) {
                        this.hudGraphics.setColor(playerColors[owners[side]]);
                        this.hudGraphics.fillRoundRect(x, this.dieIconTop, this.dieIconSize, this.dieIconSize, this.dieIconSize, this.dieIconSize);
                        if(this.dieDotSize > 0) {
                            this.hudGraphics.setColor(16777215);
                            int dotX;
                            int dotY;
                            // The dot is centred horizontally in the upper half of the icon, with
                            // four single pixels around it once the dot is wider than 1.
                            this.hudGraphics.fillRoundRect(dotX = x + (this.dieIconSize - this.dieDotSize >> 1), dotY = this.dieIconTop + ((this.dieIconSize >> 1) - this.dieDotSize >> 1), this.dieDotSize, this.dieDotSize, this.dieDotSize, this.dieDotSize);
                            if(this.dieDotSize > 1) {
                                this.hudGraphics.drawLine(dotX - 1, this.dieIconTop + (this.dieIconSize >> 2), dotX - 1, this.dieIconTop + (this.dieIconSize >> 2));
                                this.hudGraphics.drawLine(dotX + (this.dieDotSize >> 1), dotY - 1, dotX + (this.dieDotSize >> 1), dotY - 1);
                                this.hudGraphics.drawLine(dotX + this.dieDotSize, this.dieIconTop + (this.dieIconSize >> 2), dotX + this.dieDotSize, this.dieIconTop + (this.dieIconSize >> 2));
                                this.hudGraphics.drawLine(dotX + (this.dieDotSize >> 1), dotY + this.dieDotSize, dotX + (this.dieDotSize >> 1), dotY + this.dieDotSize);
                            }
                        }

                        x += this.barDiceStep[side];
                    }
                }

                ++shown[side];
            } else {
                ++side;
            }
        }

        this.resolveAttack(totals[0] > totals[1]);
    }

    /**
     * Moves to the next slot in turn order, wrapping, and skips players with no regions. At least
     * one player must hold a region, or the loop never ends.
     */
    private void advanceTurn() {
        int player;
        do {
            ++this.currentTurn;
            if(this.currentTurn >= this.playerCount) {
                this.currentTurn = 0;
            }

            player = this.turnOrder[this.currentTurn];
        } while(this.largestArea[player] == 0);
    }

    /**
     * Shows the hand cursor over a region the player can attack from: owned, with at least two
     * dice and a neighbour owned by someone else. Otherwise it shows the sight cursor and sets
     * targetRegion to -1. x and y are map image coordinates.
     */
    private void findAttackTarget(int x, int y) {
        // Absent regions hold 0 dice, so the dice test excludes them. The cursor is reset on every
        // non-matching region and left as set by the first region that matches.
        for(int region = 1; region < 32; ++region) {
            boolean canAttack = false;
            if(this.regionOwner[region] == this.turnOrder[this.currentTurn]) {
                canAttack = true;
                int enemyNeighbors = 0;

                for(int other = 1; other < 32; ++other) {
                    if(this.regionSize[other] != 0 && this.regionOwner[other] != this.regionOwner[region] && this.regionAdjacency[region][other] != 0) {
                        ++enemyNeighbors;
                    }
                }

                if(enemyNeighbors == 0) {
                    canAttack = false;
                }
            }

            if(this.regionDice[region] < 2) {
                canAttack = false;
            }

            if(canAttack && this.isInsideRegion(region, x, y)) {
                this.cursorImage = this.handImage;
                this.cursorHotspotX = 5;
                this.cursorHotspotY = 0;
                this.targetRegion = region;
                return;
            }

            this.cursorImage = this.sightImage;
            this.cursorHotspotX = this.sightHalfWidth;
            this.cursorHotspotY = this.sightHalfHeight;
            this.targetRegion = -1;
        }
    }

    /**
     * In phase 2, hovering the chosen attacker moves to phase 3, where select cancels, and
     * hovering an adjacent region not owned by the player in turn moves back to phase 2. Over
     * anything else, the sight cursor returns with no target and the phase is left as it was.
     */
    private void findDefenderTarget(int x, int y) {
        for(int region = 1; region < 32; ++region) {
            if(this.isInsideRegion(region, x, y)) {
                if(region == this.attackerRegion) {
                    this.cursorImage = this.handImage;
                    this.cursorHotspotX = 5;
                    this.cursorHotspotY = 0;
                    this.targetRegion = region;
                    this.attackPhase = 3;
                    return;
                }

                if(this.regionAdjacency[this.attackerRegion][region] != 0 && this.regionOwner[region] != this.turnOrder[this.currentTurn]) {
                    this.cursorImage = this.handImage;
                    this.cursorHotspotX = 5;
                    this.cursorHotspotY = 0;
                    this.targetRegion = region;
                    this.attackPhase = 2;
                    return;
                }
            }
        }

        this.cursorImage = this.sightImage;
        this.cursorHotspotX = this.sightHalfWidth;
        this.cursorHotspotY = this.sightHalfHeight;
        this.targetRegion = -1;
    }

    /**
     * Converts the cursor from screen to map image coordinates and re-runs the test of the current
     * phase. It does nothing outside a keypad turn, so the cursor keeps its old look.
     */
    private void updateCursorTarget() {
        if(this.turnInProgress) {
            switch(this.attackPhase) {
            case 1:
                this.findAttackTarget(this.cursorX - this.mapX, this.cursorY - this.mapY);
                return;
            case 2:
            case 3:
                this.findDefenderTarget(this.cursorX - this.mapX, this.cursorY - this.mapY);
                return;
            default:
                this.cursorImage = this.sightImage;
                this.cursorHotspotX = this.sightHalfWidth;
                this.cursorHotspotY = this.sightHalfHeight;
                this.targetRegion = -1;
                break;
            }
        }
    }

    /**
     * Adds room for the left arrow, the digit and the right arrow: each arrow is as wide as '>',
     * drawIcon leaves 4 pixels after each arrow, and 2 follow the digit, giving the 10.
     */
    private int measureItem(String text, Font font, int item) {
        int width = font.stringWidth(text);
        if(this.menuItemNumbers != null && this.menuItemNumbers[item] >= 0) {
            width += (font.charWidth('>') << 1) + 10 + font.charWidth('0');
        }

        return width;
    }

    /**
     * Draws one arrow triangle, moved to (x, y), into the screen image in the menu background
     * colour with a black outline, and returns the x just past it plus a 4-pixel gap.
     */
    private int drawIcon(int[] xs, int[] ys, int x, int y) {
        int[] shiftedXs = new int[3];
        int[] shiftedYs = new int[3];

        for(int i = 0; i < 3; ++i) {
            shiftedXs[i] = xs[i] + x;
            shiftedYs[i] = ys[i] + y;
        }

        this.fillPolygon(this.screenGraphics, x, y + this.iconTop, this.iconWidth, this.iconSize, 3, shiftedXs, shiftedYs, 16777060, 0);
        return x + this.iconWidth + 4;
    }

    public final void run() {
        while(this.running) {
            long startTime = System.currentTimeMillis();
            // Each state either draws one frame or advances the game one step and sets the next
            // state; the wait at the end then paces the loop.
            switch(this.currentState = this.nextState) {
            case STATE_MENU: {
                this.screenGraphics.setColor(16777060);
                this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.screenGraphics.setColor(10026852);
                this.screenGraphics.fillRect(this.menuLeftX, this.menuTopY, this.menuBlockWidth, this.menuBlockHeight);
                this.screenGraphics.setColor(0);
                this.screenGraphics.setFont(this.titleFont);
                // The title sits on a baseline halfway down the space above the menu block.
                this.screenGraphics.drawString("Dice Battle", this.centerX, this.menuTopY >> 1, Graphics.BASELINE | Graphics.HCENTER);
                int y;
                this.screenGraphics.drawRect(this.menuLeftX, y = this.menuTopY, this.menuBlockWidth, this.menuBlockHeight);
                this.screenGraphics.setFont(this.menuFont);

                for(int item = 0; item < this.menuItemCount; ++item) {
                    if(item == this.selectedItem) {
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.fillRect(this.menuLeftX + 1, y + 1, this.menuBlockWidth - 1, this.menuRowHeight - 1);
                    }

                    String label;
                    int x = this.menuLeftX + (this.menuBlockWidth - this.measureItem(label = this.menuItemsCurrent[item], this.menuFont, item) >> 1);
                    int preset;
                    if(this.menuItemNumbers != null && (preset = this.menuItemNumbers[item]) >= 0) {
                        int charX = this.drawIcon(this.leftIconXs, this.leftIconYs, x, y);
                        this.screenGraphics.setColor(0);
                        // Adding 48 turns 0..9 into the digit characters, so the count is drawn as
                        // one character; its range 2..8 fits.
                        preset += 48;
                        this.screenGraphics.drawChar((char)preset, charX, y, Graphics.TOP | Graphics.LEFT);
                        x = this.drawIcon(this.rightIconXs, this.rightIconYs, charX + this.menuFont.charWidth((char)preset) + 2, y);
                    }

                    this.screenGraphics.setColor(this.menuItemDisabled[item] ? 12632256 : 0);
                    this.screenGraphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
                    y += this.menuRowHeight;
                }

                // Menus draw into offscreenImage, so the map view is switched off.
                this.inputActive = false;
                break;
            }
            case STATE_TEXT: {
                this.screenGraphics.setColor(16777060);
                this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.screenGraphics.setColor(0);
                this.screenGraphics.setFont(this.defaultFont);
                int line = this.helpScroll;

                // Starts at helpScroll and stops at the last line or the bottom of the screen.
                for(int y = 0; line < this.helpLineCount && y < this.screenHeight; y += this.menuFontHeight, ++line) {
                    this.screenGraphics.drawString(this.helpText[line], 0, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case STATE_INIT_GAME:
                this.zoomed = false;
                // Lays out the unzoomed grid before generating, so the redraw below has cell
                // positions.
                this.layoutMap(0, 0, 240, this.mapHeight);
                this.generateMap();

                // All eight players' areas are computed, so players beyond playerCount, owning
                // nothing, read as out.
                for(int player = 0; player < 8; ++player) {
                    this.turnOrder[player] = player;
                    this.computeLargestArea(player);
                }

                // Shuffles only the slots in play, so turn order is random among the players
                // present.
                for(int slot = 0; slot < this.playerCount; ++slot) {
                    int other = this.randomInt(this.playerCount);
                    int swap = this.turnOrder[slot];
                    this.turnOrder[slot] = this.turnOrder[other];
                    this.turnOrder[other] = swap;
                }

                this.currentTurn = 0;
                this.redraw();
                this.messageLines = null;
                this.hudGraphics.setColor(16777215);
                this.hudGraphics.fillRect(0, 0, this.screenWidth, this.hudHeight);
                this.drawBottomBar("No", "Play one?", "Yes");
                this.cursorX = this.centerX;
                this.cursorY = this.centerY;
                // Answering No (star) on the prompt reruns this state and generates a fresh map.
                this.firstTurnPending = true;
                this.inputActive = true;
                this.menuAvailable = false;
                this.turnInProgress = false;
                this.nextState = STATE_READY_PROMPT;
                break;
            case STATE_TUTORIAL_DONE:
                this.messageLines = null;
            case STATE_TURN_START:
                this.drawHud();
                // Only player 0 is played from the keys. Every other player, and player 0 when
                // humanPlays is false, is played by pickAttack.
                if(this.humanPlays && this.turnOrder[this.currentTurn] == 0) {
                    if(this.firstTurnPending) {
                        this.firstTurnPending = false;
                        this.currentMessageFont = this.hintFont;
                        this.messageLines = tutorialLines;
                        this.nextState = 13;
                    } else {
                        this.hudGraphics.setColor(0);
                        // Labels the right soft key End Turn and starts phase 1, checking the
                        // region already under the cursor.
                        this.hudGraphics.drawString("End Turn", this.screenWidth - 1, this.hudHeight, Graphics.TOP | Graphics.RIGHT);
                        this.attackPhase = 1;
                        this.targetRegion = -1;
                        this.cursorImage = this.sightImage;
                        this.cursorHotspotX = this.sightHalfWidth;
                        this.cursorHotspotY = this.sightHalfHeight;
                        this.turnInProgress = true;
                        this.findAttackTarget(this.cursorX - this.mapX, this.cursorY - this.mapY);
                        this.nextState = STATE_HUMAN_TURN;
                    }
                } else if(this.pickAttack()) {
                    // No attack found: collect reserves, and state 10 places them and passes the
                    // turn.
                    this.collectReserves();
                    this.nextState = STATE_RESERVE_PLACE;
                } else {
                    this.drawRegion(this.attackerRegion, true, true);
                    // Attacker and defender are highlighted one second apart, through state 8,
                    // before the battle.
                    this.nextState = 8;
                }
                break;
            case 8:
                this.drawRegion(this.defenderRegion, true, true);
                this.nextState = STATE_BATTLE;
                break;
            case STATE_BATTLE:
                // Set before the battle, so endGame inside playBattle can replace it with the
                // game-over state. The same player keeps the turn because currentTurn does not
                // change.
                this.nextState = STATE_TURN_START;
                this.playBattle();
                break;
            case STATE_RESERVE_PLACE:
                // Places every die at once, leaving in reserve what does not fit.
                while(!this.placeReserveDie()) {
                }
                this.redraw();
                this.advanceTurn();
                this.nextState = STATE_TURN_START;
                break;
            case 11:
                // while the map is pinned at an edge, the cursor moves instead
                if(this.turnInProgress && (this.mapX == this.mapMaxX && this.cursorX < this.centerX && this.scrollDX < 0
                        || this.mapX == this.mapMinX && this.cursorX > this.centerX && this.scrollDX > 0
                        || this.mapY == this.mapMaxY && this.cursorY < this.centerY && this.scrollDY < 0
                        || this.mapY == this.mapMinY && this.cursorY > this.centerY && this.scrollDY > 0)) {
                    int pastCenterX;
                    // The cursor moves against the map delta, toward the centre. Once it passes
                    // the centre it is put back there and the excess scrolls the map. Example:
                    // cursorX 118, centre 120, scrollDX -4 gives 122, 2 past the centre, so
                    // cursorX becomes 120 and mapX drops by 2.
                    if((pastCenterX = (this.cursorX -= this.scrollDX) - this.centerX) <= 0 && this.scrollDX > 0 || pastCenterX >= 0 && this.scrollDX < 0) {
                        this.cursorX = this.centerX;
                        this.mapX -= pastCenterX;
                    }

                    int pastCenterY;
                    if((pastCenterY = (this.cursorY -= this.scrollDY) - this.centerY) <= 0 && this.scrollDY > 0 || pastCenterY >= 0 && this.scrollDY < 0) {
                        this.cursorY = this.centerY;
                        this.mapY -= pastCenterY;
                    }
                } else {
                    int pastMaxX;
                    // The map moves by the delta; overshooting a limit pins it there. With no
                    // keypad turn, scrolling on that axis stops; in a keypad turn, the overshoot
                    // moves the cursor toward the screen edge instead, and scrolling stops at the
                    // edge. Example: mapX 0 at mapMaxX 0 with scrollDX 4 gives overshoot 4, so
                    // cursorX drops by 4 and mapX goes back to 0.
                    if((pastMaxX = (this.mapX += this.scrollDX) - this.mapMaxX) >= 0) {
                        if(!this.turnInProgress) {
                            this.scrollDX = 0;
                        } else if((this.cursorX -= pastMaxX) <= 0) {
                            this.scrollDX = 0;
                            this.cursorX = 0;
                        }

                        this.mapX = this.mapMaxX;
                    }

                    int pastMinX;
                    if((pastMinX = this.mapX - this.mapMinX) <= 0) {
                        if(!this.turnInProgress) {
                            this.scrollDX = 0;
                        } else if((this.cursorX -= pastMinX) >= this.screenWidth) {
                            this.cursorX = this.screenWidth;
                            this.scrollDX = 0;
                        }

                        this.mapX = this.mapMinX;
                    }

                    int pastMaxY;
                    if((pastMaxY = (this.mapY += this.scrollDY) - this.mapMaxY) >= 0) {
                        if(!this.turnInProgress) {
                            this.scrollDY = 0;
                        } else if((this.cursorY -= pastMaxY) <= 0) {
                            this.scrollDY = 0;
                            this.cursorY = 0;
                        }

                        this.mapY = this.mapMaxY;
                    }

                    int pastMinY;
                    if((pastMinY = this.mapY - this.mapMinY) <= 0) {
                        if(!this.turnInProgress) {
                            this.scrollDY = 0;
                        } else if((this.cursorY -= pastMinY) >= this.mapViewHeight) {
                            this.cursorY = this.mapViewHeight;
                            this.scrollDY = 0;
                        }

                        this.mapY = this.mapMinY;
                    }
                }

                this.updateCursorTarget();
                // Scrolling ends here only when both deltas fall to 0; keyReleased also ends it on
                // key release.
                if(this.scrollDX == 0 && this.scrollDY == 0) {
                    this.nextState = this.returnState;
                }
                break;
            // Holds the tutorial message for this state's 4-second delay.
            case 13:
                this.nextState = STATE_TUTORIAL_DONE;
                break;
            case STATE_SAVE_PROMPT: {
                this.screenGraphics.setColor(16777060);
                this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.screenGraphics.setColor(10026852);
                int barY;
                this.screenGraphics.fillRect(0, barY = this.screenHeight - this.lineHeight - 1, this.screenWidth, this.lineHeight);
                this.screenGraphics.setColor(0);
                this.screenGraphics.setFont(this.saveFont);
                this.screenGraphics.drawString("Save game?", this.centerX, barY >> 1, Graphics.BASELINE | Graphics.HCENTER);
                this.screenGraphics.setFont(this.smallFont);
                this.screenGraphics.drawString("No", 0, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                this.screenGraphics.drawString("Yes", this.screenWidth - 1, this.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            default:
                break;
            }

            this.repaint();
            long delay;
            // The frame delay counts from the start of the pass, so drawing time is subtracted,
            // and a frame already over time goes straight on. A 0 entry calls wait(0), which
            // blocks until notify, as key handlers and the first paint do.
            if((delay = frameDelays[this.currentState]) != 0L && (delay += startTime - System.currentTimeMillis()) <= 0L) {
                continue;
            }

            synchronized(this.lock) {
                try {
                    this.lock.wait(delay);
                } catch (InterruptedException e) {
                }
            }
        }

        // Ends the application once running is cleared.
        AppExit.exit();
    }

    /**
     * Switches every current-menu field to the given level's stored layout and flags and selects
     * the first item, which is never disabled.
     */
    private void selectMenu(int level) {
        this.menuLevel = level;
        this.menuItemCount = (this.menuItemsCurrent = menuItems[level]).length;
        this.menuItemNumbers = menuNumbers[level];
        this.menuFont = this.menuFonts[level];
        this.menuLeftX = this.menuLeftXs[level];
        this.menuTopY = this.menuTopYs[level];
        this.menuBlockWidth = this.menuBlockWidths[level];
        this.menuBlockHeight = this.menuBlockHeights[level];
        this.menuRowHeight = this.menuRowHeights[level];
        this.menuItemDisabled = this.menuDisabled[level];
        this.selectedItem = 0;
    }

    /**
     * Opens the options menu with the player count reset to 8. The count is written into the
     * static menuNumbers row, the one the menu draws.
     */
    private void startNewGame() {
        this.selectMenu(1);
        this.menuItemNumbers[0] = 8;
        this.playerCount = 8;
    }

    /**
     * Reads 4 bytes per int, most significant first, matching writeInts. At end of data read()
     * returns -1, which ORs every bit on, so missing bytes give -1 values rather than an
     * exception.
     */
    private void readInts(InputStream stream, int[] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            int value = 0;

            for(int b = 0; b < 4; ++b) {
                value = value << 8 | stream.read();
            }

            values[i] = value;
        }
    }

    private void readIntMatrix(InputStream stream, int[][] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            this.readInts(stream, values[i]);
        }
    }

    /**
     * Builds all bytes of the array first and writes them in one call, in the byte order readInts
     * expects.
     */
    private void writeInts(OutputStream stream, int[] values) throws IOException {
        byte[] bytes = new byte[values.length << 2];
        int pos = 0;

        for(int i = 0; i < values.length; ++i) {
            int value = values[i];

            for(int shift = 24; shift >= 0; shift -= 8) {
                bytes[pos++] = (byte)(value >> shift);
            }
        }

        stream.write(bytes);
    }

    private int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Rows go out in index order, so readIntMatrix needs arrays of the same shapes.
     */
    private void writeIntMatrix(OutputStream stream, int[][] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            this.writeInts(stream, values[i]);
        }
    }

    /**
     * Keys go first to the in-game handler while the map is shown; anything it does not take goes
     * to the handler of the current state. The negative codes are the phone's own codes for its
     * arrow, select and soft keys, handled alongside the keys that match them.
     */
    public final void keyPressed(int keyCode) {
        boolean unhandled = true;
        // Keys this block does not claim reset unhandled to true and fall through to the state
        // handler below.
        if(this.inputActive) {
            unhandled = false;
            switch(keyCode) {
            case -6:
            case KEY_STAR:
                // menuAvailable is false on the "Play one?" and "Play again?" prompts, so there
                // the star key falls through to their own No handling.
                if(this.menuAvailable) {
                    this.scrollDY = 0;
                    this.scrollDX = 0;
                    // Remembers the state due next, so Resume goes on without repeating the step
                    // just done, but never the scroll state, because Resume would land in a scroll
                    // whose deltas were just zeroed.
                    if(this.nextState != 11) {
                        this.returnState = this.nextState;
                    }

                    this.selectMenu(0);
                    this.menuItemDisabled[1] = false;
                    this.nextState = STATE_MENU;
                    break;
                }

                unhandled = true;
                break;
            // The deltas move the map, so the right key gives -4, map moving left, and the cursor
            // moves by the opposite amount when the map is pinned.
            case -4:
            case KEY_NUM6:
                this.scrollDX = -4;
                break;
            case -3:
            case KEY_NUM4:
                this.scrollDX = 4;
                break;
            case -2:
            case KEY_NUM8:
                this.scrollDY = -4;
                break;
            case -1:
            case KEY_NUM2:
                this.scrollDY = 4;
                break;
            case KEY_NUM0:
                // Only when the map does not fit the view; both deltas are cleared so no scroll
                // carries into the new layout. The map is redrawn with highlights kept, and the
                // cursor target rechecked because the regions moved under it.
                if(this.mapScrollable) {
                    this.scrollDY = 0;
                    this.scrollDX = 0;
                    if(this.zoomed = !this.zoomed) {
                        this.layoutMap(this.mapX, this.mapY, this.screenWidth, this.mapViewHeight);
                    } else {
                        this.layoutMap(0, 0, 240, this.mapHeight);
                    }

                    this.redrawMap(true);
                    this.updateCursorTarget();
                    break;
                }

                unhandled = true;
                break;
            default:
                unhandled = true;
                break;
            }

            // Any direction key enters the scroll state. returnState is saved only on entry, so it
            // keeps pointing at the game state due next.
            if(this.nextState != 11 && (this.scrollDX != 0 || this.scrollDY != 0)) {
                this.returnState = this.nextState;
                this.nextState = 11;
            }
        }

        if(unhandled) {
            switch(this.currentState) {
            case STATE_MENU:
                switch(keyCode) {
                case -5:
                case KEY_NUM5:
                    switch(this.menuLevel) {
                    case 0:
                        switch(this.selectedItem) {
                        case 0:
                            this.startNewGame();
                            break;
                        case 1:
                            // returnState is negative when no game is in memory: before any
                            // game has run, or after one has ended; otherwise Resume goes
                            // straight back to the game in memory.
                            if(this.returnState < 0) {
                                RecordStore store = null;
                                try {
                                    // Record 1 holds the whole game as ints; the read order here
                                    // must match the write order in the save handler exactly.
                                    ByteArrayInputStream stream = new ByteArrayInputStream((store = RecordStore.openRecordStore("Field", false)).getRecord(1));
                                    store.closeRecordStore();
                                    this.readInts(stream, this.regionSize);
                                    this.readInts(stream, this.regionOwner);
                                    this.readInts(stream, this.regionDice);
                                    this.readIntMatrix(stream, this.borderCells);
                                    this.readIntMatrix(stream, this.borderDirs);
                                    this.readInts(stream, this.regionMinCol);
                                    this.readInts(stream, this.regionMaxCol);
                                    this.readInts(stream, this.regionMinRow);
                                    this.readInts(stream, this.regionMaxRow);
                                    this.readInts(stream, this.bestDistance);
                                    this.readInts(stream, this.regionCenterCol);
                                    this.readInts(stream, this.regionCenterRow);
                                    this.readIntMatrix(stream, this.regionAdjacency);
                                    this.readInts(stream, this.bestCell);
                                    this.readInts(stream, this.labelX);
                                    this.readInts(stream, this.labelY);
                                    this.readInts(stream, this.largestArea);
                                    this.readInts(stream, this.reserveDice);
                                    this.readInts(stream, this.turnOrder);

                                    for(int region = 0; region < 32; ++region) {
                                        this.highlightedRegions[region] = false;
                                    }

                                    int[] state;
                                    // 13 ints: turn slot, attacker, defender, return state,
                                    // target, player count, phase, two highlighted regions or -1,
                                    // then four flags stored as 0 or 1.
                                    this.readInts(stream, state = new int[13]);
                                    this.currentTurn = state[0];
                                    this.attackerRegion = state[1];
                                    this.defenderRegion = state[2];
                                    this.returnState = state[3];
                                    this.targetRegion = state[4];
                                    this.playerCount = state[5];
                                    this.attackPhase = state[6];
                                    if(state[7] >= 0) {
                                        this.highlightedRegions[state[7]] = true;
                                    }

                                    if(state[8] >= 0) {
                                        this.highlightedRegions[state[8]] = true;
                                    }

                                    this.firstTurnPending = state[9] != 0;
                                    this.turnInProgress = state[10] != 0;
                                    this.zoomed = state[11] != 0;
                                    this.humanPlays = state[12] != 0;
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                    }

                                    // Rebuilds what is not saved: cursor, layout at the saved
                                    // zoom, map image, HUD and bottom bar labels.
                                    this.cursorX = this.centerX;
                                    this.cursorY = this.centerY;
                                    this.messageLines = null;
                                    this.menuAvailable = true;
                                    if(this.mapScrollable && this.zoomed) {
                                        this.layoutMap(this.mapX, this.mapY, this.screenWidth, this.mapViewHeight);
                                    } else {
                                        this.layoutMap(0, 0, 240, this.mapHeight);
                                    }

                                    this.redrawMap(true);
                                    this.drawHud();
                                    this.drawBottomBar("Menu", "", this.turnInProgress ? "End Turn" : "");
                                    this.updateCursorTarget();
                                } catch (Exception e) {
                                    // A store that cannot be read, such as one left empty by a
                                    // failed save, is closed, so that the game's end can delete it.
                                    if(store != null) {
                                        try {
                                            store.closeRecordStore();
                                        } catch (RecordStoreException closeError) {
                                        }
                                    }

                                    return;
                                }
                            }

                            // Shows the map view again and continues in the state saved when the
                            // menu was opened, or the one just loaded.
                            this.inputActive = true;
                            this.nextState = this.returnState;
                            break;
                        case 2:
                            this.helpLineCount = (this.helpText = this.helpLines).length;
                            this.helpScroll = 0;
                            this.nextState = STATE_TEXT;
                            break;
                        case 3:
                            this.helpLineCount = (this.helpText = this.aboutLines).length;
                            this.helpScroll = 0;
                            this.nextState = STATE_TEXT;
                            break;
                        case 4:
                            // With no game in memory there is nothing to save, so Exit quits at
                            // once; otherwise it asks first.
                            if(this.returnState < 0) {
                                this.running = false;
                                break;
                            }

                            this.nextState = STATE_SAVE_PROMPT;
                            break;
                        default:
                            break;
                        }
                        break;
                    case 1:
                        // The last item goes back to the main menu; the other starts a game with
                        // player 0 on the keypad.
                        if(this.selectedItem == this.menuItemCount - 1) {
                            this.selectMenu(0);
                            break;
                        }

                        this.humanPlays = this.selectedItem == 0;
                        this.nextState = STATE_INIT_GAME;
                        break;
                    default:
                        break;
                    }
                    break;
                case -4:
                case KEY_NUM6:
                    // The player count stays within 2..8. The shown number lives in
                    // menuItemNumbers[0], which is the shared static menuNumbers[1] array.
                    if(this.menuLevel == 1 && this.selectedItem == 0 && this.playerCount <= 7) {
                        this.menuItemNumbers[0] = ++this.playerCount;
                        break;
                    }
                    return;
                case -3:
                case KEY_NUM4:
                    if(this.menuLevel == 1 && this.selectedItem == 0 && this.playerCount >= 3) {
                        this.menuItemNumbers[0] = --this.playerCount;
                        break;
                    }
                    return;
                case -2:
                case KEY_NUM8:
                    // Moves down with wrap and skips disabled items. It ends because item 0 of
                    // each menu is never disabled.
                    do {
                        if(++this.selectedItem >= this.menuItemCount) {
                            this.selectedItem = 0;
                        }
                    } while(this.menuItemDisabled[this.selectedItem]);
                    break;
                case -1:
                case KEY_NUM2:
                    do {
                        if(--this.selectedItem < 0) {
                            this.selectedItem = this.menuItemCount - 1;
                        }
                    } while(this.menuItemDisabled[this.selectedItem]);
                    break;
                default:
                    return;
                }
                break;
            case STATE_TEXT:
                switch(keyCode) {
                case -5:
                case KEY_NUM5:
                    this.nextState = STATE_MENU;
                    break;
                case -2:
                case KEY_NUM8:
                    // No upper bound is applied here; past the last line the screen draws blank.
                    ++this.helpScroll;
                    break;
                case -1:
                case KEY_NUM2:
                    if(this.helpScroll > 0) {
                        --this.helpScroll;
                    }
                    break;
                default:
                    return;
                }
                break;
            case STATE_READY_PROMPT:
                switch(keyCode) {
                case -7:
                case KEY_POUND:
                    // Yes starts play: the menu becomes available, the bottom bar reads only
                    // "Menu", and the first turn begins.
                    this.menuAvailable = true;
                    this.drawBottomBar("Menu", "", "");
                    this.drawHud();
                    this.nextState = STATE_TURN_START;
                    break;
                case -6:
                case KEY_STAR:
                    this.nextState = STATE_INIT_GAME;
                    break;
                default:
                    return;
                }
                break;
            case STATE_HUMAN_TURN:
                switch(keyCode) {
                case -7:
                case KEY_POUND:
                    this.hudGraphics.setColor(10026852);
                    // Paints over the "End Turn" label in the bar colour before the turn ends.
                    this.hudGraphics.fillRect(this.screenWidth - this.endTurnWidth, this.hudHeight, this.endTurnWidth, this.lineHeight);
                    this.turnInProgress = false;
                    this.collectReserves();
                    this.nextState = STATE_RESERVE_PLACE;
                    break;
                case -5:
                case KEY_NUM5:
                    // targetRegion is -1 unless the cursor is over a valid choice. Phase 1 picks
                    // the attacker, phase 2 picks the defender and starts the battle, and phase 3
                    // (cursor back on the attacker) cancels the selection.
                    if(this.targetRegion >= 0) {
                        switch(this.attackPhase) {
                        case 1:
                            // The chosen attacker is highlighted and phase 2 begins;
                            // updateCursorTarget then checks whether the cursor is already on it
                            // or on a target.
                            this.drawRegion(this.attackerRegion = this.targetRegion, true, true);
                            this.attackPhase = 2;
                            this.updateCursorTarget();
                            break;
                        case 2:
                            // Highlights the defender and queues the battle. The sight cursor
                            // returns, and phase 1 is ready for the next attack after the battle.
                            this.drawRegion(this.defenderRegion = this.targetRegion, true, true);
                            this.attackPhase = 1;
                            this.cursorImage = this.sightImage;
                            this.cursorHotspotX = this.sightHalfWidth;
                            this.cursorHotspotY = this.sightHalfHeight;
                            this.nextState = STATE_BATTLE;
                            break;
                        case 3:
                            // Redraws the attacker without highlight, cancelling the choice.
                            this.drawRegion(this.targetRegion, false, true);
                            this.attackPhase = 1;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                default:
                    return;
                }
                break;
            case STATE_GAME_OVER:
                switch(keyCode) {
                case -7:
                case KEY_POUND:
                    // Goes to the options menu for a new game while the map view is switched off.
                    this.startNewGame();
                    this.inputActive = false;
                    // Resume is disabled because endGame has already deleted the saved game, and
                    // the finished game is no longer in memory for Resume or Exit's save prompt.
                    this.menuDisabled[0][1] = true;
                    this.returnState = -1;
                    this.nextState = STATE_MENU;
                    break;
                case -6:
                case KEY_STAR:
                    this.running = false;
                    break;
                default:
                    return;
                }
                break;
            case STATE_SAVE_PROMPT:
                switch(keyCode) {
                case -7:
                case KEY_POUND:
                    RecordStore store = null;
                    try {
                        // Opening with createIfNecessary true makes the store when none exists.
                        store = RecordStore.openRecordStore("Field", true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        this.writeInts(stream, this.regionSize);
                        this.writeInts(stream, this.regionOwner);
                        this.writeInts(stream, this.regionDice);
                        this.writeIntMatrix(stream, this.borderCells);
                        this.writeIntMatrix(stream, this.borderDirs);
                        this.writeInts(stream, this.regionMinCol);
                        this.writeInts(stream, this.regionMaxCol);
                        this.writeInts(stream, this.regionMinRow);
                        this.writeInts(stream, this.regionMaxRow);
                        this.writeInts(stream, this.bestDistance);
                        this.writeInts(stream, this.regionCenterCol);
                        this.writeInts(stream, this.regionCenterRow);
                        this.writeIntMatrix(stream, this.regionAdjacency);
                        this.writeInts(stream, this.bestCell);
                        this.writeInts(stream, this.labelX);
                        this.writeInts(stream, this.labelY);
                        this.writeInts(stream, this.largestArea);
                        this.writeInts(stream, this.reserveDice);
                        this.writeInts(stream, this.turnOrder);
                        // Regions flagged as highlighted are packed into two slots, left at -1
                        // when fewer are flagged.
                        int[] highlighted = new int[]{-1, -1};
                        int highlightedCount = 0;

                        for(int region = 0; region < 32; ++region) {
                            if(this.highlightedRegions[region]) {
                                highlighted[highlightedCount++] = region;
                            }
                        }

                        this.writeInts(stream, new int[]{this.currentTurn, this.attackerRegion, this.defenderRegion, this.returnState, this.targetRegion, this.playerCount, this.attackPhase, highlighted[0], highlighted[1], this.boolToInt(this.firstTurnPending), this.boolToInt(this.turnInProgress), this.boolToInt(this.zoomed), this.boolToInt(this.humanPlays)});
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }

                        byte[] bytes = stream.toByteArray();
                        // A new store gets its first record added and a later save overwrites
                        // record 1, so the data sits in record 1 where Resume reads it.
                        if(store.getNumRecords() == 0) {
                            store.addRecord(bytes, 0, bytes.length);
                        } else {
                            store.setRecord(1, bytes, 0, bytes.length);
                        }

                        store.closeRecordStore();
                        break;
                    } catch (Exception e) {
                        // A failed save closes the store and returns without exiting, so the
                        // prompt stays up.
                        if(store != null) {
                            try {
                                store.closeRecordStore();
                            } catch (RecordStoreException closeError) {
                            }
                        }

                        return;
                    }
                case -6:
                case KEY_STAR:
                    break;
                default:
                    return;
                }

                // Reached after No, or after Yes when the save succeeded, so either answer ends
                // the application.
                this.running = false;
                break;
            default:
                return;
            }
        }

        // Wakes the game thread so the change shows at once instead of after the frame delay. Keys
        // the handlers ignore return earlier and skip this.
        synchronized(this.lock) {
            this.lock.notify();
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing any direction key during a scroll stops it and goes back to the state saved
        // when scrolling began. Other keys, and releases in other states, do nothing.
        if(this.currentState == 11) {
            switch(keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM8:
                this.scrollDY = 0;
                this.scrollDX = 0;
                this.nextState = this.returnState;
                synchronized(this.lock) {
                    this.lock.notify();
                }
                return;
            default:
                return;
            }
        }
    }

    // even indices give bold fonts, odd plain; sizes large, medium, small
    private Font fontForIndex(int index) {
        return Font.getFont(Font.FACE_SYSTEM, (index & 1) == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSizes[index >> 1]);
    }

    /**
     * Returns the widest measured item plus padding, or -1 when that reaches the screen width,
     * which tells callers the font is too large.
     */
    private int measureItems(String[] texts, Font font, int padding) {
        int widest = 0;
        int count = texts.length;

        for(int i = 0; i < count; ++i) {
            int width;
            if((width = this.measureItem(texts[i], font, i) + padding) > widest) {
                widest = width;
            }
        }

        if(widest < this.screenWidth) {
            return widest;
        }

        return -1;
    }

    /**
     * Tries fonts from large bold down to small plain and returns the first whose widest text
     * fits. When none fits, the last one tried, small plain, is returned.
     */
    private Font pickFont(String[] texts) {
        Font font = null;

        for(int index = 0; index < fontSizeCount && this.measureItems(texts, font = this.fontForIndex(index), 0) < 0; ++index) {
        }

        return font;
    }

    // reads a text resource and wraps it to the screen width
    private String[] loadTextLines(String path) {
        String[] lines = null;
        InputStream stream;
        if((stream = this.getClass().getResourceAsStream(path)) != null) {
            StringBuffer buffer = new StringBuffer();
            Vector vector = new Vector();

            try {
                readLines:
                while(true) {
                    buffer.setLength(0);
                    int read;
                    // Each byte becomes one char. Any byte below 32, such as a tab or carriage
                    // return, ends the line's text, and the rest up to the newline is skipped.
                    while((read = stream.read()) >= 32) {
                        buffer.append((char)read);
                    }

                    for(; read > 0 && read != 10; read = stream.read()) {
                    }

                    int start = 0;
                    int length;
                    if((length = buffer.length()) > 0) {
                        char[] chars;
                        buffer.getChars(0, length, chars = new char[length], 0);

                        while(true) {
                            // Greedy wrapping: leading spaces are skipped, then words are added
                            // while the text from start stays narrower than the screen. end stops
                            // after the spaces that follow the last word that fit. Example: if
                            // "Roll the dice." fits only up to "Roll the", the lines are "Roll the
                            // " and "dice.".
                            if(start < length && chars[start] == ' ') {
                                ++start;
                                continue;
                            }

                            int pos = start;
                            int end;
                            while(true) {
                                if(pos < length && chars[pos] == ' ') {
                                    ++pos;
                                    continue;
                                }

                                end = pos;
                                if(pos >= length) {
                                    break;
                                }

                                for(; pos < length && chars[pos] != ' '; ++pos) {
                                }

                                if(this.defaultFont.charsWidth(chars, start, pos - start) >= this.screenWidth) {
                                    break;
                                }
                            }

                            int probe = end;
                            if(end == start) {
                                // a single word wider than the screen is cut between characters
                                while(true) {
                                    ++probe;
                                    if(this.defaultFont.charsWidth(chars, start, probe - start) >= this.screenWidth) {
                                        break;
                                    }

                                    end = probe;
                                }
                            }

                            vector.addElement(new String(chars, start, end - start));
                            start = end;
                            if(end >= length) {
                                // A wrapped line goes on with the next source line directly; only
                                // an empty source line adds a blank line to the output.
                                continue readLines;
                            }
                        }
                    }

                    // End of data on an empty line ends reading.
                    if(read < 0) {
                        break;
                    }

                    vector.addElement("");
                }
            } catch (IOException e) {
            }

            try {
                stream.close();
            } catch (IOException e) {
            }

            vector.copyInto(lines = new String[vector.size()]);
        }

        return lines;
    }

    public final void paint(Graphics g) {
        // The screen size is taken on the first paint, so all screen-dependent layout is built
        // here and the menu state is queued once it is ready.
        if(this.offscreenImage == null) {
            (this.screenGraphics = (this.offscreenImage = Image.createImage(this.screenWidth = this.getWidth(), this.screenHeight = this.getHeight())).getGraphics()).setColor(16777060);
            this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // The map is centered vertically in the view, and a negative mapMinY means it is
            // taller than the view. Example: a 240x320 screen with hudImageHeight 32 gives a
            // 288-pixel view, mapMinY 0 and mapX 0, so nothing scrolls and zoom stays off.
            this.mapY = (this.mapMinY = (this.mapViewHeight = this.screenHeight - this.hudImageHeight) - this.mapHeight) >> 1;
            this.mapScrollable = (this.mapX = (this.mapMinX = this.screenWidth - 240) >> 1) < 0 || this.mapY < 0;
            this.centerX = this.screenWidth >> 1;
            this.centerY = this.mapViewHeight >> 1;
            int barRight;
            // "End Turn" takes the right end of the bar. The space between the "Menu" label and it
            // is halved between attacker and defender, and the defender's total sits at its right
            // end. Example: if barX[0] is 26, the "88" room 14 and "End Turn" 44 on a 240 screen,
            // then barRight is 196, hudSpan (196-26)/2 = 85, barX[1] 111 and barTextX[1] 183.
            this.barX[1] = this.barX[0] + (this.hudSpan = (barRight = this.screenWidth - (this.endTurnWidth = this.smallFont.stringWidth("End Turn"))) - this.barX[0] >> 1);
            int labelWidth;
            this.barTextX[1] = barRight - (labelWidth = this.barDiceX[0] - this.barX[0]) + 1;
            this.dieIconsPerRow = 0;
            int diceSpace;
            // Icons are lineHeight rounded down to even when at least one full-height icon fits
            // beside the total. Otherwise one icon shrinks to the even width left. Example:
            // lineHeight 14 gives 14-pixel icons with a 4-pixel dot, since 14/3 = 4 is already
            // even.
            if((diceSpace = this.hudSpan - labelWidth) > 0) {
                if((this.dieIconsPerRow = diceSpace / this.lineHeight) > 0) {
                    this.dieIconSize = this.lineHeight & ~1;
                } else if((this.dieIconSize = diceSpace & ~1) != 0) {
                    this.dieIconsPerRow = 1;
                }

                this.dieIconTop = this.hudHeight + (this.lineHeight - this.dieIconSize >> 1);
                this.barDiceX[1] = this.barTextX[1] - this.dieIconSize;
                this.barDiceStep[1] = -(this.barDiceStep[0] = this.dieIconSize + 1);
                // The dot is a third of the icon rounded down to even, but at least 1 when the
                // icon is wider than 2.
                if((this.dieDotSize = this.dieIconSize / 3 & ~1) == 0 && this.dieIconSize > 2) {
                    this.dieDotSize = 1;
                }
            }

            // Eight equal HUD cells, with the area number offset by half the space left after the
            // label width. Example: screen 240 gives 30-pixel cells, and a 14-pixel label gives
            // offset (30-14+2)/2 = 9.
            this.hudTextOffset = (this.hudCellWidth = this.screenWidth >> 3) - labelWidth + 2 >> 1;
            this.saveFont = this.pickFont(new String[]{"Save game?"});
            this.messageFont = this.pickFont(new String[]{"Game Over.", "You Win."});
            this.hintFont = this.pickFont(tutorialLines);
            this.titleFont = this.pickFont(new String[]{"Dice Battle"});
            int availableHeight = this.screenHeight - this.titleFont.getHeight();
            Font font = null;
            int rowHeight = 0;
            int blockHeight = 0;
            int blockWidth = 0;

            for(int menu = 0; menu < menuCount; ++menu) {
                String[] items;
                int count = (items = menuItems[menu]).length;
                // measureItem reads menuItemNumbers, so it is switched to each menu while
                // measuring; selectMenu(0) sets it back afterwards.
                this.menuItemNumbers = menuNumbers[menu];

                // Takes the first font in which the block of rows fits under the title and every
                // item plus 10 pixels fits the width. If none fits, the values from the last font
                // tried stand.
                for(int index = 0; index < fontSizeCount
                        && ((blockHeight = (rowHeight = (font = this.fontForIndex(index)).getHeight()) * count) >= availableHeight || (blockWidth = this.measureItems(items, font, 10)) < 0); ++index) {
                }

                this.menuFonts[menu] = font;
                this.menuBlockWidths[menu] = blockWidth;
                this.menuLeftXs[menu] = this.screenWidth - blockWidth >> 1;
                this.menuBlockHeights[menu] = blockHeight;
                // Centres the block in the space below the title's height. Example: screen 320
                // with a 20-pixel title leaves 300; 5 rows of 22 give a 110 block at 320 -
                // (110+300)/2 = 115, centred on 170.
                this.menuTopYs[menu] = this.screenHeight - (blockHeight + availableHeight >> 1);
                this.menuRowHeights[menu] = rowHeight;
            }

            // Arrows are square triangles as wide as '>' in the options font, centred on its row
            // height; the left one points left and the right one points right.
            int height = this.menuFonts[1].getHeight();
            int charWidth = this.menuFonts[1].charWidth('>');
            this.iconSize = charWidth;
            this.iconWidth = charWidth;
            this.iconTop = height - charWidth >> 1;
            this.leftIconXs = new int[]{0, this.iconWidth, this.iconWidth};
            int middleY;
            int bottomY;
            this.leftIconYs = new int[]{middleY = this.iconTop + (this.iconSize >> 1), this.iconTop, bottomY = this.iconTop + this.iconSize};
            this.rightIconXs = new int[]{0, this.iconWidth, 0};
            this.rightIconYs = new int[]{this.iconTop, middleY, bottomY};
            // Restores the current-menu fields to the main menu after the measuring loop moved
            // menuItemNumbers.
            this.selectMenu(0);
            this.helpLines = this.loadTextLines("/dice/Help.txt");
            this.aboutLines = this.loadTextLines("/dice/About.txt");
            (this.hudGraphics = (this.hudImage = Image.createImage(this.screenWidth, this.hudImageHeight)).getGraphics()).setFont(this.smallFont);
            // Queues the menu and wakes the game thread, which has been idling in state 0.
            this.nextState = STATE_MENU;
            synchronized(this.lock) {
                this.lock.notify();
            }
        }

        if(this.inputActive) {
            // Holds the mapGraphics monitor so a redraw on the game thread cannot change the map
            // mid-copy. The HUD goes below the map view.
            synchronized(this.mapGraphics) {
                g.drawImage(this.mapImage, this.mapX, this.mapY, Graphics.TOP | Graphics.LEFT);
                if(this.turnInProgress) {
                    g.drawImage(this.cursorImage, this.cursorX - this.cursorHotspotX, this.cursorY - this.cursorHotspotY, Graphics.TOP | Graphics.LEFT);
                }

                if(this.messageLines != null) {
                    g.setColor(0);
                    g.setFont(this.currentMessageFont);
                    if(this.messageLines.length == 1) {
                        g.drawString(this.messageLines[0], this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER);
                    } else {
                        g.drawString(this.messageLines[0], this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                        g.drawString(this.messageLines[1], this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
                    }
                }

                g.drawImage(this.hudImage, 0, this.mapViewHeight, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        // Outside the game view the offscreen image shows whichever screen run drew last.
        g.drawImage(this.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
