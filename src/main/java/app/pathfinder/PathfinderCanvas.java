/*
 * Runs a tile-laying puzzle on a 5-by-7 grid. The player drops randomly dealt track pieces into
 * the empty middle cells. Once none are left, five balls roll down from the top row, score each
 * distinct piece they cross, and count toward the level's quota if they reach the bottom row.
 * keyPressed routes keys by the screen field to handlers that change the board, menu and score;
 * run repaints in a loop, and paint picks its drawing by the same field. Ball motion pairs
 * advanceBall, which steps cells and headings, with getBallPath, whose pixel points animateBall
 * plays back; high score and game fields are saved to a record store when a game ends.
 */
package app.pathfinder;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas and Runnable in one: run is the repaint loop, and the fields below are the game state
 * shared by the key handlers, the drawing methods and the save/load pair.
 */
class PathfinderCanvas extends FullCanvas implements Runnable
{
  MainMidlet midlet;
  Display display;
  DirectGraphics directGraphics = null; // DirectGraphicsAPI
  
  /**
   * Loop condition for run.
   */
  boolean running = true;
  Random random = new Random();

  /**
   * Negative values are device key codes compared directly with keyPressed's argument; digit keys
   * are compared as their character codes.
   */
  static final int KEY_UP = -1;
  static final int KEY_DOWN = -2;
  static final int KEY_RIGHT = -4;
  static final int KEY_LEFT = -3;
  static final int KEY_ZERO = '0';
  static final int KEY_FIRE = -10;
  static final int KEY_SOFT_LEFT = -6;
  static final int KEY_SOFT_RIGHT = -7;
  
  static final int KEY_ZERO_ALT = '0';
  
  /**
   * Selectors for drawButton: kind picks the image file, side picks the corner.
   */
  static final int BUTTON_OK = 0;
  static final int BUTTON_EXIT = 1;
  static final int BUTTON_CHOOSE = 2;

  static final int SIDE_LEFT = 0;
  static final int SIDE_RIGHT = 1;
  
  static final int MODE_MIN = 0;
  static final int MODE_MAX = 1;
  
  /**
   * Marker in ballPositions[ball][0] that makes drawGame skip the ball; runBalls sets it when a
   * ball reaches the bottom row.
   */
  static final int BALL_GONE = -100;
  
  static final int CENTER_X = 128;
  static final int CENTER_Y = 128;
  
  static final int PANEL_HEIGHT = 25;

  /**
   * Pixel pitch of the grid: tiles are drawn at x = 17 * column and y = 8 + 17 * row, so column 2,
   * row 3 starts at (34, 59).
   */
  static final int CELL_SIZE = 17;
  
  /**
   * state holds this while play goes on; the result dialog uses the literal 2.
   */
  static final int STATE_PLAYING = 1;
  /**
   * Origin of ball path x values: drawGame adds 54 back, so a path x of BOARD_X + 17 * column + 8
   * lands on the column's centre pixel 17 * column + 8.
   */
  static final int BOARD_X = -54;
  /**
   * Origin of path y values: drawGame adds 1, so BALL_BASE_Y + 17 * row maps to the tile top 8 +
   * 17 * row.
   */
  static final int BALL_BASE_Y = 7;
  /**
   * Gap that drawButton leaves between a button image and the bottom edge, and the left edge for
   * left buttons.
   */
  static final int BOARD_MARGIN = 2;

  /**
   * Tile kinds are stored in board and used as indexes into the image and score arrays. Kinds 1 to
   * 9 are the pieces chooseNextPiece deals; blocks, exits and starts are set by resetBoard.
   */
  static final int TILE_EMPTY = 0;
  static final int TILE_VERT = 1;
  static final int TILE_HORI = 2;
  static final int TILE_CROSS = 3; // +
  static final int TILE_CURVE_NW = 4;
  static final int TILE_CURVE_NE = 5;
  static final int TILE_CURVE_SW = 6;
  static final int TILE_CURVE_SE = 7;
  static final int TILE_T_LEFT = 8;
  static final int TILE_T_RIGHT = 9;
  static final int TILE_BLOCK = 10;
  static final int TILE_END = 11;
  static final int TILE_BEGIN = 12;
  static final int TILE_COUNT = 13;
  
  /**
   * Path shapes chosen by getBallPath from the tile kind and the ball's heading.
   */
  static final int PATH_DOWN = 0;
  static final int PATH_LEFT = 1;
  static final int PATH_RIGHT = 2;
  static final int PATH_LEFT_DOWN = 3;
  static final int PATH_RIGHT_DOWN = 4;
  static final int PATH_ARC_1 = 5;
  static final int PATH_ARC_2 = 6;
  static final int PATH_ARC_3 = 7;
  static final int PATH_ARC_4 = 8;
  static final int PATH_SHORT_DOWN = 9;
  static final int PATH_STUB_DOWN = 10;
  
  static final int OVERLAY_RESULT = 1;
  static final int OVERLAY_RULES = 2;
  
  /**
   * Values of endState; each selects the text drawGame shows in the result dialog.
   */
  static final int RESULT_WIN = 1;
  static final int RESULT_LOSS = 2;
  static final int RESULT_COMPLETE = 3;
  static final int RESULT_OTHER = 5;

  /**
   * Record store shared by loadGame and saveGame.
   */
  static final String RECORD_STORE_NAME = "utkereso";

  Image logoImage;
  Image boardImage;
  /**
   * Image arrays indexed by tile kind: pieceImages for tiles no ball has crossed,
   * lockedPieceImages for crossed tiles, cursorImages for the held piece under the cursor. Entries
   * left null have no image loaded.
   */
  Image[] pieceImages = new Image[TILE_COUNT];
  Image[] lockedPieceImages = new Image[TILE_COUNT];
  Image ballImage;
  Image[] cursorImages = new Image[TILE_COUNT];
  Image dialogImage;
  Image menuImage;
  /**
   * First Graphics handed to paint. drawRules, drawHighScore, drawMenu and the menu's partial
   * redraw draw through it, so paint must have run once before they are called.
   */
  Graphics graphics;

  /**
   * Points per tile kind, filled in loadImages.
   */
  int[] pieceScores = new int[TILE_COUNT];
  /**
   * Indexed [column][row], with columns 0 to 4 across and rows 0 to 6 down. resetBoard puts
   * TILE_BEGIN in row 0 and TILE_END in row 6, and the player fills rows 1 to 5.
   */
  int[][] board = new int[5][7];
  /**
   * Set to 1 once a ball crosses the cell. The cell then scores no more and is drawn with its
   * locked image.
   */
  int[][] visited = new int[5][7];
  /**
   * Per ball, the last [column, row] cell runBalls moved it into.
   */
  int[][] ballCells = new int[5][2];
  /**
   * Per ball, the current pixel point in path coordinates (see BOARD_X and BALL_BASE_Y), or
   * BALL_GONE in the x slot after the ball leaves through an exit.
   */
  int[][] ballPositions = new int[5][2];

  int highScore = 0;

  /**
   * STATE_PLAYING, or 2 while the result dialog is up. drawGame draws the board only in the first
   * case and the dialog only in the second.
   */
  int state;
  int endState;

  /**
   * Piece the player is placing now, and the piece dealt after it; TILE_EMPTY when there is none.
   */
  int heldPiece;
  int nextPiece;
  /**
   * Stage 0 to 9 as passed to resetBoard; level 9 is the one whose win ends the game.
   */
  int level;
  /**
   * Balls that must reach an exit for the level to count as won.
   */
  int requiredBalls;
  int score;
  /**
   * Centre for the result dialog text, set to 64 in loadImages.
   */
  int centerX;
  int centerY;
  /**
   * cursorCol runs 0 to 4; cursorRow runs 0 to 4 and targets board row cursorRow + 1, so the start
   * and exit rows can't be reached.
   */
  int cursorCol;
  int cursorRow;
  /**
   * Which view paint and keyPressed handle: 0 play, 1 result dialog, 2 menu, 3 rules, 4 high
   * score, 100 logo.
   */
  int screen;
  int frame;
  int blinkPhase;
  /**
   * 1 while a game can be resumed: it adds Continue at the top of the menu and shifts the other
   * item indexes by one. It becomes 0 after a loss or a finished game.
   */
  int continueOffset = 0;
  
  
  // FONTS
  Font gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL);
  Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                                Font.SIZE_SMALL);
  Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL);
  Font headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                  Font.SIZE_SMALL);
  
  /**
   * splitLines splits this on newlines; a line that starts with '>' is a heading, which drawRules
   * shows in bold without the marker.
   */
  String rulesText = ">Rules:\n" +
                     "Get the balls\n" +
                     "into the lower exits\n" +
                     "and collect as many\n" +
                     "points, as you can!\n" +
                     "You have a minimum\n" +
                     "number that you have\n" +
                     "control to the\n" +
                     "exits.\n" +
                     "The balls start,\n" +
                     "when all elements\n" +
                     "are on the table.\n" +
                     ">Scoring:\n" +
                     "If a ball passes\n" +
                     "an element, you\n" +
                     "got score in order to\n" +
                     "that element.\n" +
                     "If more ball pass\n" +
                     "that element, then\n" +
                     "you get score only\n" +
                     "once.\n" +
                     ">Controll:\n" +
                     "Move the elements\n" +
                     "with the arrow buttons,\n" +
                     "and put them down\n" +
                     "in a empty place\n" +
                     "with the 5-button.\n" +
                     ">(c) Copyright:\n" +
                     "2003 Sample Studio";
  
  /**
   * Text looked up by index: 0 to 4 are the menu title and items, 5 to 18 are the result dialog
   * lines drawn by drawGame.
   */
  String[] labels =
  {
      "Pathfinder", "Continue", "New game", "Help", "High score",
      "You win!", "Current score: ",
      "All 5 ball should have", "been passed.",
      "Atleast ", " balls should", "have been passed.", "Game Over",
      "New Record: ", "Total score: ", "Congratulations!",
      "Game Completed!", "New Record: ", "Play for more points!"
  };


  /**
   * 1 just after a piece is placed, until a cursor key is pressed. While 1, the preview shows
   * heldPiece and the cursor ghost is hidden; while 0, the preview shows nextPiece.
   */
  int piecePlaced;
  boolean finished;
  /**
   * True while runBalls animates, so the run loop only sleeps and leaves repainting to
   * animateBall.
   */
  boolean paused;
  /**
   * Set when the score that ended the game beat the stored high score; it picks the record wording
   * in the dialog.
   */
  boolean newRecord;
  
  /**
   * Fifteen points of a quarter turn relative to a tile's top-left, from the top centre (8, 0) to
   * the right edge at mid height (16, 9). getBallPath mirrors and reverses them for the four curve
   * tiles.
   */
  static int[] ballOffsetX = { 8, 8, 8, 8, 8, 8, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
  static int[] ballOffsetY = { 0, 1, 2, 3, 4, 5, 6, 7,  8,  9,  9,  9,  9,  9, 9 };
  
  MenuList menu;
  /**
   * Rules view scrolling: scrollPos is the first line shown and stays between 0 and maxScroll.
   */
  int scrollPos;
  int maxScroll;
  int lineHeight;
  int visibleLines;
  int lineCount;
  /**
   * Indexes of the newline before each rules line, filled by splitLines. Slot 0 is -1, and the
   * slot after the last line holds the text length.
   */
  int[] lineStarts = new int[64];
  Font scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                Font.SIZE_SMALL);

  /**
   * Sets light 0 to level 100 through the device control API, then loads images, scores and any
   * saved state. The menu appears only after run starts.
   */
  public PathfinderCanvas(Display display, MainMidlet midlet)
  {
    this.midlet = midlet;
    this.display = display;

    DeviceControl.setLights(0, 100);
    loadImages();
  }

  /**
   * Reduces a raw random int with its absolute value and the remainder by bound; chooseNextPiece
   * calls it with bound 9 and adds 1.
   */
  public int nextRandom(int bound)
  {
    return Math.abs(random.nextInt()) % bound;
  }

  /**
   * Builds the menu with 3 + continueOffset items. When continueOffset is 1, Continue takes slot 0
   * and New game, Help and High score move to slots 1 to 3; handleMenuKey undoes the shift by
   * subtracting continueOffset.
   */
  private void createMenu()
  {
    int index = 0;
    menu = new MenuList(labels[0], 3 + continueOffset);

    if (continueOffset == 1)
    {
      menu.setItem(index, labels[1]);
      index++;
    }
    menu.setItem(index, labels[2]);
    index++;
    menu.setItem(index, labels[3]);
    index++;
    menu.setItem(index, labels[4]);
  }

  /**
   * Loads every image inside one try, so the first failure leaves that image and all later ones
   * null and only prints a message. It then fills the score table, restores saved state through
   * loadGame, and sets screen 100 so paint shows the logo until run opens the menu.
   */
  public void loadImages()
  {
    System.gc();
    paused = false;

    centerX = 64;
    centerY = 64;
    
    try
    {
      this.logoImage = Image.createImage("/res/logo.png");
      this.boardImage = Image.createImage("/res/tabla.png");
      this.dialogImage = Image.createImage("/res/dialog.png");
      this.menuImage = Image.createImage("/res/menu.png");
      this.pieceImages[TILE_EMPTY] = null;
      this.pieceImages[TILE_VERT] = Image.createImage("/res/vert.png");
      this.pieceImages[TILE_HORI] = Image.createImage("/res/hori.png");
      this.pieceImages[TILE_CROSS] = Image.createImage("/res/cross.png");
      this.pieceImages[TILE_CURVE_NW] = Image.createImage("/res/curvenw.png");
      this.pieceImages[TILE_CURVE_NE] = Image.createImage("/res/curvene.png");
      this.pieceImages[TILE_CURVE_SW] = Image.createImage("/res/curvesw.png");
      this.pieceImages[TILE_CURVE_SE] = Image.createImage("/res/curvese.png");
      this.pieceImages[TILE_T_LEFT] = Image.createImage("/res/tleft.png");
      this.pieceImages[TILE_T_RIGHT] = Image.createImage("/res/tright.png");
      this.pieceImages[TILE_BLOCK] = Image.createImage("/res/block.png");
      this.pieceImages[TILE_END] = Image.createImage("/res/end.png");
      this.pieceImages[TILE_BEGIN] = Image.createImage("/res/begin.png");
      this.cursorImages[TILE_EMPTY] = null;
      this.cursorImages[TILE_VERT] = Image.createImage("/res/i_vert.png");
      this.cursorImages[TILE_HORI] = Image.createImage("/res/i_hori.png");
      this.cursorImages[TILE_CROSS] = Image.createImage("/res/i_cross.png");
      this.cursorImages[TILE_CURVE_NW] = Image.createImage("/res/i_curvenw.png");
      this.cursorImages[TILE_CURVE_NE] = Image.createImage("/res/i_curvene.png");
      this.cursorImages[TILE_CURVE_SW] = Image.createImage("/res/i_curvesw.png");
      this.cursorImages[TILE_CURVE_SE] = Image.createImage("/res/i_curvese.png");
      this.cursorImages[TILE_T_LEFT] = Image.createImage("/res/i_tleft.png");
      this.cursorImages[TILE_T_RIGHT] = Image.createImage("/res/i_tright.png");
      this.cursorImages[TILE_BLOCK] = null;
      this.cursorImages[TILE_END] = null;
      this.cursorImages[TILE_BEGIN] = null;
      this.lockedPieceImages[TILE_EMPTY] = null;
      this.lockedPieceImages[TILE_VERT] = Image.createImage("/res/l_vert.png");
      this.lockedPieceImages[TILE_HORI] = Image.createImage("/res/l_hori.png");
      this.lockedPieceImages[TILE_CROSS] = Image.createImage("/res/l_cross.png");
      this.lockedPieceImages[TILE_CURVE_NW] = Image.createImage("/res/l_curvenw.png");
      this.lockedPieceImages[TILE_CURVE_NE] = Image.createImage("/res/l_curvene.png");
      this.lockedPieceImages[TILE_CURVE_SW] = Image.createImage("/res/l_curvesw.png");
      this.lockedPieceImages[TILE_CURVE_SE] = Image.createImage("/res/l_curvese.png");
      this.lockedPieceImages[TILE_T_LEFT] = Image.createImage("/res/l_tleft.png");
      this.lockedPieceImages[TILE_T_RIGHT] = Image.createImage("/res/l_tright.png");
      this.lockedPieceImages[TILE_BLOCK] = null;
      this.lockedPieceImages[TILE_END] = Image.createImage("/res/l_end.png");
      this.lockedPieceImages[TILE_BEGIN] = Image.createImage("/res/l_begin.png");
      this.ballImage = Image.createImage("/res/ball.png");
    }
    catch (IOException io)
    {
      System.out.println("PNG load IO exc");
    }
    catch (NullPointerException np)
    {
      System.out.println("PNG load NP exc");
    }
    catch (ArrayIndexOutOfBoundsException arr)
    {
      System.out.println("PNG load ARR IDX exc");
    }
    catch (Exception io)
    {
      System.out.println("PNG load UNKNOWN exc");
    }

    // Points a ball earns the first time it crosses each kind. BEGIN scores 0, so a ball's start
    // cell adds nothing.
    this.pieceScores[TILE_EMPTY] = 0;
    this.pieceScores[TILE_VERT] = 3;
    this.pieceScores[TILE_HORI] = 8;
    this.pieceScores[TILE_CROSS] = 1;
    this.pieceScores[TILE_CURVE_NW] = 5;
    this.pieceScores[TILE_CURVE_NE] = 5;
    this.pieceScores[TILE_CURVE_SW] = 7;
    this.pieceScores[TILE_CURVE_SE] = 7;
    this.pieceScores[TILE_T_LEFT] = 2;
    this.pieceScores[TILE_T_RIGHT] = 2;
    this.pieceScores[TILE_BLOCK] = 0;
    this.pieceScores[TILE_END] = 9;
    this.pieceScores[TILE_BEGIN] = 0;
    // Runs after the defaults above so that saved fields overwrite them; if no store exists, the
    // defaults stay.
    loadGame();
    screen = 100;
  }

  /**
   * Rebuilds the menu from continueOffset, puts both selection indexes on the given item, and
   * repaints at once so paint does a full menu draw.
   */
  public void showMenu(int selectedIndex)
  {
    createMenu();
    screen = 2;
    menu.previousSelected = selectedIndex;
    menu.selected = selectedIndex;
    repaintNow();
  }

  /**
   * Draws straight into the stored Graphics, because paint draws nothing for screen 4.
   */
  public void showHighScore()
  {
    screen = 4;
    drawHighScore();
  }

  /**
   * resetScore true starts at level 0 with score 0; false keeps both. resetBoard empties the held
   * and next pieces, so chooseNextPiece takes its first-deal branch, and continueOffset 1 adds
   * Continue to the next menu.
   */
  public void startGame(boolean resetScore)
  {
    newRecord = false;
    
    if (resetScore)
    {
      level = 0;
      score = 0;
    }
    
    resetBoard(level);
    chooseNextPiece(true);
    state = STATE_PLAYING;
    continueOffset = 1;
    screen = 0;
  }

  /**
   * Stores the index of each delimiter in lineStarts from slot 1 on. Slot 0 is -1 and the slot
   * after the last delimiter is the text length, so line i spans lineStarts[i] + 1 up to
   * lineStarts[i + 1]. Returns the delimiter count, one less than the line count: for the text ab,
   * newline, cd the slots are -1, 2, 5 and the result is 1. lineStarts has 64 slots, so the text
   * may hold at most 62 delimiters.
   */
  public int splitLines(String text, char delim)
  {
    int count = 0;
    lineStarts[0] = -1;

    for (int index = 0; index < text.length(); index++)
    {
      if (text.charAt(index) == delim)
      {
        count++;
        lineStarts[count] = index;
      }
    }

    lineStarts[count + 1] = text.length();
    return count;
  }

  /**
   * Line height is the small system font height minus 2. rulesText holds 28 newlines, so lineCount
   * is 29 and maxScroll is 29 - 8 = 21.
   */
  public void showRules()
  {
    screen = 3;
    scrollPos = 0;

    lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                              Font.SIZE_SMALL).getHeight() + 1 - 3;
    visibleLines = 8;
    lineCount = splitLines(rulesText, '\n') + 1;
    maxScroll = lineCount - visibleLines;
    drawRules();
    repaintNow();
  }

  /**
   * Puts every ball back at the centre of its column's start tile and clears the grid to BEGIN,
   * empty cells and END. It then applies the stage layout: the required ball count, blocks in the
   * middle rows, and for stages 4, 5 and 9 exits turned into empty cells, which no ball can enter.
   * A stage outside 0 to 9 keeps the previous requiredBalls. It also resets the cursor and
   * switches to the play screen.
   */
  public void resetBoard(int stage)
  {
    for (int row = 0; row < 5; row++)
    {
      ballCells[row][0] = row;
      ballCells[row][1] = 0;
      // Column 2 gives -54 + 34 + 8 = -12, which drawGame shows at pixel 42; path y 15 shows at
      // pixel 16, the middle of row 0.
      ballPositions[row][0] = BOARD_X + CELL_SIZE * row + 8;
      ballPositions[row][1] = 15;
      for (int col = 0; col < 7; col++)
      {
        board[row][col] = TILE_EMPTY;
        visited[row][col] = 0;
      }

      board[row][0] = TILE_BEGIN;
      board[row][6] = TILE_END;
    }

    heldPiece = TILE_EMPTY;
    nextPiece = TILE_EMPTY;

    switch (stage)
    {
      case 0:
        requiredBalls = 1;
        break;
      case 1:
        requiredBalls = 2;
        board[1][3] = TILE_BLOCK;
        board[3][3] = TILE_BLOCK;
        break;
      case 2:
        requiredBalls = 2;
        board[1][3] = TILE_BLOCK;
        board[2][3] = TILE_BLOCK;
        board[3][3] = TILE_BLOCK;
        break;
      case 3:
        requiredBalls = 3;
        board[2][3] = TILE_BLOCK;
        break;
      case 4:
        requiredBalls = 3;
        board[1][5] = TILE_BLOCK;
        board[2][5] = TILE_BLOCK;
        board[3][5] = TILE_BLOCK;
        // The exits under the blocked cells become empty; runBalls stops any ball whose next cell
        // is empty.
        board[1][6] = TILE_EMPTY;
        board[2][6] = TILE_EMPTY;
        board[3][6] = TILE_EMPTY;
        break;
      case 5:
        requiredBalls = 4;
        board[0][5] = TILE_BLOCK;
        board[2][5] = TILE_BLOCK;
        board[4][5] = TILE_BLOCK;
        board[0][6] = TILE_EMPTY;
        board[2][6] = TILE_EMPTY;
        board[4][6] = TILE_EMPTY;
        break;
      case 6:
        requiredBalls = 4;
        board[0][3] = TILE_BLOCK;
        board[1][3] = TILE_BLOCK;
        board[3][3] = TILE_BLOCK;
        board[4][3] = TILE_BLOCK;
        break;
      case 7:
        requiredBalls = 5;
        break;
      case 8:
        requiredBalls = 5;
        board[0][3] = TILE_BLOCK;
        board[2][3] = TILE_BLOCK;
        board[4][3] = TILE_BLOCK;
        break;
      case 9:
        requiredBalls = 5;
        board[1][5] = TILE_BLOCK;
        board[2][5] = TILE_BLOCK;
        board[3][5] = TILE_BLOCK;
        board[4][5] = TILE_BLOCK;
        board[1][6] = TILE_EMPTY;
        board[2][6] = TILE_EMPTY;
        board[3][6] = TILE_EMPTY;
        board[4][6] = TILE_EMPTY;
        break;
      default:
        break;
    }
    piecePlaced = 0;
    cursorRow = 0;
    cursorCol = 0;
    screen = 0;
  }

  /**
   * On the first deal (heldPiece empty), draws a held piece and a different next piece. Later
   * deals move next into held and draw a new next that differs from both old pieces; with pickNext
   * false the new next is TILE_EMPTY instead. For example, held 3 and next 5 become held 5 and a
   * next other than 3 and 5. handleGameKey passes false when at most one empty cell is left, so
   * the last piece gets no successor.
   */
  public void chooseNextPiece(boolean pickNext)
  {
    int candidate;
    if (heldPiece == TILE_EMPTY)
    {
      heldPiece = 1 + nextRandom(9);
      candidate = heldPiece;
      while (candidate == heldPiece)
      {
        candidate = 1 + nextRandom(9);
      }
      nextPiece = candidate;
    }
    else
    {
      candidate = heldPiece;
      while (candidate == nextPiece || candidate == heldPiece)
      {
        candidate = 1 + nextRandom(9);
      }
      if (!pickNext)
      {
        candidate = TILE_EMPTY;
      }
      heldPiece = nextPiece;
      nextPiece = candidate;
    }
  }

  /**
   * Counts empty cells in rows 0 to 5 of each column. Row 6 is left out because the cursor reaches
   * only rows 1 to 5, so exits emptied by resetBoard don't stop the board from counting as full.
   */
  public int countEmptyCells()
  {
    int count = 0;
    for (int col = 0; col < 5; col++)
    {
      for (int row = 0; row < 6; row++)
      {
        if (board[col][row] == TILE_EMPTY)
        {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Fills a path buffer through getBallPath for the ball's current cell and heading, then moves
   * ballPositions along it one point per step until the Integer.MIN_VALUE end marker. It repaints
   * on every fifth point (0, 5, 10 and 15 for a 17-point path) and sleeps 1 ms per point; the
   * caller blocks for the whole animation.
   */
  public void animateBall(int ballIndex, int ballArray[])
  {
    int path[][] = new int[50 * 2][2];
    int idx = 0;

    getBallPath(ballArray, path);
    while (path[idx][0] != Integer.MIN_VALUE && idx < 50 * 2)
    {
      ballPositions[ballIndex][0] = path[idx][0];
      ballPositions[ballIndex][1] = path[idx][1];

      if (idx % 5 == 0)
      {
        repaintNow();
      }
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException e)
      {
      }
      idx++;
    }
  }

  /**
   * Rolls the five balls one after another, ball i starting in column i, row 0, heading down (dx
   * 0, dy 1), and returns how many reached row 6. Each step moves the ball out of its cell with
   * advanceBall(ball, false), stops if that leaves columns 0 to 4, and records the new cell. It
   * then asks advanceBall(ball, true) whether the new cell takes the ball's heading; a refusal
   * (block, empty exit, wrong side of a piece) leaves the ball where it was last drawn.
   */
  public int runBalls()
  {
    int ball[] = new int[4];
    int passed = 0;
    // Clearing the held piece hides the cursor ghost during the run.
    heldPiece = TILE_EMPTY;
    for (int index = 0; index < 5; index++)
    {
      ball[0] = index;
      ball[1] = 0;
      ball[2] = 0;
      ball[3] = 1;

      animateBall(index, ball);
      // Scores the start cell, which BEGIN makes 0, and marks it visited so it is drawn locked.
      score += pieceScores[board[ball[0]][ball[1]]];
      visited[ball[0]][ball[1]] = 1;
      while (advanceBall(ball, false) && ball[0] >= 0 && ball[0] < 5)
      {
        ballCells[index][0] = ball[0];
        ballCells[index][1] = ball[1];
        if (!advanceBall(ball, true))
        {
          break;
        }
        animateBall(index, ball);
        // Visited cells score once across all balls. If column 0 holds only vertical pieces, its
        // ball earns 5 * 3 + 9 = 24, and a later ball crossing any of those cells earns nothing
        // for them.
        if (visited[ballCells[index][0]][ballCells[index][1]] == 0)
        {
          score += pieceScores[board[ballCells[index][0]][ballCells[index][1]]];
          visited[ballCells[index][0]][ballCells[index][1]] = 1;
        }
        // Row 6 is reached only through an END tile, because an empty exit fails the test above;
        // the ball is hidden and counted.
        if (ball[1] == 6)
        {
          ballPositions[index][0] = BALL_GONE;
          passed++;
          break;
        }
      }
    }
    repaintNow();
    try
    {
      // Keeps the final ball positions on screen for a second before the caller shows the result.
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
    }
    return passed;
  }

  /**
   * Chooses a path shape from the tile under the ball and its heading, writes the pixel points
   * into path from slot 0, and marks the end with Integer.MIN_VALUE in an x slot. It returns false
   * without writing when the tile refuses that heading; for every piece kind, the choice to accept
   * or refuse matches advanceBall. At column 2, row 3, baseX is -54 + 34 = -20 and baseY is 7 + 51
   * = 58, so PATH_DOWN runs at x -12 from y 58 to 74.
   */
  public boolean getBallPath(int[] ball, int path[][])
  {
    int kind = PATH_DOWN;
    int col = ball[0];
    int row = ball[1];
    int dx = ball[2];
    int dy = ball[3];

    switch (board[col][row])
    {
      case TILE_VERT:
        if (dy == 1)
        {// lefele
          kind = PATH_DOWN;
        }
        else
        {
          return false;
        }
        break;
      case TILE_HORI:
        if (dy == 0)
        {
          if (dx == 1)
          {// jobbra
            kind = PATH_RIGHT;
          }
          else
          {// balra
            kind = PATH_LEFT;
          }
        }
        else
        {
          return false;
        }
        break;
      case TILE_CROSS:
        if (dy == 1)
        {// lefele
          kind = PATH_DOWN;
        }
        else if (dx == 1)
        {// jobbra
          kind = PATH_RIGHT_DOWN;
        }
        else
        {// balra
          kind = PATH_LEFT_DOWN;
        }
        break;
      case TILE_CURVE_NW:
        if (dy == 1)
        {
          kind = PATH_ARC_4;
        }
        else
        {
          return false;
        }
        break;
      case TILE_CURVE_NE:
        if (dy == 1)
        {
          kind = PATH_ARC_3;
        }
        else
        {
          return false;
        }
        break;
      case TILE_CURVE_SW:
        if (dx == 1)
        {
          kind = PATH_ARC_2;
        }
        else
        {
          return false;
        }
        break;
      case TILE_CURVE_SE:
        if (dx == -1)
        {

          kind = PATH_ARC_1;
        }
        else
        {
          return false;
        }
        break;
      case TILE_T_LEFT:
        if (dy == 1)
        {// lefele
          kind = PATH_DOWN;
        }
        else if (dx == 1)
        {// jobbra
          kind = PATH_RIGHT_DOWN;
        }
        else
        {// balra
          return false;
        }
        break;
      case TILE_T_RIGHT:
        if (dy == 1)
        {// lefele
          kind = PATH_DOWN;
        }
        else if (dx == -1)
        {// balra
          kind = PATH_LEFT_DOWN;
        }
        else
        {// jobbra
          return false;
        }
        break;
      case TILE_BLOCK:
        // eltunik
        return false;
      case TILE_END:
        kind = PATH_SHORT_DOWN;
        break;
      case TILE_BEGIN:
        kind = PATH_STUB_DOWN;
        break;
    }

    int baseX = BOARD_X + CELL_SIZE * ball[0];
    int baseY = BALL_BASE_Y + CELL_SIZE * ball[1];

    switch (kind)
    {
      // 17 points down the centre line, from the top edge to the bottom edge.
      case PATH_DOWN: // lefele
        for (int idx = 0; idx < 17; idx++)
        {
          path[idx][0] = baseX + 8;
          path[idx][1] = baseY + idx;
        }
        path[17][0] = Integer.MIN_VALUE;
        break;
      // Enters at the right edge (baseX + 17) and moves left at mid height.
      case PATH_LEFT: // balra
        for (int idx = 0; idx < 17; idx++)
        {
          path[idx][0] = baseX + 17 - idx;
          path[idx][1] = baseY + 8;
        }
        path[17][0] = Integer.MIN_VALUE;
        break;
      case PATH_RIGHT: // jobbra
        for (int idx = 0; idx < 17; idx++)
        {
          path[idx][0] = baseX + idx;
          path[idx][1] = baseY + 8;
        }
        path[17][0] = Integer.MIN_VALUE;
        break;
      // Eight points leftward from the right edge, then down the centre from y + 8 to y + 16, so a
      // sideways ball turns down inside a cross or T piece.
      case PATH_LEFT_DOWN: // balra lefele
        for (int idx = 0; idx < 17; idx++)
        {
          if (idx < 8)
          {
            path[idx][0] = baseX + 17 - idx;
            path[idx][1] = baseY + 8;
          }
          else
          {
            path[idx][0] = baseX + 8;
            path[idx][1] = baseY + idx;
          }
        }
        path[17][0] = Integer.MIN_VALUE;
        break;
      case PATH_RIGHT_DOWN: // jobbra lefele
        for (int idx = 0; idx < 17; idx++)
        {
          if (idx < 8)
          {
            path[idx][0] = baseX + idx;
            path[idx][1] = baseY + 8;
          }
          else
          {
            path[idx][0] = baseX + 8;
            path[idx][1] = baseY + idx;
          }
        }
        path[17][0] = Integer.MIN_VALUE;
        break;
      // Walks the quarter-turn table backwards, flipped vertically: from the right edge at mid
      // height (16, 8) to the bottom centre (8, 16), for a ball entering a SE curve from the
      // right.
      case PATH_ARC_1:
        for (int idx = 0; idx < 14; idx++)
        {
          path[idx][0] = baseX + ballOffsetX[14 - idx];
          path[idx][1] = baseY + 17 - ballOffsetY[14 - idx];
        }
        path[14][0] = Integer.MIN_VALUE;
        break;
      // The same reversed walk mirrored sideways: from the left edge (1, 8) to the bottom centre
      // (9, 16), for a ball entering a SW curve from the left.
      case PATH_ARC_2:
        for (int idx = 0; idx < 14; idx++)
        {
          path[idx][0] = baseX + 17 - ballOffsetX[14 - idx];
          path[idx][1] = baseY + 17 - ballOffsetY[14 - idx];
        }
        path[14][0] = Integer.MIN_VALUE;
        break;
      // The table as it stands: from the top centre (8, 0) to the right edge (15, 9), turning a
      // falling ball right in a NE curve.
      case PATH_ARC_3:
        for (int idx = 0; idx < 14; idx++)
        {
          path[idx][0] = baseX + ballOffsetX[idx];
          path[idx][1] = baseY + ballOffsetY[idx];
        }
        path[14][0] = Integer.MIN_VALUE;
        break;
      // The table mirrored sideways: from (9, 0) to the left edge (2, 9), turning a falling ball
      // left in a NW curve.
      case PATH_ARC_4:
        for (int idx = 0; idx < 14; idx++)
        {
          path[idx][0] = baseX + 17 - ballOffsetX[idx];
          path[idx][1] = baseY + ballOffsetY[idx];
        }
        path[14][0] = Integer.MIN_VALUE;
        break;
      // Six points from the top of the exit tile; runBalls hides the ball afterwards.
      case PATH_SHORT_DOWN:
        for (int idx = 0; idx < 6; idx++)
        {
          path[idx][0] = baseX + 8;
          path[idx][1] = baseY + idx;
        }
        path[6][0] = Integer.MIN_VALUE;
        break;
      // Eight points from the centre of the start tile down to its lower edge.
      case PATH_STUB_DOWN:
        for (int idx = 0; idx < 8; idx++)
        {
          path[idx][0] = baseX + 8;
          path[idx][1] = baseY + 8 + idx;
        }
        path[8][0] = Integer.MIN_VALUE;
        break;
    }
    return true;
  }

  /**
   * With onlyTest true, reports whether the tile under the ball lets it pass in its heading. With
   * false, it also moves ball[0] (column) or ball[1] (row) into the next cell and sets the
   * outgoing heading in ball[2] and ball[3]. Straight, cross and T pieces send the ball down;
   * NW/NE curves turn a falling ball left/right; SW/SE curves turn a sideways ball down;
   * horizontal pieces keep it moving by dx. It returns false for block, empty and refused entries.
   * Example: {2, 3, 0, 1} on CURVE_NE becomes {3, 3, 1, 0}.
   */
  public boolean advanceBall(int[] ball, boolean onlyTest)
  {
    int col = ball[0];
    int row = ball[1];
    int dx = ball[2];
    int dy = ball[3];

    switch (board[col][row])
    {
      case TILE_BEGIN:
        if (!onlyTest)
        {
          ball[1]++;
        }
        return true;
      case TILE_VERT:
        if (dy == 1)
        {// lefele
          if (!onlyTest)
          {
            ball[1]++;
          }
          return true;
        }
        break;
      case TILE_HORI:
        if (dy == 0)
        {
          if (!onlyTest)
          {
            // The column may leave 0 to 4 here; runBalls checks the bounds after the move.
            ball[0] += ball[2];
          }
          return true;
        }
        break;
      case TILE_CROSS:
        if (!onlyTest)
        {
          ball[1]++;
          ball[2] = 0;
          ball[3] = 1;
        }
        return true;
      case TILE_CURVE_NW:
        if (dy == 1)
        {
          if (!onlyTest)
          {
            ball[0]--;
            ball[2] = -1;
            ball[3] = 0;
          }
          return true;
        }
        break;
      case TILE_CURVE_NE:
        if (dy == 1)
        {
          if (!onlyTest)
          {
            ball[0]++;
            ball[2] = 1;
            ball[3] = 0;
          }
          return true;
        }
        break;
      case TILE_CURVE_SW:
        if (dx == 1)
        {
          if (!onlyTest)
          {
            ball[1]++;
            ball[2] = 0;
            ball[3] = 1;
          }
          return true;
        }
        break;
      case TILE_CURVE_SE:
        if (dx == -1)
        {
          if (!onlyTest)
          {
            ball[1]++;
            ball[2] = 0;
            ball[3] = 1;
          }
          return true;
        }
        break;
      // Refuses a ball moving left (dx -1), the same side getBallPath refuses; any other arrival
      // turns down.
      case TILE_T_LEFT:
        // lefele
        if (dx == -1)
        {
          break;
        }
        else
        {
          if (!onlyTest)
          {
            ball[1]++;
            ball[2] = 0;
            ball[3] = 1;
          }
          return true;
        }
      // The mirror case: refuses a ball moving right and sends any other arrival down.
      case TILE_T_RIGHT:
        if (dx == 1)
        {
          break;
        }
        else
        {
          if (!onlyTest)
          {
            ball[1]++;
            ball[2] = 0;
            ball[3] = 1;
          }
          return true;
        }
      case TILE_BLOCK:
        return false;
      // Accepts without moving; runBalls stops at row 6 before it would call the moving form on an
      // exit.
      case TILE_END:
        return true;
    }
    return false;
  }

  /**
   * Inclusive bounds test: a point on any edge counts as inside.
   */
  public boolean inRect(int x, int y, int left, int right, int top, int bottom)
  {
    if (x < left)
      return false;
    if (x > right)
      return false;
    if (y < top)
      return false;
    if (y > bottom)
      return false;
    return true;
  }

  /**
   * Shows the logo for 1.5 s and opens the menu, then loops. Each pass counts a frame, derives
   * blinkPhase, and either repaints after a 1 ms sleep and a yield, or just sleeps 100 ms while
   * paused.
   */
  public void run()
  {
    try
    {
      Thread.sleep(1500);
    }
    catch (InterruptedException e)
    {
    }
    showMenu(0);
    while (running)
    {
      frame++;
      // (frame & 3) >> 1 gives 0, 1, 1, 0 for frames 1 to 4, so the cursor outline shows for two
      // frames and hides for two.
      blinkPhase = (frame & 3) >> 1;
      try
      {
        if (paused)
        {
          Thread.sleep(100);
        }
        else
        {
          Thread.sleep(1);
          repaintNow();
          Thread.yield();
        }
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Pads the text with a space on each side and measures it in small bold font. The box's left
   * edge follows the anchor (centred, right-aligned or at x) and the box spans from y - height to
   * y; it is filled with RGB 0, 152, 164 and given a black border before the text goes at y - 1.
   * The default font is restored afterwards.
   */
  public void drawBanner(int x, int y, int anchor, String banner, Graphics graphics)
  {
    String label = " " + banner + " ";
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                             Font.SIZE_SMALL);

    graphics.setFont(font);
    int width = font.stringWidth(label) - 1;
    int height = font.getHeight() + 2;
    int left = x;

    if ((anchor & Graphics.HCENTER) != 0)
    {
      left = x - width / 2;
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      left = x - width;
    }

    graphics.setColor(0, 152, 164);
    graphics.fillRect(left, y - height, width + 1, height + 1);
    graphics.setColor(0);
    graphics.drawRect(left, y - height, width, height);
    graphics.setColor(0, 0, 0);
    graphics.drawString(label, x, y - 1, anchor);
    graphics.setFont(Font.getDefaultFont());
  }

  /**
   * Draws a five-line triangle centred at x 64. Direction -1 puts a 9-pixel base at y 6 and
   * narrows to a point at y 2, an up arrow at the top; 1 puts the base at y 121 and narrows to y
   * 125, a down arrow at the bottom.
   */
  public void drawArrow(int direction, Graphics graphics)
  {
    int spineY;
    int centerXPos = 64;

    if (direction == -1)
    {
      spineY = 6;
    }
    else
    {
      spineY = 121;
    }

    graphics.setColor(0, 192, 192);

    for (int i = 0; i < 5; i++)
    {
      graphics.drawLine(centerXPos - 4 + i, spineY + direction * i,
                        centerXPos + 4 - i, spineY + direction * i);
    }
  }

  /**
   * Draws the menu background, the High score label and the value in large bold, both centred at x
   * 64, plus the OK button on the right. paint leaves screen 4 alone, so this is the only drawing
   * for that view.
   */
  public void drawHighScore()
  {
    int baseY = 44;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    graphics.setFont(font);
    graphics.drawImage(menuImage, 0, 0, 0);
    graphics.setColor(255, 255, 255);
    graphics.drawString(labels[4], 64, baseY + 5, Graphics.HCENTER | Graphics.TOP);
    Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    graphics.setFont(font1);
    graphics.drawString("" + highScore, 64, baseY + 30, Graphics.HCENTER | Graphics.TOP);
    drawButton(BUTTON_OK, SIDE_RIGHT, graphics);
  }

  /**
   * Redraws the whole rules view: background, an up arrow when scrolled down, a down arrow when
   * more lines follow, then up to visibleLines lines from scrollPos. A line starting with '>' is
   * drawn bold with the marker skipped. For the first line, lineStarts gives -1 and 7, so the
   * heading substring starts at 1 with length 7 + 1 - 2 = 6, which is Rules:.
   */
  public void drawRules()
  {
    int top = 26;
    graphics.setFont(textFont);
    graphics.drawImage(menuImage, 0, 0, 0);
    
    if (scrollPos > 0)
    {
      drawArrow(-1, graphics);
    }

    if (scrollPos < maxScroll)
    {
      drawArrow(1, graphics);
    }

    graphics.setColor(255, 255, 255);
    for (int line = 0; line < visibleLines && (scrollPos + line) < lineCount; line++)
    {
      if (rulesText.charAt(lineStarts[scrollPos + line] + 1) == '>')
      {
        graphics.setFont(headingFont);
        graphics.drawSubstring(rulesText, lineStarts[scrollPos + line] + 2,
                               lineStarts[scrollPos + line + 1] - lineStarts[scrollPos + line] - 2,
                               4, top + line * lineHeight + 6,
                               Graphics.TOP | Graphics.LEFT);
        graphics.setFont(textFont);
      }
      else
      {
        graphics.drawSubstring(rulesText, lineStarts[scrollPos + line] + 1,
                               lineStarts[scrollPos + line + 1] - lineStarts[scrollPos + line] - 1,
                               4, top + line * lineHeight + 6,
                               Graphics.TOP | Graphics.LEFT);
      }
    }
    drawButton(BUTTON_OK, SIDE_RIGHT, graphics);
  }

  /**
   * Full menu draw with the Choose soft key on the left and Exit on the right.
   */
  public void drawMenu()
  {
    menu.paintMenu(graphics, 128, 128, true);
    drawButton(BUTTON_CHOOSE, SIDE_LEFT, graphics);
    drawButton(BUTTON_EXIT, SIDE_RIGHT, graphics);
  }

  /**
   * Redraws only the rows touched by the last selection move, leaving the buttons as they are.
   */
  public void refreshMenu()
  {
    menu.paintMenu(graphics, 128, 128, false);
  }

  /**
   * Draws the play view when state is STATE_PLAYING and the result dialog when state is 2.
   */
  public void drawGame(boolean flag)
  {
    graphics.setFont(gameFont);

    if (state == STATE_PLAYING)
    {
      graphics.setColor(0, 0, 0);

      /* draw board */
      graphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      
      for (int col = 0; col < 5; col++)
      {
        for (int row = 0; row < 7; row++)
        {
          // Empty cells show the board image underneath; placed tiles switch to their locked image
          // once visited.
          if (board[col][row] != TILE_EMPTY)
          {
            if (visited[col][row] == 0)
            {
              graphics.drawImage(pieceImages[board[col][row]],
                                 0 + CELL_SIZE * col,
                                 8 + CELL_SIZE * row,
                                 Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              graphics.drawImage(lockedPieceImages[board[col][row]],
                                 0 + CELL_SIZE * col,
                                 8 + CELL_SIZE * row,
                                 Graphics.TOP | Graphics.LEFT);

            }
          }
        }
      }

      /* draw ball */
      for (int ball = 0; ball < 5; ball++)
      {
        // Centres the ball image on its path point after shifting path coordinates by (54, 1) into
        // screen pixels.
        if (ballPositions[ball][0] != BALL_GONE)
        {
          graphics.drawImage(ballImage,
                             54 + ballPositions[ball][0] - (ballImage.getWidth() >> 1),
                             1 + ballPositions[ball][1] - (ballImage.getHeight() >> 1),
                             Graphics.TOP | Graphics.LEFT);
        }
      }

      /* draw piece preview and its score */
      graphics.setFont(scoreFont);
      graphics.setColor(255, 255, 255);
      // Right after a placement, the preview repeats the held piece; once the cursor moves, it
      // shows the piece dealt next.
      if (piecePlaced == 0)
      {
        if (nextPiece != TILE_EMPTY)
        {
          graphics.drawImage(pieceImages[nextPiece], 99, 28, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("" + pieceScores[nextPiece], 98, 48, Graphics.TOP | Graphics.LEFT);
        }
      }
      else
      {
        if (heldPiece != TILE_EMPTY)
        {
          graphics.drawImage(pieceImages[heldPiece], 99, 28, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("" + pieceScores[heldPiece], 98, 48, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      
      /* cursor */
      if ((heldPiece != TILE_EMPTY) && (piecePlaced == 0))
      {
        // The ghost sits one pixel inside the target cell, in board row cursorRow + 1.
        graphics.drawImage(cursorImages[heldPiece],
                           1 + cursorCol * CELL_SIZE,
                           9 + (cursorRow + 1) * CELL_SIZE,
                           Graphics.TOP | Graphics.LEFT);
      }
      
      // On blink frames, outlines the target cell: green if it is empty, red with a cross if it is
      // occupied, matching whether fire can place there.
      if (blinkPhase == 1)
      {
        if (board[cursorCol][cursorRow + 1] == TILE_EMPTY)
        {
          graphics.setColor(0, 255, 0);
        }
        else
        {
          graphics.setColor(255, 0, 0);
          int lineX = 0 + cursorCol * CELL_SIZE;
          int lineY = 8 + (cursorRow + 1) * CELL_SIZE;

          graphics.drawLine(lineX,
                            lineY,
                            lineX + CELL_SIZE - 1,
                            lineY + CELL_SIZE - 1);
          graphics.drawLine(lineX + CELL_SIZE - 1,
                            lineY,
                            lineX,
                            lineY + CELL_SIZE - 1);
        }

        graphics.drawRect(0 + cursorCol * CELL_SIZE,
                          8 + (cursorRow + 1) * CELL_SIZE,
                          CELL_SIZE, CELL_SIZE);
        // Restores white for the numbers drawn below.
        graphics.setColor(255, 255, 255);
      }

      /* draw level and score */
      graphics.drawString("" + (level + 1), 110, 70, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("" + score, 110, 84, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("" + requiredBalls, 110, 98, Graphics.TOP | Graphics.LEFT);
    }

    // Only the dialog image and its text are drawn in this state; the board block above is
    // skipped.
    if (state == 2)
    {
      /* result dialog */
      graphics.drawImage(dialogImage, 0, centerY - 23, 0);
      drawButton(BUTTON_OK, SIDE_RIGHT, graphics);
      graphics.setFont(gameFont);
      graphics.setColor(255, 255, 255);
      
      switch (endState)
      {
        case RESULT_WIN:
          drawShadowText(labels[5], centerX, centerY - 10, Graphics.HCENTER | Graphics.TOP);
          drawShadowText(labels[6] + score, centerX, centerY + 2, Graphics.HCENTER | Graphics.TOP);
          break;
        case RESULT_LOSS:
          // The 5-ball wording has no number in it; lower counts are spliced between labels 9 and
          // 10.
          if (requiredBalls == 5)
          {
            // 5 ball
            drawShadowText(labels[7], centerX, centerY - 20, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[8], centerX, centerY - 10, Graphics.HCENTER | Graphics.TOP);
          }
          else
          {
            // 1-4 ball
            drawShadowText(labels[9] + requiredBalls + labels[10], centerX, centerY - 20, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[11], centerX, centerY - 10, Graphics.HCENTER | Graphics.TOP);
          }
          if (newRecord)
          {
            drawShadowText(labels[12], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[13] + score, centerX, centerY + 10, Graphics.HCENTER | Graphics.TOP);
          }
          else
          {
            drawShadowText(labels[12], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[14] + score, centerX, centerY + 10, Graphics.HCENTER | Graphics.TOP);
            
          }
          break;
        case RESULT_COMPLETE:
          if (newRecord)
          {
            drawShadowText(labels[15], centerX, centerY - 20, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[16], centerX, centerY - 10, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[17] + score, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[18], centerX, centerY + 10, Graphics.HCENTER | Graphics.TOP);
          }
          else
          {
            drawShadowText(labels[15], centerX, centerY - 20, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[16], centerX, centerY - 10, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[14] + score, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
            drawShadowText(labels[18], centerX, centerY + 10, Graphics.HCENTER | Graphics.TOP);
          }
          break;
        case RESULT_OTHER:
          break;
      }
    }
  }
  
  /**
   * Draws a black copy one pixel down and right, then the white text on top, leaving white as the
   * current colour.
   */
  void drawShadowText(String label, int x, int y, int anchor)
  {
    graphics.setColor(0);
    graphics.drawString(label, x + 1, y + 1, anchor);
    graphics.setColor(255, 255, 255);
    graphics.drawString(label, x, y, anchor);
  }

  /**
   * Requests a repaint and waits until it is served, so the screen and the stored graphics are
   * current before the caller continues.
   */
  public void repaintNow()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Keeps the first Graphics it receives for the drawing helpers. Screens 3 and 4 draw nothing
   * here; drawRules and drawHighScore draw their content directly.
   */
  public void paint(Graphics g)
  {
    if (graphics == null)
    {
      graphics = g;
    }
    
    switch (screen)
    {
      // The play screen and the result dialog share drawGame, which decides what to draw from
      // state.
      case 0: // gaming screen
      case 1: // result overlay
        drawGame(false);
        break;
      case 2: // menu screen
        drawMenu();
        break;
      case 3:
        break;
      case 4:
        break;
      case 100:
        g.drawImage(logoImage, 0, 0, 0);
    }
  }

  /**
   * Translates keypad digits to Canvas game actions ('2' down, '8' up, '4' left, '6' right, '5'
   * fire) and returns any other code as defaultMode.
   */
  public int mapKey(int keyCode, int defaultMode)
  {
    switch (keyCode)
    {
      case '2':
        return Canvas.DOWN;
      case '4':
        return Canvas.LEFT;
      case '5':
        return Canvas.FIRE;
      case '6':
        return Canvas.RIGHT;
      case '8':
        return Canvas.UP;
      default:
        return defaultMode;
    }
  }

  /**
   * Treats key code -5 as the right soft key, then sends the key to the handler for the current
   * screen; the logo screen ignores keys.
   */
  public void keyPressed(int keyCode)
  {
    if (keyCode == -5)
    {
      keyCode = KEY_SOFT_RIGHT;
    }
    
    switch (screen)
    {
      case 0:
        handleGameKey(keyCode);
        break;
      case 1://win/lose dialog
        handleResultKey(keyCode);
        break;
      case 2://main menu
        handleMenuKey(keyCode);
        break;
      case 3:// rules
        handleRulesKey(keyCode);
        break;
      case 4:// highscore
        handleHighScoreKey(keyCode);
      case 100:
        break;
    }
  }

  /**
   * Returns to the menu with High score selected; its index is 2 + continueOffset, which is 3 when
   * Continue is listed.
   */
  public void handleHighScoreKey(int keyCode)
  {
    switch (keyCode)
    {
      case KEY_SOFT_RIGHT:
        showMenu(2 + continueOffset);
        break;
    }
  }

  /**
   * Up and down scroll within 0 to maxScroll and redraw the view. The right soft key returns to
   * the menu on the Help item, index 1 + continueOffset.
   */
  public void handleRulesKey(int keyCode)
  {
    switch (keyCode)
    {
      case KEY_UP:
        if (scrollPos > 0)
        {
          scrollPos--;
        }
        break;
      case KEY_DOWN:
        if (scrollPos < maxScroll)
        {
          scrollPos++;
        }
        break;
      case KEY_SOFT_RIGHT:
        showMenu(1 + continueOffset);
        return;
      default:
        break;
    }
    drawRules();
  }

  /**
   * Moves the selection first so refreshMenu can redraw the rows between the old and new items.
   * Choosing an item subtracts continueOffset, so each item maps to the same case whether or not
   * Continue is listed: with Continue present, item 0 gives -1 and item 2 gives 1 (Help).
   */
  public void handleMenuKey(int keyCode)
  {
    menu.moveSelection(keyCode);
    switch (keyCode)
    {
      case KEY_SOFT_RIGHT:
        // Right soft key quits the application from the menu.
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
        return;
      case KEY_SOFT_LEFT:
      case '4':
      case '5':
      case '6':
        switch (menu.selected - continueOffset)
        {
          // Continue only switches back to the play screen; the board and pieces are as they were
          // left.
          case -1: // continue
            screen = 0;
            state = STATE_PLAYING;
            return;
          case 0: // uj jatek
            startGame(true);
            return;
          case 1: // szabaly
            showRules();
            return;
          case 2:// highscore
            showHighScore();
            return;
          default:
            refreshMenu();
            return;
        }
      default:
        break;
    }
    refreshMenu();
  }

  /**
   * Only the right soft key closes the dialog. After a loss it goes back to the menu with level
   * and score kept but no Continue. After finishing level 9, score and level are reset first.
   * After a won level, the next level starts and the score carries over.
   */
  public void handleResultKey(int keyCode)
  {
    switch (keyCode)
    {
      case KEY_SOFT_RIGHT:
        if (endState == RESULT_LOSS)
        {
          showMenu(0);
        }
        else if (endState == RESULT_COMPLETE)
        {
          score = 0;
          level = 0;
          showMenu(0);
        }
        else
        {
          level++;
          resetBoard(level);
          chooseNextPiece(true);
          state = STATE_PLAYING;
          screen = 0;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Cursor keys move within columns 0 to 4 and cursor rows 0 to 4, and clear piecePlaced so the
   * ghost and the next-piece preview return. Fire or '5' places the held piece only on an empty
   * target cell and deals the next piece. If that fills the last cell, it runs the balls and sets
   * up the result dialog.
   */
  public void handleGameKey(int keyCode)
  {
    switch (keyCode)
    {
      case KEY_RIGHT:// jobbra
      case '6':
        if (cursorCol < 4)
        {
          cursorCol++;
        }
        piecePlaced = 0;
        break;
      case KEY_LEFT:// balra
      case '4':
        if (cursorCol > 0)
        {
          cursorCol--;
        }
        piecePlaced = 0;
        break;
      case '8':
      case KEY_DOWN:
        if (cursorRow < 4)
        {
          cursorRow++;
        }
        piecePlaced = 0;
        break;
      case '2':
      case KEY_UP:
        if (cursorRow > 0)
        {
          cursorRow--;
        }
        piecePlaced = 0;
        break;
      case KEY_FIRE:
      case '5':
        // place the piece
        if (board[cursorCol][cursorRow + 1] == TILE_EMPTY)
        {
          board[cursorCol][cursorRow + 1] = heldPiece;
          piecePlaced = 1;
          int emptyCells = countEmptyCells();
          // Deals with pickNext false when at most one empty cell is left, so the final piece has
          // no successor.
          chooseNextPiece(emptyCells > 1);
          if (emptyCells == 0)
          {
            // Stops the run loop's repaints while runBalls animates on this thread.
            paused = true;
            blinkPhase = 0;
            int passed = runBalls();

            paused = false;
            // The finished-game case is tested first, so meeting the quota on level 9 ends the
            // game instead of offering another level.
            if (level == 9 && passed >= requiredBalls)
            {
              // last level win
              state = 2;
              endState = RESULT_COMPLETE;
              // The game is over: Continue is dropped from the menu, the high score is updated and
              // everything is saved.
              continueOffset = 0;
              if (score > highScore)
              {
                highScore = score;
                newRecord = true;
              }
              else
              {
                newRecord = false;
              }
              saveGame();
            }
            else if (passed < requiredBalls)
            {
              state = 2;
              endState = RESULT_LOSS;
              continueOffset = 0;
              if (score > highScore)
              {
                highScore = score;
                newRecord = true;
              }
              else
              {
                newRecord = false;
              }
              saveGame();
            }
            else
            {
              // A won level before 9 keeps continueOffset and isn't saved.
              state = 2;
              endState = RESULT_WIN;
            }
            screen = 1;
            break;
          }
        }
        break;
      case KEY_SOFT_RIGHT:
        // Opens the menu without ending the game, so Continue stays available.
        showMenu(0);
      default:
        break;
    }
  }

  /**
   * Opens the store without creating it and reads record 1 in the order saveGame writes it: high
   * score, score, continueOffset, 35 board cells, 10 ballCells values, 10 ballPositions values,
   * then cursor column and row, held and next pieces, level, requiredBalls and piecePlaced, 65
   * ints in all. A missing store or record leaves every field at its default; a short record
   * overwrites only the fields read before the stream ran out. visited is not stored.
   */
  private void loadGame()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
      byte[] record = store.getRecord(1);

      try
      {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
        highScore = stream.readInt();
        score = stream.readInt();
        continueOffset = stream.readInt();
        for (int col = 0; col < 5; col++)
        {
          for (int row = 0; row < 7; row++)
          {
            board[col][row] = stream.readInt();
          }
        }

        for (int col = 0; col < 5; col++)
        {
          for (int row = 0; row < 2; row++)
          {
            ballCells[col][row] = stream.readInt();
          }
        }

        for (int col = 0; col < 5; col++)
        {
          for (int row = 0; row < 2; row++)
          {
            ballPositions[col][row] = stream.readInt();
          }
        }
        cursorCol = stream.readInt();
        cursorRow = stream.readInt();
        heldPiece = stream.readInt();
        nextPiece = stream.readInt();
        level = stream.readInt();
        requiredBalls = stream.readInt();
        piecePlaced = stream.readInt();
      }
      catch (IOException e)
      {
        System.out.println(e);
      }

      store.closeRecordStore();
    }
    catch (RecordStoreNotFoundException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  /**
   * Serialises the same 65 ints in loadGame's order into one byte array and stores it as the first
   * record, adding it when the store is empty and overwriting record 1 otherwise. Any change to
   * the field list has to be made in both methods. Store and stream errors are swallowed.
   */
  public void saveGame()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
      try
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);

        stream.writeInt(highScore);
        stream.writeInt(score);
        stream.writeInt(continueOffset);

        for (int col = 0; col < 5; col++)
        {
          for (int row = 0; row < 7; row++)
          {
            stream.writeInt(board[col][row]);
          }
        }
        for (int col = 0; col < 5; col++)
        {
          for (int row = 0; row < 2; row++)
          {
            stream.writeInt(ballCells[col][row]);
          }
        }

        for (int col = 0; col < 5; col++)
        {
          for (int row = 0; row < 2; row++)
          {
            stream.writeInt(ballPositions[col][row]);
          }
        }

        stream.writeInt(cursorCol);
        stream.writeInt(cursorRow);
        stream.writeInt(heldPiece);
        stream.writeInt(nextPiece);
        stream.writeInt(level);
        stream.writeInt(requiredBalls);
        stream.writeInt(piecePlaced);
        byte[] bytes = buffer.toByteArray();
        
        if (store.getNumRecords() == 0)
        {
          store.addRecord(bytes, 0, bytes.length);
        }
        else
        {
          store.setRecord(1, bytes, 0, bytes.length);
        }
      }
      catch (IOException e)
      {
      }
      store.closeRecordStore();
    }
    catch (RecordStoreFullException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
  }

  /**
   * Loads the button image on every call and draws it 2 pixels above the 128-pixel bottom edge, at
   * x 2 on the left or ending at x 126 on the right. For example, a 20 by 12 image on the right
   * lands at (106, 114).
   */
  void drawButton(int kind, int side, Graphics graphics)
  {
    Image image = null;
    String path = "/res/";

    switch (kind)
    {
      case BUTTON_OK:
        path += "ok.png";
        break;
      case BUTTON_EXIT:
        path += "kilep.png";
        break;
      case BUTTON_CHOOSE:
        path += "valaszt.png";
        break;
    }

    try
    {
      image = Image.createImage(path);
    }
    catch (Exception e)
    {
    }
    
    int x = 0;
    int y = 128 - image.getHeight() - BOARD_MARGIN;
    
    switch (side)
    {
      case SIDE_LEFT:
        x = BOARD_MARGIN;
        break;
      case SIDE_RIGHT:
        x = 126 - image.getWidth();
        break;
    }

    graphics.drawImage(image, x, y, 0);
  }

  /**
   * Vertical list of string items that tracks the selected index and the previous one, which
   * paintMenu uses to redraw only the rows that changed.
   */
  class MenuList
  {
    String[] items;
    int itemCount;
    int selected;
    int previousSelected;
    String title;
    Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                 Font.SIZE_SMALL);
    Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                  Font.SIZE_SMALL);
    Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                   Font.SIZE_MEDIUM);

    MenuList(String title, int itemCount)
    {
      this.title = title;
      this.itemCount = itemCount;
      this.items = new String[this.itemCount];
      this.selected = 0;
      this.previousSelected = 0;
    }

    /**
     * Out-of-range indexes are ignored.
     */
    void setItem(int index, String s)
    {
      if (index < 0 || index >= itemCount)
        return;
      items[index] = s;
    }

    /**
     * Item i goes in row slot i + 1, at y = 35 + (lineHeight + lineGap) * (i + 1) + lineOffset.
     * Menus with more than 3 items use tighter spacing (gap -1, offset 2) than 3-item menus (gap
     * 0, offset 4). With a 12-pixel font, a 4-item menu has lineHeight 14 and item 0 at 35 + 13 +
     * 2 = 50. The selected item gets a bar in RGB 0, 192, 192 and yellow text.
     */
    void paintMenu(Graphics graphics, int width, int height, boolean drawAll)
    {
      int first = 0;
      int end = itemCount;
      Font font;
      int lineOffset;
      int lineGap;

      if (itemCount > 3)
      {
        font = boldFont;
        lineOffset = 2;
        lineGap = -1;
      }
      else
      {
        font = titleFont;
        lineOffset = 4;
        lineGap = 0;
      }
      int top = 35;
      int lineHeight = font.getHeight() + 2;
      graphics.setColor(255, 255, 255);

      /* full redraw, or only clear the rows around the changed selection */
      if (drawAll)
      {
        // The full-redraw background goes to the canvas's stored Graphics.
        PathfinderCanvas.this.graphics.drawImage(menuImage, 0, 0, 0);
      }
      else
      {
        // A partial redraw covers the items from the lower to the higher of the two indexes,
        // widened by one item on the side the selection moved away from. It first fills that band
        // with the white set just above.
        first = Math.min(previousSelected, selected);
        end = Math.max(previousSelected, selected) + 1;
        if (previousSelected < selected && first > 0)
          first--;
        if (previousSelected > selected && end < itemCount)
          end++;
        graphics.fillRect(0, 
                          top + (lineHeight + lineGap) * (first + 1) + lineOffset,
                          width + 1,
                          (Math.abs(previousSelected - selected) + 1) * lineHeight);
      }

      graphics.setFont(font);
      for (int index = first; index < end; index++)
      {
        if (index == selected)
        {
          graphics.setColor(0, 192, 192);
          graphics.fillRect(0, 
                            top + (lineHeight + lineGap) * (index + 1) + lineOffset,
                            width + 1,
                            lineHeight);
          graphics.setColor(255, 255, 0);
        }
        else
        {
          graphics.setColor(255, 255, 255);
        }
        graphics.drawString(items[index], 64,
                            top + (lineHeight + lineGap) * (index + 1) + lineOffset + 1,
                            Graphics.HCENTER | Graphics.TOP);
      }
    }

    /**
     * Saves the current index as previousSelected on every call, then moves up for KEY_UP or '2'
     * and down for KEY_DOWN or '8', staying within 0 to itemCount - 1. Other keys leave the
     * selection alone, so the partial redraw covers only that one item.
     */
    void moveSelection(int keyCode)
    {
      previousSelected = selected;
      if ((keyCode == PathfinderCanvas.KEY_UP || keyCode == '2') && selected > 0)
      {
        selected--;
      }
      else
      {
        if ((keyCode == PathfinderCanvas.KEY_DOWN || keyCode == '8') && selected < itemCount - 1)
        {
          selected++;
        }
      }
    }
  }


}
