/*
 * Runs a tile-laying puzzle on a 128×128 FullCanvas. The player places randomly drawn track tiles
 * into the five middle rows of a 5-column, 7-row board, and then five balls roll from the begin
 * row toward the exit row, scoring for each tile they pass. The thread started on run() repaints
 * continuously, while keyPressed sends each key to a handler chosen by the screen field; the
 * handlers change the board, cursor and state. paint chooses what to draw from screen, and
 * drawGame chooses from state. When the last empty cell is filled, runBalls moves each ball cell
 * by cell with stepBallPath and computeBallPath, and the number of balls that exit decides a win,
 * loss or completion.
 */
package Pathfinder;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance is both the Runnable that drives repaints and the target of paint and key events.
 * Its fields are written by the key handlers and read by paint.
 */
class GameCanvas extends FullCanvas
    implements Runnable
{

    PathfinderMidlet midlet;
    Display display;
    DirectGraphics directGraphics = null;
    /**
     * run() keeps looping while this is true; the constructor sets it.
     */
    boolean active;
    Random random;
    /**
     * Negative values are device key codes for the arrow, fire and soft keys. Digit keys arrive as
     * their character codes, so handlers also match '2', '4', '5', '6' and '8'.
     */
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_RIGHT = -4;
    static final int KEY_LEFT = -3;
    static final int KEY_0 = 48;
    static final int KEY_FIRE = -10;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int ZERO_CHAR = 48;
    static final int MODE_FIRST = 0;
    static final int MODE_SECOND = 1;
    static final int MODE_THIRD = 2;
    static final int LAYOUT_A = 0;
    static final int LAYOUT_B = 1;
    static final int FLAG_OFF = 0;
    static final int FLAG_ON = 1;
    /**
     * Sentinel stored in ballPositions[j][0] once ball j has left through an exit; drawGame skips
     * any ball holding it.
     */
    static final int BALL_GONE = -100;
    static final int SCREEN_WIDTH = 128;
    static final int SCREEN_HEIGHT = 128;
    static final int BOARD_MARGIN = 25;
    static final int CELL_SIZE = 17;
    static final int EXIT_TOP = 1;
    /**
     * Ball coordinates live in a space shifted 54 pixels left of the screen. drawGame adds 54
     * back, so column c starts at -54 + 17c in ball space and at 17c on screen.
     */
    static final int BOARD_ORIGIN_X = -54;
    static final int BOARD_COLS = 7;
    static final int EXIT_LEFT = 2;
    /**
     * Tile codes 0..12 index tileImages, litTileImages, tileHighlightImages and tileScores, each
     * of which has 13 entries.
     */
    static final int TILE_EMPTY = 0;
    static final int TILE_VERTICAL = 1;
    static final int TILE_HORIZONTAL = 2;
    static final int TILE_CROSS = 3;
    static final int TILE_CURVE_NW = 4;
    static final int TILE_CURVE_NE = 5;
    static final int TILE_CURVE_SW = 6;
    static final int TILE_CURVE_SE = 7;
    static final int TILE_T_LEFT = 8;
    static final int TILE_T_RIGHT = 9;
    static final int TILE_BLOCK = 10;
    static final int TILE_END = 11;
    static final int TILE_BEGIN = 12;
    static final int TILE_KIND_LIMIT = 13;
    /**
     * The screen field does not follow these names. keyPressed and paint read it as 0 for play, 1
     * for the result dialog, 2 for the menu, 3 for rules, 4 for high score and 100 for the logo.
     */
    static final int SCREEN_MENU = 0;
    static final int SCREEN_GAME = 1;
    static final int SCREEN_RESULT = 2;
    static final int SCREEN_RULES = 3;
    static final int SCREEN_HIGHSCORE = 4;
    static final int SCREEN_INTRO = 5;
    static final int SCREEN_LOGO = 6;
    static final int SCREEN_PAUSE = 7;
    static final int SCREEN_SPLASH = 8;
    static final int SCREEN_LOAD = 9;
    static final int SCREEN_END = 10;
    /**
     * resultKind uses 1 for a level won, 2 for a loss and 3 for completing the last level.
     */
    static final int RESULT_WIN = 1;
    static final int RESULT_LOSE = 2;
    static final int ITEM_FIRST = 1;
    static final int ITEM_SECOND = 2;
    static final int ITEM_THIRD = 3;
    static final int ITEM_FIFTH = 5;
    static final String APP_NAME = "Pathfinder";
    Image logoImage;
    Image boardImage;
    Image tileImages[];
    Image litTileImages[];
    Image ballImage;
    Image tileHighlightImages[];
    Image dialogImage;
    Image menuImage;
    Graphics graphics;
    /**
     * Points per tile kind, indexed by tile code and filled in loadImages.
     */
    int tileScores[];
    /**
     * Indexed [column][row], 5 by 7. Row 0 holds begin tiles and row 6 holds end tiles, or empty
     * and block cells on some levels; the player fills rows 1..5.
     */
    int board[][];
    /**
     * Set to 1 once a ball has scored a cell, so each cell pays once per level however many balls
     * cross it. drawGame shows such cells with the lit image.
     */
    int visited[][];
    /**
     * Last board cell [column, row] entered by each of the five balls.
     */
    int ballCells[][];
    /**
     * Current ball-space pixel centre [x, y] of each ball, or BALL_GONE in x after the ball exits.
     */
    int ballPositions[][];
    int highScore;
    /**
     * 1 while the board is being played, 2 while the result dialog is shown.
     */
    int state;
    int resultKind;
    /**
     * Tile code the player places next; pendingTile is the preview of the one after it. 0 in
     * either means none.
     */
    int nextTile;
    int pendingTile;
    int level;
    /**
     * Minimum number of balls that must exit for the level to count as won; set by setupLevel.
     */
    int requiredBalls;
    int score;
    /**
     * Centre used for the result dialog text; loadImages sets both to 64.
     */
    int centerX;
    int centerY;
    /**
     * Both range 0..4. cursorRow 0 addresses board row 1, so the player can never reach the begin
     * row or the exit row.
     */
    int cursorCol;
    int cursorRow;
    int screen;
    /**
     * Incremented by each pass of the run loop; blinkPhase is derived from it.
     */
    int frameCounter;
    int blinkPhase;
    /**
     * 1 while a game can be resumed. This adds a leading "Continue" menu item and shifts every
     * other menu index by one.
     */
    int continueFlag;
    Font boardFont;
    Font smallFont;
    Font textFont;
    Font boldTextFont;
    String rulesText;
    String menuStrings[];
    /**
     * 1 right after a tile is dropped, until the cursor moves. It switches the preview between
     * pendingTile and nextTile and hides the cursor highlight.
     */
    int tilePlaced;
    boolean running;
    /**
     * While true, the run loop sleeps instead of repainting, so only runBalls' own repaints draw
     * the animation.
     */
    boolean paused;
    boolean newRecord;
    /**
     * Together with ballOffsetY, traces a quarter curve from top-centre (8,0) to right-middle
     * (16,9) of a 17-pixel cell. The first seven points go straight down, then the curve turns
     * diagonally, and the last points go right. computeBallPath mirrors and reverses it for the
     * four curve shapes.
     */
    static int ballOffsetX[] = {
        8, 8, 8, 8, 8, 8, 8, 9, 10, 11, 
        12, 13, 14, 15, 16
    };
    static int ballOffsetY[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        9, 9, 9, 9, 9
    };
    Menu menu;
    /**
     * Rules scrolling state: scrollLine is the first line shown and never exceeds maxScrollLine.
     * lineStarts holds separator indexes produced by splitLines.
     */
    int scrollLine;
    int maxScrollLine;
    int lineHeight;
    int linesPerPage;
    int lineCount;
    int lineStarts[];
    Font scoreFont;

    /**
     * Builds the arrays and fonts, then calls loadImages, which also restores saved data and shows
     * the logo. Font.getFont(64, 0, 8) asks for a proportional, plain, small font; style 1 is
     * bold. DeviceControl.setLights(0, 100) sets the backlight to full.
     */
    public GameCanvas(Display display, PathfinderMidlet midlet)
    {
        active = true;
        random = new Random();
        tileImages = new Image[13];
        litTileImages = new Image[13];
        tileHighlightImages = new Image[13];
        tileScores = new int[13];
        board = new int[5][7];
        visited = new int[5][7];
        ballCells = new int[5][2];
        ballPositions = new int[5][2];
        highScore = 0;
        continueFlag = 0;
        boardFont = Font.getFont(64, 0, 8);
        smallFont = Font.getFont(32, 0, 8);
        textFont = Font.getFont(64, 0, 8);
        boldTextFont = Font.getFont(64, 1, 8);
        // splitLines cuts this text at each '\n'. A line beginning with '>' is drawn in bold as a
        // heading, without the '>'.
        rulesText = ">Rules:\nGet the balls\ninto the lower exits\nand collect as many\npoints, as you can!\nYou have a minimum\nnumber that you have\ncontrol to the\nexits.\nThe balls start,\nwhen all elements\nare on the table.\n>Scoring:\nIf a ball passes\nan element, you\ngot score in order to\nthat element.\nIf more ball pass\nthat element, then\nyou get score only\nonce.\n>Controll:\nMove the elements\nwith the arrow buttons,\nand put them down\nin a empty place\nwith the 5-button.\n>(c) Copyright:\n2003 Example Studio";
        // Entries 0-4 are the menu title and items; 5-18 are pieces of the result dialog. drawGame
        // joins some of them with numbers, such as entry 9 + requiredBalls + entry 10.
        menuStrings = new String[] {
            "Pathfinder", "Continue", "New game", "Help", "High score", "You win!", "Current score: ", "All 5 ball should have", "been passed.", "Atleast ", 
            " balls should", "have been passed.", "Game Over", "New Record: ", "Total score: ", "Congratulations!", "Game Completed!", "New Record: ", "Play for more points!"
        };
        // Limits the text to 62 separators, because splitLines also writes one entry before the
        // first separator and one after the last.
        lineStarts = new int[64];
        scoreFont = Font.getFont(64, 0, 8);
        this.midlet = midlet;
        this.display = display;
        DeviceControl.setLights(0, 100);
        loadImages();
    }

    /**
     * Reduces a random int modulo i. Callers use 1 + randomInt(9) to pick among tile kinds 1..9,
     * which excludes block, end and begin.
     */
    public int randomInt(int i)
    {
        return Math.abs(random.nextInt()) % i;
    }

    /**
     * With continueFlag 1 the menu has four items and "Continue" is index 0; otherwise "New game"
     * is index 0. handleMenuKey subtracts continueFlag to undo this shift.
     */
    private void buildMenu()
    {
        int j = 0;
        menu = new Menu(menuStrings[0], 3 + continueFlag);
        if(continueFlag == 1)
        {
            menu.setItem(j++, menuStrings[1]);
        }
        menu.setItem(j++, menuStrings[2]);
        menu.setItem(j++, menuStrings[3]);
        menu.setItem(j, menuStrings[4]);
    }

    /**
     * All images load inside one try block, so a failure skips every image after the one that
     * failed and only prints a label. Afterward it fills the score table, restores saved data
     * through loadGame and sets screen to 100, so paint shows the logo until run() opens the menu.
     */
    public void loadImages()
    {
        System.gc();
        paused = false;
        centerX = 64;
        centerY = 64;
        try
        {
            logoImage = Image.createImage("/res/logo.png");
            boardImage = Image.createImage("/res/tabla.png");
            dialogImage = Image.createImage("/res/dialog.png");
            menuImage = Image.createImage("/res/menu.png");
            tileImages[0] = null;
            tileImages[1] = Image.createImage("/res/vert.png");
            tileImages[2] = Image.createImage("/res/hori.png");
            tileImages[3] = Image.createImage("/res/cross.png");
            tileImages[4] = Image.createImage("/res/curvenw.png");
            tileImages[5] = Image.createImage("/res/curvene.png");
            tileImages[6] = Image.createImage("/res/curvesw.png");
            tileImages[7] = Image.createImage("/res/curvese.png");
            tileImages[8] = Image.createImage("/res/tleft.png");
            tileImages[9] = Image.createImage("/res/tright.png");
            tileImages[10] = Image.createImage("/res/block.png");
            tileImages[11] = Image.createImage("/res/end.png");
            tileImages[12] = Image.createImage("/res/begin.png");
            // Highlight images exist only for kinds 1..9, the only kinds nextTile can hold.
            tileHighlightImages[0] = null;
            tileHighlightImages[1] = Image.createImage("/res/i_vert.png");
            tileHighlightImages[2] = Image.createImage("/res/i_hori.png");
            tileHighlightImages[3] = Image.createImage("/res/i_cross.png");
            tileHighlightImages[4] = Image.createImage("/res/i_curvenw.png");
            tileHighlightImages[5] = Image.createImage("/res/i_curvene.png");
            tileHighlightImages[6] = Image.createImage("/res/i_curvesw.png");
            tileHighlightImages[7] = Image.createImage("/res/i_curvese.png");
            tileHighlightImages[8] = Image.createImage("/res/i_tleft.png");
            tileHighlightImages[9] = Image.createImage("/res/i_tright.png");
            tileHighlightImages[10] = null;
            tileHighlightImages[11] = null;
            tileHighlightImages[12] = null;
            litTileImages[0] = null;
            litTileImages[1] = Image.createImage("/res/l_vert.png");
            litTileImages[2] = Image.createImage("/res/l_hori.png");
            litTileImages[3] = Image.createImage("/res/l_cross.png");
            litTileImages[4] = Image.createImage("/res/l_curvenw.png");
            litTileImages[5] = Image.createImage("/res/l_curvene.png");
            litTileImages[6] = Image.createImage("/res/l_curvesw.png");
            litTileImages[7] = Image.createImage("/res/l_curvese.png");
            litTileImages[8] = Image.createImage("/res/l_tleft.png");
            litTileImages[9] = Image.createImage("/res/l_tright.png");
            litTileImages[10] = null;
            litTileImages[11] = Image.createImage("/res/l_end.png");
            litTileImages[12] = Image.createImage("/res/l_begin.png");
            ballImage = Image.createImage("/res/ball.png");
        }
        catch(IOException ioexception)
        {
            System.out.println("PNG load IO exc");
        }
        catch(NullPointerException nullpointerexception)
        {
            System.out.println("PNG load NP exc");
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            System.out.println("PNG load ARR IDX exc");
        }
        catch(Exception exception)
        {
            System.out.println("PNG load UNKNOWN exc");
        }
        // Example: a ball crossing a horizontal tile (8) and then a north-east curve (5) adds 13.
        // Begin and block tiles pay nothing, and an end tile pays 9.
        tileScores[0] = 0;
        tileScores[1] = 3;
        tileScores[2] = 8;
        tileScores[3] = 1;
        tileScores[4] = 5;
        tileScores[5] = 5;
        tileScores[6] = 7;
        tileScores[7] = 7;
        tileScores[8] = 2;
        tileScores[9] = 2;
        tileScores[10] = 0;
        tileScores[11] = 9;
        tileScores[12] = 0;
        loadGame();
        screen = 100;
    }

    /**
     * Rebuilds the menu on every call, so the item count follows the current continueFlag. Both
     * selection fields get the same index so the first draw has nothing to diff.
     */
    public void showMenu(int selectedIndex)
    {
        buildMenu();
        screen = 2;
        menu.previousSelected = selectedIndex;
        menu.selected = selectedIndex;
        repaintNow();
    }

    /**
     * Draws straight into the Graphics kept by paint; paint itself has no case for this screen.
     */
    public void showHighScore()
    {
        screen = 4;
        drawHighScore();
    }

    /**
     * flag true starts a new game from level 0 with score 0; false replays the current level with
     * the score kept. setupLevel clears nextTile, so rollNextTile takes its fresh-draw branch.
     */
    public void startGame(boolean flag)
    {
        newRecord = false;
        if(flag)
        {
            level = 0;
            score = 0;
        }
        setupLevel(level);
        rollNextTile(true);
        state = 1;
        continueFlag = 1;
        screen = 0;
    }

    /**
     * Returns the number of separators found. Line r runs from lineStarts[r]+1 up to
     * lineStarts[r+1]. Example: "ab\nc" gives lineStarts {-1, 2, 4} and returns 1.
     */
    public int splitLines(String s, char c)
    {
        int i = 0;
        lineStarts[0] = -1;
        for(int j = 0; j < s.length(); j++)
        {
            if(s.charAt(j) == c)
            {
                i++;
                lineStarts[i] = j;
            }
        }

        lineStarts[i + 1] = s.length();
        return i;
    }

    /**
     * Line height is the small default font height minus 2. With 29 text lines and 8 per page,
     * maxScrollLine is 21. A text shorter than a page makes it negative, so the down key never
     * scrolls.
     */
    public void showRules()
    {
        screen = 3;
        scrollLine = 0;
        lineHeight = Font.getFont(0, 0, 8).getHeight() + 1 - 3;
        linesPerPage = 8;
        lineCount = splitLines(rulesText, '\n') + 1;
        maxScrollLine = lineCount - linesPerPage;
        drawRules();
        repaintNow();
    }

    /**
     * Resets every ball to the centre of its begin cell, at x = -54 + 17j + 8 and y 15, which is
     * screen (17j + 8, 16). It also clears the board and the visited marks, then applies the
     * level's blocks and required ball count.
     */
    public void setupLevel(int i)
    {
        for(int j = 0; j < 5; j++)
        {
            ballCells[j][0] = j;
            ballCells[j][1] = 0;
            ballPositions[j][0] = -54 + 17 * j + 8;
            ballPositions[j][1] = 15;
            for(int k = 0; k < 7; k++)
            {
                board[j][k] = 0;
                visited[j][k] = 0;
            }

            board[j][0] = 12;
            board[j][6] = 11;
        }

        nextTile = 0;
        pendingTile = 0;
        // Any level index outside 0..9 adds no blocks and leaves requiredBalls at its previous
        // value.
        switch(i)
        {
        case 0:
            requiredBalls = 1;
            break;

        case 1:
            requiredBalls = 2;
            board[1][3] = 10;
            board[3][3] = 10;
            break;

        case 2:
            requiredBalls = 2;
            board[1][3] = 10;
            board[2][3] = 10;
            board[3][3] = 10;
            break;

        case 3:
            requiredBalls = 3;
            board[2][3] = 10;
            break;

        case 4:
            requiredBalls = 3;
            board[1][5] = 10;
            board[2][5] = 10;
            board[3][5] = 10;
            // Clearing the end tile under a block closes that exit: stepBallPath rejects empty
            // cells, so no ball can finish in these columns.
            board[1][6] = 0;
            board[2][6] = 0;
            board[3][6] = 0;
            break;

        case 5:
            requiredBalls = 4;
            board[0][5] = 10;
            board[2][5] = 10;
            board[4][5] = 10;
            board[0][6] = 0;
            board[2][6] = 0;
            board[4][6] = 0;
            break;

        case 6:
            requiredBalls = 4;
            board[0][3] = 10;
            board[1][3] = 10;
            board[3][3] = 10;
            board[4][3] = 10;
            break;

        case 7:
            requiredBalls = 5;
            break;

        case 8:
            requiredBalls = 5;
            board[0][3] = 10;
            board[2][3] = 10;
            board[4][3] = 10;
            break;

        case 9:
            requiredBalls = 5;
            board[1][5] = 10;
            board[2][5] = 10;
            board[3][5] = 10;
            board[4][5] = 10;
            board[1][6] = 0;
            board[2][6] = 0;
            board[3][6] = 0;
            board[4][6] = 0;
            break;

        default:
            break;
        }
        tilePlaced = 0;
        cursorRow = 0;
        cursorCol = 0;
        screen = 0;
    }

    /**
     * pickNext false makes pendingTile 0. handleGameKey passes false once one or no empty cell
     * remains, so the last tile shows no preview and the final placement leaves nextTile at 0.
     */
    public void rollNextTile(boolean pickNext)
    {
        if(nextTile == 0)
        {
            nextTile = 1 + randomInt(9);
            // pick a pending tile that differs from the first one
            int j;
            for(j = nextTile; j == nextTile; j = 1 + randomInt(9)) ;
            pendingTile = j;
        } else
        {
            // pending tile becomes the current one; a new pending tile is drawn unless pickNext is false
            int i = nextTile;
            // i starts as nextTile, so the first pass always fails and a new kind is drawn until
            // it differs from both the current tile and the preview. Example: next 3, pending 7,
            // draw 5 gives next 7, pending 5.
            while(true)
            {
                if(i != pendingTile && i != nextTile)
                {
                    if(!pickNext)
                    {
                        i = 0;
                    }
                    nextTile = pendingTile;
                    pendingTile = i;
                    break;
                }
                i = 1 + randomInt(9);
            }
        }
    }

    /**
     * Counts rows 0..5 of every column. Row 0 always holds begin tiles, so the result is the
     * number of player cells still free; empty exit cells in row 6 are not counted.
     */
    public int countEmptyCells()
    {
        int i = 0;
        for(int j = 0; j < 5; j++)
        {
            for(int k = 0; k < 6; k++)
            {
                if(board[j][k] == 0)
                {
                    i++;
                }
            }

        }

        return i;
    }

    /**
     * The path buffer ends at an Integer.MIN_VALUE marker. Callers check the move with
     * stepBallPath first, because computeBallPath writes the marker only when the tile accepts the
     * ball's heading. A 17-point straight path repaints at points 0, 5, 10 and 15.
     */
    public void animateBall(int ballIndex, int ball[])
    {
        int path[][] = new int[100][2];
        computeBallPath(ball, path);
        for(int idx = 0; path[idx][0] != Integer.MIN_VALUE && idx < 100; idx++)
        {
            ballPositions[ballIndex][0] = path[idx][0];
            ballPositions[ballIndex][1] = path[idx][1];
            if(idx % 5 == 0)
            {
                repaintNow();
            }
            try
            {
                Thread.sleep(1L);
            }
            catch(InterruptedException interruptedexception) { }
        }

    }

    /**
     * ai holds {column, row, dx, dy}, and each ball starts in its begin cell heading down. This
     * runs inside the key handler, so no other key is processed until every ball has finished and
     * the one-second pause has passed. Returns the number of balls that reached an end tile.
     */
    public int runBalls()
    {
        int ai[] = new int[4];
        nextTile = 0;
        int passed = 0;
        for(int j = 0; j < 5; j++)
        {
            ai[0] = j;
            ai[1] = 0;
            ai[2] = 0;
            ai[3] = 1;
            animateBall(j, ai);
            // The begin cell pays 0; it is still marked visited.
            score += tileScores[board[ai[0]][ai[1]]];
            visited[ai[0]][ai[1]] = 1;
            // stepBallPath(ai, false) moves ai to the next cell and turns the heading there. The
            // column checks stop a ball turned off the board sideways; for example, a north-west
            // curve in column 0 sets ai[0] to -1.
            while((stepBallPath(ai, false) && ai[0] >= 0) & (ai[0] < 5)) 
            {
                ballCells[j][0] = ai[0];
                ballCells[j][1] = ai[1];
                // Checks whether the newly entered cell accepts the ball's heading. If it does
                // not, the ball stays where its last animation ended.
                if(!stepBallPath(ai, true))
                {
                    break;
                }
                animateBall(j, ai);
                // The visited check makes a cell pay only for the first ball that enters it.
                if(visited[ballCells[j][0]][ballCells[j][1]] == 0)
                {
                    score += tileScores[board[ballCells[j][0]][ballCells[j][1]]];
                    visited[ballCells[j][0]][ballCells[j][1]] = 1;
                }
                // Row 6 can only be reached here through an end tile, because an empty or block
                // cell in row 6 fails the test above.
                if(ai[1] != 6)
                {
                    continue;
                }
                ballPositions[j][0] = BALL_GONE;
                passed++;
                break;
            }
        }

        repaintNow();
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException interruptedexception) { }
        return passed;
    }

    // Fills path with the ball's pixel positions across its current cell, ended by Integer.MIN_VALUE
    public boolean computeBallPath(int ball[], int path[][])
    {
        int i = 0;
        int col = ball[0];
        int row = ball[1];
        int dx = ball[2];
        int dy = ball[3];
        // Maps the tile kind and heading (dx, dy) to a path shape from 0 to 10. Returns false,
        // without writing path, when the tile does not accept that heading. End and begin tiles
        // accept any heading, and an empty cell falls to shape 0.
        switch(board[col][row])
        {
        case TILE_VERTICAL:
            if(dy == 1)
            {
                i = 0;
            } else
            {
                return false;
            }
            break;

        case TILE_HORIZONTAL:
            if(dy == 0)
            {
                if(dx == 1)
                {
                    i = 2;
                } else
                {
                    i = 1;
                }
            } else
            {
                return false;
            }
            break;

        case TILE_CROSS:
            if(dy == 1)
            {
                i = 0;
            } else
            if(dx == 1)
            {
                i = 4;
            } else
            {
                i = 3;
            }
            break;

        case TILE_CURVE_NW:
            if(dy == 1)
            {
                i = 8;
            } else
            {
                return false;
            }
            break;

        case TILE_CURVE_NE:
            if(dy == 1)
            {
                i = 7;
            } else
            {
                return false;
            }
            break;

        case TILE_CURVE_SW:
            if(dx == 1)
            {
                i = 6;
            } else
            {
                return false;
            }
            break;

        case TILE_CURVE_SE:
            if(dx == -1)
            {
                i = 5;
            } else
            {
                return false;
            }
            break;

        case TILE_T_LEFT:
            if(dy == 1)
            {
                i = 0;
            } else
            if(dx == 1)
            {
                i = 4;
            } else
            {
                return false;
            }
            break;

        case TILE_T_RIGHT:
            if(dy == 1)
            {
                i = 0;
            } else
            if(dx == -1)
            {
                i = 3;
            } else
            {
                return false;
            }
            break;

        case TILE_BLOCK:
            return false;

        case TILE_END:
            i = 9;
            break;

        case TILE_BEGIN:
            i = 10;
            break;

        default:
            break;
        }
        // Top-left corner of the cell in ball space. Example: column 2, row 1 gives baseX -20 and
        // baseY 24, which drawGame shows at screen (34, 25), the cell's drawn position of 17·2 and
        // 8 + 17·1.
        int baseX = BOARD_ORIGIN_X + CELL_SIZE * ball[0];
        int baseY = 7 + CELL_SIZE * ball[1];
        switch(i)
        {
        // Shape 0: straight down the vertical centre line for 17 points.
        case 0:
        {
            int j2=0;
            for(;j2 < 17; j2++)
            {
                path[j2][0] = baseX + 8;
                path[j2][1] = baseY + j2;
            }

            path[j2][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 2 crosses left to right along the middle row; shape 1 below runs right to left,
        // starting at the right edge baseX + 17.
        case 2:
        {
            int k2=0;
            for(;k2 < 17; k2++)
            {
                path[k2][0] = baseX + k2;
                path[k2][1] = baseY + 8;
            }

            path[k2][0] = Integer.MIN_VALUE;
            break;
        }

        case 1:
        {
            int l2=0;
            for(;l2 < 17; l2++)
            {
                path[l2][0] = baseX + 17 - l2;
                path[l2][1] = baseY + 8;
            }

            path[l2][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 3: enters from the right and runs left to the centre for 8 points, then drops down
        // the centre line. Used for cross and right-T tiles when the ball is moving left.
        case 3:
        {
            int i3=0;
            for(;i3 < 17; i3++)
            {
                if(i3 < 8)
                {
                    path[i3][0] = baseX + 17 - i3;
                    path[i3][1] = baseY + 8;
                } else
                {
                    path[i3][0] = baseX + 8;
                    path[i3][1] = baseY + i3;
                }
            }

            path[i3][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 4 mirrors shape 3 for a ball entering from the left.
        case 4:
        {
            int j3=0;
            for(;j3 < 17; j3++)
            {
                if(j3 < 8)
                {
                    path[j3][0] = baseX + j3;
                    path[j3][1] = baseY + 8;
                } else
                {
                    path[j3][0] = baseX + 8;
                    path[j3][1] = baseY + j3;
                }
            }

            path[j3][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 5 reads the curve table backwards with y flipped, running from right-middle (x+16,
        // y+8) to bottom-centre (x+8, y+16). It serves a south-east curve entered while moving
        // left.
        case 5:
        {
            int k3=0;
            for(;k3 < 14; k3++)
            {
                path[k3][0] = baseX + ballOffsetX[14 - k3];
                path[k3][1] = baseY + 17 - ballOffsetY[14 - k3];
            }

            path[k3][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 6 mirrors shape 5, running from left-middle to bottom-centre, for a south-west
        // curve entered while moving right.
        case 6:
        {
            int l3=0;
            for(;l3 < 14; l3++)
            {
                path[l3][0] = baseX + 17 - ballOffsetX[14 - l3];
                path[l3][1] = baseY + 17 - ballOffsetY[14 - l3];
            }

            path[l3][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 7 runs from top-centre to right-middle, and shape 8 below from top-centre to
        // left-middle. Both use points 0..13 of the curve table.
        case 7:
        {
            int i4=0;
            for(;i4 < 14; i4++)
            {
                path[i4][0] = baseX + ballOffsetX[i4];
                path[i4][1] = baseY + ballOffsetY[i4];
            }

            path[i4][0] = Integer.MIN_VALUE;
            break;
        }

        case 8:
        {
            int j4=0;
            for(;j4 < 14; j4++)
            {
                path[j4][0] = baseX + 17 - ballOffsetX[j4];
                path[j4][1] = baseY + ballOffsetY[j4];
            }

            path[j4][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 9 is the end tile: 6 points down from the top edge.
        case 9:
        {
            int k4=0;
            for(;k4 < 6; k4++)
            {
                path[k4][0] = baseX + 8;
                path[k4][1] = baseY + k4;
            }

            path[k4][0] = Integer.MIN_VALUE;
            break;
        }

        // Shape 10 is the begin tile: from the centre down to the bottom edge, 8 points.
        case 10:
        {
            int l4=0;
            for(;l4 < 8; l4++)
            {
                path[l4][0] = baseX + 8;
                path[l4][1] = baseY + 8 + l4;
            }

            path[l4][0] = Integer.MIN_VALUE;
            break;
        }
        }
        return true;
    }

    /**
     * With onlyTest true it only reports whether the tile in ai's cell accepts the heading. With
     * false it also moves ai into the neighbouring cell and sets the new heading. Example: {1, 2,
     * 0, 1} on a north-east curve becomes {2, 2, 1, 0}. An end tile accepts without moving; an
     * empty or unknown cell refuses.
     */
    public boolean stepBallPath(int ai[], boolean onlyTest)
    {
        int col = ai[0];
        int row = ai[1];
        int dx = ai[2];
        int dy = ai[3];
        switch(board[col][row])
        {
        case TILE_VERTICAL:
            if(dy == 1)
            {
                if(!onlyTest)
                {
                    ai[1]++;
                }
                return true;
            } else
            {
                return false;
            }

        // Moves one column in the current horizontal direction; a ball moving down into this tile
        // is refused.
        case TILE_HORIZONTAL:
            if(dy == 0)
            {
                if(!onlyTest)
                {
                    ai[0] += ai[2];
                }
                return true;
            } else
            {
                return false;
            }

        // Accepts any heading and always sends the ball down, so a ball moving sideways turns
        // there.
        case TILE_CROSS:
            if(!onlyTest)
            {
                ai[1]++;
                ai[2] = 0;
                ai[3] = 1;
            }
            return true;

        case TILE_CURVE_NW:
            if(dy == 1)
            {
                if(!onlyTest)
                {
                    ai[0]--;
                    ai[2] = -1;
                    ai[3] = 0;
                }
                return true;
            } else
            {
                return false;
            }

        case TILE_CURVE_NE:
            if(dy == 1)
            {
                if(!onlyTest)
                {
                    ai[0]++;
                    ai[2] = 1;
                    ai[3] = 0;
                }
                return true;
            } else
            {
                return false;
            }

        case TILE_CURVE_SW:
            if(dx == 1)
            {
                if(!onlyTest)
                {
                    ai[1]++;
                    ai[2] = 0;
                    ai[3] = 1;
                }
                return true;
            } else
            {
                return false;
            }

        case TILE_CURVE_SE:
            if(dx == -1)
            {
                if(!onlyTest)
                {
                    ai[1]++;
                    ai[2] = 0;
                    ai[3] = 1;
                }
                return true;
            } else
            {
                return false;
            }

        // Accepts a ball from above or one moving right, and always exits downward; the right-T
        // tile below mirrors this.
        case TILE_T_LEFT:
            if(dx != -1)
            {
                if(!onlyTest)
                {
                    ai[1]++;
                    ai[2] = 0;
                    ai[3] = 1;
                }
                return true;
            } else
            {
                return false;
            }

        case TILE_T_RIGHT:
            if(dx != 1)
            {
                if(!onlyTest)
                {
                    ai[1]++;
                    ai[2] = 0;
                    ai[3] = 1;
                }
                return true;
            } else
            {
                return false;
            }

        case TILE_BLOCK:
            return false;

        case TILE_END:
            return true;

        case TILE_BEGIN:
            if(!onlyTest)
            {
                ai[1]++;
            }
            return true;
        }
        return false;
    }

    /**
     * True when (i, j) lies in the inclusive rectangle x in [k, l], y in [i1, j1].
     */
    public boolean inRect(int i, int j, int k, int l, int i1, int j1)
    {
        if((i >= k & i <= l) & (j >= i1 & j <= j1))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Leaves the logo on screen for 1.5 s, opens the menu, then repaints roughly every
     * millisecond. blinkPhase follows frameCounter & 3 as 0, 0, 1, 1, so the cursor frame shows
     * for two passes out of every four.
     */
    public void run()
    {
        try
        {
            Thread.sleep(1500L);
        }
        catch(InterruptedException _ex) { }
        showMenu(0);
        while(active) 
        {
            frameCounter++;
            blinkPhase = (frameCounter & 3) >> 1;
            try
            {
                if(paused)
                {
                    Thread.sleep(100L);
                } else
                {
                    Thread.sleep(1L);
                    repaintNow();
                    Thread.yield();
                }
            }
            catch(InterruptedException _ex) { }
        }
    }

    /**
     * Draws the text with a space of padding on each side, on a filled box whose bottom edge is at
     * j. Anchor bit 1 (HCENTER) shifts the box left by half its width, and bit 8 (RIGHT) by its
     * full width, so the box follows the text anchor.
     */
    public void drawLabel(int i, int j, int k, String s, Graphics graphics1)
    {
        String s1 = " " + s + " ";
        Font font = Font.getFont(64, 1, 8);
        graphics1.setFont(font);
        int l = font.stringWidth(s1) - 1;
        int i1 = font.getHeight() + 2;
        int j1 = i;
        if((k & 1) != 0)
        {
            j1 = i - l / 2;
        } else
        if((k & 8) != 0)
        {
            j1 = i - l;
        }
        graphics1.setColor(0, 152, 164);
        graphics1.fillRect(j1, j - i1, l + 1, i1 + 1);
        graphics1.setColor(0);
        graphics1.drawRect(j1, j - i1, l, i1);
        graphics1.setColor(0, 0, 0);
        graphics1.drawString(s1, i, j - 1, k);
        graphics1.setFont(Font.getDefaultFont());
    }

    /**
     * i = -1 draws an upward arrow whose base is at y 6; i = 1 draws a downward arrow whose base
     * is at y 121. Each of the five lines is 2 pixels narrower than the one before, ending at a
     * 1-pixel tip 4 rows away.
     */
    public void drawArrow(int i, Graphics graphics1)
    {
        int j = 64;
        int k;
        if(i == -1)
        {
            k = 6;
        } else
        {
            k = 121;
        }
        graphics1.setColor(0, 192, 192);
        for(int l = 0; l < 5; l++)
        {
            graphics1.drawLine(j - 4 + l, k + i * l, j + 4 - l, k + i * l);
        }

    }

    /**
     * Anchor 17 is TOP|HCENTER, centring both lines on x 64. The title sits at y 49 and the score
     * at y 74.
     */
    public void drawHighScore()
    {
        int i = 44;
        Font font = Font.getFont(64, 1, 0);
        graphics.setFont(font);
        graphics.drawImage(menuImage, 0, 0, 0);
        graphics.setColor(0xffffff);
        graphics.drawString(menuStrings[4], 64, i + 5, 17);
        Font font1 = Font.getFont(64, 1, 16);
        graphics.setFont(font1);
        graphics.drawString("" + highScore, 64, i + 30, 17);
        drawButton(0, 1, graphics);
    }

    /**
     * Text rows start at y 26 + 6 + i·lineHeight. An arrow appears only when scrolling in its
     * direction is possible.
     */
    public void drawRules()
    {
        char c = '\032';
        graphics.setFont(textFont);
        graphics.drawImage(menuImage, 0, 0, 0);
        if(scrollLine > 0)
        {
            drawArrow(-1, graphics);
        }
        if(scrollLine < maxScrollLine)
        {
            drawArrow(1, graphics);
        }
        graphics.setColor(0xffffff);
        for(int i = 0; i < linesPerPage && scrollLine + i < lineCount; i++)
        {
            // lines starting with '>' are headings
            if(rulesText.charAt(lineStarts[scrollLine + i] + 1) == '>')
            {
                graphics.setFont(boldTextFont);
                graphics.drawSubstring(rulesText, lineStarts[scrollLine + i] + 2, lineStarts[scrollLine + i + 1] - lineStarts[scrollLine + i] - 2, 4, c + i * lineHeight + 6, 20);
                graphics.setFont(textFont);
            } else
            {
                graphics.drawSubstring(rulesText, lineStarts[scrollLine + i] + 1, lineStarts[scrollLine + i + 1] - lineStarts[scrollLine + i] - 1, 4, c + i * lineHeight + 6, 20);
            }
        }

        drawButton(0, 1, graphics);
    }

    /**
     * Full redraw with background and buttons. refreshMenu redraws only the rows the last
     * selection change touched.
     */
    public void drawMenu()
    {
        menu.drawItems(graphics, 128, 128, true);
        drawButton(2, 0, graphics);
        drawButton(1, 1, graphics);
    }

    public void refreshMenu()
    {
        menu.drawItems(graphics, 128, 128, false);
    }

    public void drawGame(boolean flag)
    {
        graphics.setFont(boardFont);
        if(state == 1)
        {
            graphics.setColor(0);
            graphics.drawImage(boardImage, 0, 0, 20);
            for(int i = 0; i < 5; i++)
            {
                for(int i1 = 0; i1 < 7; i1++)
                {
                    if(board[i][i1] != 0)
                    {
                        if(visited[i][i1] == 0)
                        {
                            // Tiles are drawn 17 pixels apart, starting 8 pixels down, with anchor
                            // 20 (TOP|LEFT).
                            graphics.drawImage(tileImages[board[i][i1]], 0 + 17 * i, 8 + 17 * i1, 20);
                        } else
                        {
                            graphics.drawImage(litTileImages[board[i][i1]], 0 + 17 * i, 8 + 17 * i1, 20);
                        }
                    }
                }

            }

            for(int j = 0; j < 5; j++)
            {
                if(ballPositions[j][0] != BALL_GONE)
                {
                    // Adds 54 to undo BOARD_ORIGIN_X and 1 to match the tile row offset, then
                    // centres the ball image on its point.
                    graphics.drawImage(ballImage, 54 + ballPositions[j][0] - (ballImage.getWidth() >> 1), 1 + ballPositions[j][1] - (ballImage.getHeight() >> 1), 20);
                }
            }

            graphics.setFont(scoreFont);
            graphics.setColor(0xffffff);
            // Right after a drop, nextTile is already the following tile, so it is shown. Once the
            // cursor moves, nextTile appears under the cursor and the preview shows pendingTile.
            if(tilePlaced == 0)
            {
                if(pendingTile != 0)
                {
                    graphics.drawImage(tileImages[pendingTile], 99, 28, 20);
                    graphics.drawString("" + tileScores[pendingTile], 98, 48, 20);
                }
            } else
            if(nextTile != 0)
            {
                graphics.drawImage(tileImages[nextTile], 99, 28, 20);
                graphics.drawString("" + tileScores[nextTile], 98, 48, 20);
            }
            if((nextTile != 0) & (tilePlaced == 0))
            {
                graphics.drawImage(tileHighlightImages[nextTile], 1 + cursorCol * 17, 9 + (cursorRow + 1) * 17, 20);
            }
            // During the visible phase the cursor frame is green on an empty cell. On an occupied
            // cell it is red with a cross, meaning the fire key will do nothing there.
            if(blinkPhase == 1)
            {
                if(board[cursorCol][cursorRow + 1] == 0)
                {
                    graphics.setColor(0, 255, 0);
                } else
                {
                    graphics.setColor(0xff0000);
                    int j1 = 0 + cursorCol * 17;
                    int k1 = 8 + (cursorRow + 1) * 17;
                    graphics.drawLine(j1, k1, j1 + 17 - 1, k1 + 17 - 1);
                    graphics.drawLine(j1 + 17 - 1, k1, j1, k1 + 17 - 1);
                }
                graphics.drawRect(0 + cursorCol * 17, 8 + (cursorRow + 1) * 17, 17, 17);
                graphics.setColor(0xffffff);
            }
            // Level is shown 1-based, followed by the score and the number of balls still
            // required.
            graphics.drawString("" + (level + 1), 110, 70, 20);
            graphics.drawString("" + score, 110, 84, 20);
            graphics.drawString("" + requiredBalls, 110, 98, 20);
        }
        if(state == 2)
        {
            graphics.drawImage(dialogImage, 0, centerY - 23, 0);
            drawButton(0, 1, graphics);
            graphics.setFont(boardFont);
            graphics.setColor(0xffffff);
            switch(resultKind)
            {
            // Game completed: a new record shows entry 17 with the score, otherwise entry 14.
            case 3:
                if(newRecord)
                {
                    drawShadowedText(menuStrings[15], centerX, centerY - 20, 17);
                    drawShadowedText(menuStrings[16], centerX, centerY - 10, 17);
                    drawShadowedText(menuStrings[17] + score, centerX, centerY, 17);
                    drawShadowedText(menuStrings[18], centerX, centerY + 10, 17);
                } else
                {
                    drawShadowedText(menuStrings[15], centerX, centerY - 20, 17);
                    drawShadowedText(menuStrings[16], centerX, centerY - 10, 17);
                    drawShadowedText(menuStrings[14] + score, centerX, centerY, 17);
                    drawShadowedText(menuStrings[18], centerX, centerY + 10, 17);
                }
                break;

            case RESULT_LOSE:
                // With all 5 balls required, a fixed message is shown. Otherwise the count is
                // spliced in, e.g. "Atleast 3 balls should".
                if(requiredBalls == 5)
                {
                    drawShadowedText(menuStrings[7], centerX, centerY - 20, 17);
                    drawShadowedText(menuStrings[8], centerX, centerY - 10, 17);
                } else
                {
                    drawShadowedText(menuStrings[9] + requiredBalls + menuStrings[10], centerX, centerY - 20, 17);
                    drawShadowedText(menuStrings[11], centerX, centerY - 10, 17);
                }
                if(newRecord)
                {
                    drawShadowedText(menuStrings[12], centerX, centerY, 17);
                    drawShadowedText(menuStrings[13] + score, centerX, centerY + 10, 17);
                } else
                {
                    drawShadowedText(menuStrings[12], centerX, centerY, 17);
                    drawShadowedText(menuStrings[14] + score, centerX, centerY + 10, 17);
                }
                break;

            case RESULT_WIN:
                drawShadowedText(menuStrings[5], centerX, centerY - 10, 17);
                drawShadowedText(menuStrings[6] + score, centerX, centerY + 2, 17);
                break;
            }
        }
    }

    /**
     * A black copy one pixel down and right, then white text on top, keeps the text readable over
     * the dialog image.
     */
    void drawShadowedText(String s, int i, int j, int k)
    {
        graphics.setColor(0);
        graphics.drawString(s, i + 1, j + 1, k);
        graphics.setColor(0xffffff);
        graphics.drawString(s, i, j, k);
    }

    /**
     * serviceRepaints waits until paint has run, so runBalls and animateBall show each frame even
     * while running inside a key handler.
     */
    public void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Keeps the first Graphics it receives; drawRules, drawHighScore and the dialog code draw into
     * it outside paint. Screens 3 and 4 have no case here and rely on those direct draws.
     */
    public void paint(Graphics graphics1)
    {
        if(graphics == null)
        {
            graphics = graphics1;
        }
        switch(screen)
        {
        case 0:
        case 1:
            drawGame(false);
            break;

        case 100:
            graphics1.drawImage(logoImage, 0, 0, 0);
            break;

        case 2:
            drawMenu();
            break;
        }
    }

    /**
     * Maps digit characters to small numbers, e.g. '5' to 8. Any other key returns j unchanged.
     */
    public int mapKeyCode(int i, int j)
    {
        switch(i)
        {
        case '6':
            j = 5;
            break;

        case '4':
            j = 2;
            break;

        case '5':
            j = 8;
            break;

        case '2':
            j = 6;
            break;

        case '8':
            j = 1;
            break;
        }
        return j;
    }

    /**
     * Code -5 is treated as the right soft key, so on the game screen it opens the menu and on the
     * result screen it confirms. Screen 100 ignores all keys.
     */
    public void keyPressed(int i)
    {
        if(i == -5)
        {
            i = KEY_SOFT_RIGHT;
        }
        switch(screen)
        {
        case 0:
            handleGameKey(i);
            return;

        case 1:
            handleResultKey(i);
            return;

        case 2:
            handleMenuKey(i);
            return;

        case 3:
            handleRulesKey(i);
            return;

        case 4:
            handleHighScoreKey(i);
            return;

        case 100:
            break;
        }
    }

    public void handleHighScoreKey(int i)
    {
        switch(i)
        {
        case KEY_SOFT_RIGHT:
            // 2 + continueFlag is the index of the "High score" item, so the menu reopens with it
            // selected; the rules screen uses 1 + continueFlag for "Help".
            showMenu(2 + continueFlag);
            break;
        }
    }

    public void handleRulesKey(int i)
    {
        switch(i)
        {
        case KEY_UP:
            if(scrollLine > 0)
            {
                scrollLine--;
            }
            break;

        case KEY_DOWN:
            if(scrollLine < maxScrollLine)
            {
                scrollLine++;
            }
            break;

        case KEY_SOFT_RIGHT:
            showMenu(1 + continueFlag);
            // Returns so drawRules does not paint over the menu that just opened.
            return;
        }
        drawRules();
    }

    public void handleMenuKey(int i)
    {
        // The selection moves before the switch, so arrow and '2'/'8' keys fall through to
        // default, which redraws only the changed rows. Example: with continueFlag 1 and selected
        // 2, the index after the shift is 1, which opens the rules.
        menu.moveSelection(i);
        switch(i)
        {
        case KEY_SOFT_LEFT:
        case '4':
            switch(menu.selected - continueFlag)
            {
            // Reachable only with continueFlag 1 and "Continue" selected; play resumes with the
            // board unchanged.
            case -1:
                screen = 0;
                state = 1;
                break;

            case 0:
                startGame(true);
                break;

            case 1:
                showRules();
                break;

            case 2:
                showHighScore();
                break;

            default:
                refreshMenu();
                break;
            }
            break;

        case '5':
        case '6':
            switch(menu.selected - continueFlag)
            {
            case -1:
                screen = 0;
                state = 1;
                break;

            case 0:
                startGame(true);
                break;

            case 1:
                showRules();
                break;

            case 2:
                showHighScore();
                break;

            default:
                refreshMenu();
                break;
            }
            break;

        case KEY_SOFT_RIGHT:
            // The right soft key on the menu ends the application.
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
            break;

        default:
            refreshMenu();
            break;
        }
    }

    /**
     * Only the right soft key acts. A loss returns to the menu keeping the score until a new game
     * resets it, completion clears level and score, and a win builds the next level at once.
     */
    public void handleResultKey(int i)
    {
        if(i == KEY_SOFT_RIGHT)
            if(resultKind == 2)
            {
                showMenu(0);
            } else
            if(resultKind == 3)
            {
                score = 0;
                level = 0;
                showMenu(0);
            } else
            {
                level++;
                setupLevel(level);
                rollNextTile(true);
                state = 1;
                screen = 0;
            }
    }

    /**
     * Cursor moves are clamped to 0..4, and any move clears tilePlaced.
     */
    public void handleGameKey(int i)
    {
        switch(i)
        {
        default:
            break;

        case '2':
        case KEY_UP:
            if(cursorRow > 0)
            {
                cursorRow--;
            }
            tilePlaced = 0;
            break;

        case '8':
        case KEY_DOWN:
            if(cursorRow < 4)
            {
                cursorRow++;
            }
            tilePlaced = 0;
            break;

        case '4':
        case KEY_LEFT:
            if(cursorCol > 0)
            {
                cursorCol--;
            }
            tilePlaced = 0;
            break;

        case '6':
        case KEY_RIGHT:
            if(cursorCol < 4)
            {
                cursorCol++;
            }
            tilePlaced = 0;
            break;

        case '5':
        case KEY_FIRE:
            // Drops only on an empty cell. With j cells still empty, rollNextTile(j > 1) stops
            // drawing previews for the last tile. When j reaches 0 the balls run and their count
            // decides the outcome.
            if(board[cursorCol][cursorRow + 1] == 0)
            {
                board[cursorCol][cursorRow + 1] = nextTile;
                tilePlaced = 1;
                int j = countEmptyCells();
                rollNextTile(j > 1);
                if(j == 0)
                {
                    paused = true;
                    blinkPhase = 0;
                    int k = runBalls();
                    paused = false;
                    // Completion requires the last level (9) with enough balls. Any level with too
                    // few balls is a loss, and anything else is a level win.
                    if((level == 9) & (k >= requiredBalls))
                    {
                        state = 2;
                        resultKind = 3;
                        continueFlag = 0;
                        if(score > highScore)
                        {
                            highScore = score;
                            newRecord = true;
                        } else
                        {
                            newRecord = false;
                        }
                        // Only the completion and loss paths update the high score and save, and
                        // both clear continueFlag first.
                        saveGame();
                    } else
                    if(k < requiredBalls)
                    {
                        state = 2;
                        resultKind = 2;
                        continueFlag = 0;
                        if(score > highScore)
                        {
                            highScore = score;
                            newRecord = true;
                        } else
                        {
                            newRecord = false;
                        }
                        saveGame();
                    } else
                    {
                        // A level win keeps continueFlag and does not save; the player continues
                        // from the result dialog.
                        state = 2;
                        resultKind = 1;
                    }
                    screen = 1;
                }
            }
            break;

        case KEY_SOFT_RIGHT:
            showMenu(0);
            break;
        }
    }

    /**
     * Reads record 1 in the exact order saveGame writes it. visited is not stored. A missing store
     * leaves the defaults. An IOException partway through leaves the fields read so far changed
     * and the rest as they were.
     */
    private void loadGame()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Pathfinder", false);
            byte abyte0[] = recordstore.getRecord(1);
            try
            {
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                highScore = datainputstream.readInt();
                score = datainputstream.readInt();
                continueFlag = datainputstream.readInt();
                for(int i = 0; i < 5; i++)
                {
                    for(int i1 = 0; i1 < 7; i1++)
                    {
                        board[i][i1] = datainputstream.readInt();
                    }

                }

                for(int j = 0; j < 5; j++)
                {
                    for(int j1 = 0; j1 < 2; j1++)
                    {
                        ballCells[j][j1] = datainputstream.readInt();
                    }

                }

                for(int k = 0; k < 5; k++)
                {
                    for(int k1 = 0; k1 < 2; k1++)
                    {
                        ballPositions[k][k1] = datainputstream.readInt();
                    }

                }

                cursorCol = datainputstream.readInt();
                cursorRow = datainputstream.readInt();
                nextTile = datainputstream.readInt();
                pendingTile = datainputstream.readInt();
                level = datainputstream.readInt();
                requiredBalls = datainputstream.readInt();
                tilePlaced = datainputstream.readInt();
            }
            catch(IOException ioexception)
            {
                System.out.println(ioexception);
            }
            recordstore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException _ex) { }
        catch(RecordStoreException _ex) { }
    }

    /**
     * Writes 65 ints (3 header values, 35 board cells, 10 ball cells, 10 ball positions and 7
     * cursor and tile fields), 260 bytes in all, as one record. Any change here must be matched in
     * loadGame.
     */
    public void saveGame()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Pathfinder", true);
            try
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(highScore);
                dataoutputstream.writeInt(score);
                dataoutputstream.writeInt(continueFlag);
                for(int i = 0; i < 5; i++)
                {
                    for(int i1 = 0; i1 < 7; i1++)
                    {
                        dataoutputstream.writeInt(board[i][i1]);
                    }

                }

                for(int j = 0; j < 5; j++)
                {
                    for(int j1 = 0; j1 < 2; j1++)
                    {
                        dataoutputstream.writeInt(ballCells[j][j1]);
                    }

                }

                for(int k = 0; k < 5; k++)
                {
                    for(int k1 = 0; k1 < 2; k1++)
                    {
                        dataoutputstream.writeInt(ballPositions[k][k1]);
                    }

                }

                dataoutputstream.writeInt(cursorCol);
                dataoutputstream.writeInt(cursorRow);
                dataoutputstream.writeInt(nextTile);
                dataoutputstream.writeInt(pendingTile);
                dataoutputstream.writeInt(level);
                dataoutputstream.writeInt(requiredBalls);
                dataoutputstream.writeInt(tilePlaced);
                byte abyte0[] = bytearrayoutputstream.toByteArray();
                // RMS numbers the first record added to a store 1, so later saves overwrite that
                // same record with setRecord(1).
                if(recordstore.getNumRecords() == 0)
                {
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                } else
                {
                    recordstore.setRecord(1, abyte0, 0, abyte0.length);
                }
            }
            catch(IOException _ex) { }
            recordstore.closeRecordStore();
        }
        catch(RecordStoreFullException _ex) { }
        catch(RecordStoreException _ex) { }
    }

    /**
     * Loads the button image on every call. i picks the image and j the corner: 0 is bottom-left
     * at x 2, and 1 is bottom-right ending 2 pixels from the edge. Both sit 2 pixels above the
     * bottom.
     */
    void drawButton(int i, int j, Graphics graphics1)
    {
        Image image = null;
        String s = "/res/";
        switch(i)
        {
        default:
            break;

        case 0:
            s += "ok.png";
            break;

        case 1:
            s += "kilep.png";
            break;

        case 2:
            s += "valaszt.png";
            break;
        }
        try
        {
            image = Image.createImage(s);
        }
        catch(Exception _ex) { }
        int k = 0;
        int l = 128 - image.getHeight() - 2;
        switch(j)
        {
        default:
            break;

        case 0:
            k = 2;
            break;

        case 1:
            k = 126 - image.getWidth();
            break;
        }
        graphics1.drawImage(image, k, l, 0);
    }

    /**
     * Fixed-size list of strings with a selection, drawn centred on the menu background.
     */
    class Menu
    {

        String items[];
        int itemCount;
        int selected;
        int previousSelected;
        String title;
        Font itemFont;
        Font selectedItemFont;
        Font smallItemFont;

        Menu(String s, int i)
        {
            itemFont = Font.getFont(64, 1, 8);
            selectedItemFont = Font.getFont(64, 1, 8);
            smallItemFont = Font.getFont(64, 1, 0);
            title = s;
            itemCount = i;
            items = new String[itemCount];
            selected = 0;
            previousSelected = 0;
        }

        /**
         * Indexes outside 0..itemCount-1 are ignored.
         */
        void setItem(int i, String s)
        {
            if(i < 0 || i >= itemCount)
            {
                return;
            } else
            {
                items[i] = s;
                return;
            }
        }

        /**
         * With flag true it draws the background and every row. Otherwise it redraws only the rows
         * between the old and new selection, plus one neighbour on the side the selection came
         * from. The j parameter is not read.
         */
        void drawItems(Graphics graphics1, int i, int j, boolean flag)
        {
            int k = 0;
            int j1 = itemCount;
            Font font;
            int i2;
            // extra vertical gap between items
            int l;
            // More than 3 items use tighter spacing: 1 pixel less per row and a top pad of 2
            // instead of 4.
            if(itemCount > 3)
            {
                font = itemFont;
                i2 = 2;
                l = -1;
            } else
            {
                font = selectedItemFont;
                i2 = 4;
                l = 0;
            }
            // Row r is drawn at y = 35 + (k1 + l)·(r + 1) + i2. With a font height of 12 and four
            // items, row 0 is at 35 + 13 + 2 = 50.
            int i1 = 35;
            int k1 = font.getHeight() + 2;
            graphics1.setColor(0xffffff);
            if(flag)
            {
                GameCanvas.this.graphics.drawImage(menuImage, 0, 0, 0);
            } else
            {
                // redraw only the rows between the old and the new selection
                k = Math.min(previousSelected, selected);
                j1 = Math.max(previousSelected, selected) + 1;
                if(previousSelected < selected && k > 0)
                {
                    k--;
                }
                if(previousSelected > selected && j1 < itemCount)
                {
                    j1++;
                }
                // Fills a band starting at row k with the current white colour, sized to the rows
                // between the old and new selection, before those rows are redrawn.
                graphics1.fillRect(0, i1 + (k1 + l) * (k + 1) + i2, i + 1, (Math.abs(previousSelected - selected) + 1) * k1);
            }
            graphics1.setFont(font);
            for(int k2 = k; k2 < j1; k2++)
            {
                if(k2 == selected)
                {
                    graphics1.setColor(0, 192, 192);
                    graphics1.fillRect(0, i1 + (k1 + l) * (k2 + 1) + i2, i + 1, k1);
                    graphics1.setColor(0xffff00);
                } else
                {
                    graphics1.setColor(0xffffff);
                }
                graphics1.drawString(items[k2], 64, i1 + (k1 + l) * (k2 + 1) + i2 + 1, 17);
            }

        }

        /**
         * Records the old selection for the partial redraw, then moves up on -1 or '2' and down on
         * -2 or '8', never past the first or last item.
         */
        void moveSelection(int i)
        {
            previousSelected = selected;
            if(((i == -1) | (i == 50)) && selected > 0)
            {
                selected--;
            } else
            if((((i == -2) | (i == 56)) && selected < itemCount - 1))
            {
                selected++;
            }
        }
    }

}
