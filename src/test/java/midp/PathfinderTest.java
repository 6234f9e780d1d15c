/*
 * Each test starts the MIDlet in a fresh emulator, plays only by calling the canvas's keyPressed
 * through reflection, and checks the results by reading the canvas's fields. Every name given to
 * get, i, grid and set is first looked up in the subclass's map, so held can read heldPiece, while
 * unmapped names such as screen or menu.items are used as the field path itself. play writes a
 * whole board into the canvas's own array and lays the last piece with the select key so the balls
 * run, then sums up the outcome as a string. start must run before anything reads or presses,
 * because it sets midlet and canvas.
 */
package midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of a Pathfinder MIDlet and the rules they rest on, run in MicroEmulator's headless mode
 * and played by pressing the phone's keys. A subclass names the MIDlet, the field that holds its
 * canvas, and the canvas's own names for the fields these tests read.
 */
public abstract class PathfinderTest {
    /**
     * The negative values are passed straight to keyPressed; digit keys are pressed by their
     * characters, so '5' arrives as 53.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5;
    // Tiles by their codes: empty, straight, horizontal, cross, curves NW NE SW SE, T left, T right, block, end, begin
    static final String TILES = " |-+JL7F<>#EB";
    /**
     * Matched against the menu's items field; Continue comes first only while a game can be
     * resumed.
     */
    static final String[] MENU = {"New game", "Help", "High score"};
    static final String[] MENU_CONTINUE = {"Continue", "New game", "Help", "High score"};

    final String midletClass;
    final String canvasField;
    /**
     * Maps the test's own names to the canvas's field names; a name that is not in the map is used
     * as it stands.
     */
    final Map<String, String> names = new HashMap<>();
    /**
     * Set by start; close compares it with the emulator's current MIDlet.
     */
    MIDlet midlet;
    Object canvas;

    /** names: "name=field ..." for held, next, needed, result, continue, lit, balls and scroll */
    protected PathfinderTest(String midletClass, String canvasField, String names) {
        this.midletClass = midletClass;
        this.canvasField = canvasField;
        // Every pair must contain '=', or split leaves no second element and the constructor
        // throws.
        for (String pair : names.split(" ")) {
            this.names.put(pair.split("=")[0], pair.split("=")[1]);
        }
    }

    @Before
    public void startFresh() throws Exception {
        // Removes the emulator's stored data, so no test sees a game or high score saved by an
        // earlier one; exitSavesTheGame depends on that data surviving a restart within a single
        // test.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    @After
    public void close() throws Exception {
        // Skipped if start never set a MIDlet or another MIDlet is now current. getMethod finds
        // only public methods, so the MIDlet must declare destroyApp public; closedOnAWonLevel
        // relies on this call to keep the game's state.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
            midlet.notifyDestroyed();
        }
    }

    // The jobs

    @Test
    public void startShowsTheMenu() {
        assertArrayEquals(MENU, menu());
    }

    @Test
    public void helpScrollsBetweenItsEndsAndReturns() {
        // DOWN moves to Help and SOFT_LEFT opens it, as screen 3.
        press(DOWN, SOFT_LEFT);
        assertEquals(3, i("screen"));
        // UP at the top leaves the scroll at 0.
        press(UP);
        assertEquals(0, i("scroll"));
        press(DOWN, DOWN);
        assertEquals(2, i("scroll"));
        // Thirty downs stop at 21 (29 - 8), so scrolling is held at its lower end; one UP then
        // gives 20.
        for (int n = 0; n < 30; n++) {
            press(DOWN);
        }
        assertEquals(29 - 8, i("scroll"));
        press(UP);
        assertEquals(29 - 9, i("scroll"));
        press(SOFT_RIGHT);
        assertEquals(2, i("screen"));
        assertEquals("Help", menu()[i("menu.selected")]);
    }

    @Test
    public void highScoreOpensAndTheSelectKeyReturns() {
        // On the menu the '5' key also opens the selected item, here High score as screen 4.
        press(DOWN, DOWN, '5');
        assertEquals(4, i("screen"));
        press(SELECT);
        assertEquals(2, i("screen"));
        assertEquals("High score", menu()[i("menu.selected")]);
    }

    @Test
    public void newGameStartsLevelOne() {
        press(SOFT_LEFT);
        assertEquals(0, i("screen"));
        // Row 0 holds the balls' starting cells (B) and row 6 the exits (E); field rows 1 to 5
        // start empty.
        assertEquals("BBBBB/     /     /     /     /     /EEEEE", board());
        assertEquals(0, i("level"));
        assertEquals(1, i("needed"));
        // Codes 1 to 9 are the pipe tiles in TILES, so the dealt pieces are never empty, block,
        // end or begin.
        assertTrue(i("held") >= 1 && i("held") <= 9 && i("next") >= 1 && i("next") <= 9);
        assertNotEquals(i("held"), i("next"));
    }

    @Test
    public void cursorMovesAndStaysOnTheField() {
        // The arrows and the keys 2, 4, 6 and 8 both move the cursor, and no move takes it past
        // the field's edges 0 and 4.
        press(SOFT_LEFT, UP, LEFT, '2', '4');
        assertEquals("0,0", cursor());
        press(RIGHT, DOWN, '6', '8');
        assertEquals("2,2", cursor());
        press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
        assertEquals("4,4", cursor());
        press('2', '4');
        assertEquals("3,3", cursor());
    }

    @Test
    public void placingPutsTheHeldPieceOnAnEmptyCellOnly() {
        press(SOFT_LEFT);
        int held = i("held");
        int next = i("next");
        press('5');
        // Cursor 0,0 is board[0][1], because the board is indexed [column][row] and field rows
        // start at board row 1.
        assertEquals(held, grid("board")[0][1]);
        assertEquals(next, i("held"));
        // Once next becomes the held piece, a new next is dealt that differs from it.
        assertNotEquals(next, i("next"));
        String board = board();
        held = i("held");
        next = i("next");
        // A second '5' on the filled cell changes neither the board nor the pieces.
        press('5');
        assertEquals(board, board());
        assertEquals(held, i("held"));
        assertEquals(next, i("next"));
    }

    @Test
    public void lastPieceRunsTheBallsAndEnoughOfThemWin() {
        press(SOFT_LEFT);
        // ball 0 turns into the cross of ball 1, whose cells then score once
        assertEquals("***** .**** .**** .**** .**** .**** passed 11111", play("L+|||", "|||||"));
        // The expected sum is 99, which the score keeps into level 1 below.
        assertEquals(5 + 1 + 4 * 3 + 9 + 3 * (5 * 3 + 9), i("score"));
        assertEquals(1, i("screen"));
        // Screen 1 with result 1 is a won level; SOFT_RIGHT then moves on to the next level.
        assertEquals(1, i("result"));
        press(SOFT_RIGHT);
        assertEquals(0, i("screen"));
        assertEquals(1, i("level"));
        assertEquals("BBBBB/     /     / # # /     /     /EEEEE", board());
        assertEquals(2, i("needed"));
        assertEquals(99, i("score"));
    }

    @Test
    public void tooFewBallsIsGameOverWithANewRecord() {
        press(SOFT_LEFT);
        // The horizontal pieces in rows 2 to 5 stop every ball after the first row, so no ball
        // passes and result 2 ends the game.
        assertEquals("***** ..... ..... ..... ..... ..... passed 00000", play("|||||", "-----"));
        assertEquals(2, i("result"));
        assertEquals(15, i("highScore"));
        assertEquals(Boolean.TRUE, get("newRecord"));
        press(SOFT_RIGHT);
        assertEquals(2, i("screen"));
        assertArrayEquals(MENU, menu());
    }

    @Test
    public void winningLevelTenCompletesTheGame() {
        press(SOFT_LEFT);
        // Winning level 0 and then setting level to 8 makes SOFT_RIGHT open index 9, the tenth
        // level, where only the left exit is open.
        play("|||||");
        set("level", 8);
        press(SOFT_RIGHT);
        assertEquals("BBBBB/     /     /     /     / ####/E    ", board());
        assertEquals(5, i("needed"));
        // every ball is led to the one open exit
        assertEquals("***** ****. ***.. **... *.... *.... passed 11111",
                play("|||+J", "||+J|", "|+J||", "+J|||", "|####"));
        assertEquals(3, i("result"));
        // Result 3 completes the game, and the high score keeps 120 from level 0 plus 54 from this
        // level.
        assertEquals(120 + 54, i("highScore"));
        press(SOFT_RIGHT);
        assertEquals(0, i("level"));
        assertEquals(0, i("score"));
        assertArrayEquals(MENU, menu());
    }

    @Test
    public void menuDuringAGameOffersContinue() {
        // Lays two pieces, then opens the menu in the middle of the game.
        press(SOFT_LEFT, '5', RIGHT, '5');
        String board = board();
        press(SOFT_RIGHT);
        assertArrayEquals(MENU_CONTINUE, menu());
        press(SOFT_LEFT);
        assertEquals(0, i("screen"));
        assertEquals(board, board());
    }

    @Test
    public void exitSavesTheGameForTheNextStart() throws Exception {
        press(SOFT_LEFT);
        play("|||||", "-----");
        // After the lost game, opens the menu, starts a new game, lays two pieces; the two
        // SOFT_RIGHT presses then open the menu and exit from it.
        press(SOFT_RIGHT, SOFT_LEFT, '5', DOWN, '5');
        String board = board();
        press(SOFT_RIGHT, SOFT_RIGHT);
        // A fresh start must offer Continue and restore both the high score and the board.
        start();
        assertArrayEquals(MENU_CONTINUE, menu());
        assertEquals(15, i("highScore"));
        press(SOFT_LEFT);
        assertEquals(board, board());
    }

    @Test
    public void closedOnAWonLevelContinuesAtTheNextLevel() throws Exception {
        press(SOFT_LEFT);
        play("|||||");
        // The emulator is closed while the won level's screen is showing; after the restart
        // Continue leads to level 1 with the 120 points kept.
        close();
        start();
        press(SOFT_LEFT);
        assertEquals(1, i("level"));
        assertEquals(120, i("score"));
        assertEquals("BBBBB/     /     / # # /     /     /EEEEE", board());
    }

    // The rules

    @Test
    public void ballsEnteringFromTheTop() {
        press(SOFT_LEFT);
        // The horizontal tile in column 1 takes no ball from the top, so only ball 1 stops.
        assertEquals("*.*** *.*** *.*** *.*** *.*** *.*** passed 10111", play("|-+<>", "|||||"));
        newGame();
        // the curves at the sides lead their balls off the field
        assertEquals("*...* ..... ..... ..... ..... ..... passed 00000", play("J7#FL", "|||||"));
    }

    @Test
    public void ballsMovingRight() {
        press(SOFT_LEFT);
        // Passed flags go by a ball's starting column: ball 0, sent by L and 7 down column 1,
        // still counts as the first.
        assertEquals("****. .*.*. .*.*. .*.*. .*.*. .*.*. passed 10110", play("L7L<-", "|||||"));
        newGame();
        assertEquals("***** ..*.* ..*.* ..*.* ..*.* ..*.* passed 00101", play("L-|L>", "|||||"));
        newGame();
        assertEquals("*.**. ..... ..... ..... ..... ..... passed 00000", play("LFLJ#", "|||||"));
        newGame();
        assertEquals("****. ...*. ...*. ...*. ...*. ...*. passed 00110", play("LLL+#", "|||||"));
    }

    @Test
    public void ballsMovingLeft() {
        press(SOFT_LEFT);
        assertEquals(".**** .*.*. .*.*. .*.*. .*.*. .*.*. passed 00111", play("-FJ>J", "|||||"));
        newGame();
        assertEquals("****. *.... *.... *.... *.... *.... passed 10010", play("+--J#", "|||||"));
        newGame();
        assertEquals(".**** ..*.* ..*.* ..*.* ..*.* ..*.* passed 00101", play("7J<J|", "|||||"));
        newGame();
        assertEquals("***** *..** *..** *..** *..** *..** passed 10011", play("|JJ||", "|||||"));
    }

    @Test
    public void levelsFiveAndSixCloseExits() {
        press(SOFT_LEFT);
        play("|||||");
        set("level", 3);
        press(SOFT_RIGHT);
        // Setting level 3 opens index 4, the fifth level, where only the outer exits are open, so
        // just balls 0 and 4 pass and the game is lost.
        assertEquals("BBBBB/     /     /     /     / ### /E   E", board());
        assertEquals("***** ***** ***** ***** *...* *...* passed 10001",
                play("|||||", "|||||", "|||||", "|||||", "|###|"));
        assertEquals(2, i("result"));
        newGame();
        play("|||||");
        set("level", 4);
        press(SOFT_RIGHT);
        // The sixth level leaves exits only in columns 1 and 3, and the first row routes every
        // ball into one of them.
        assertEquals("BBBBB/     /     /     /     /# # #/ E E ", board());
        assertEquals(4, i("needed"));
        assertEquals("***** .*.*. .*.*. .*.*. .*.*. .*.*. passed 11111",
                play("L+L+J", "|||||", "|||||", "|||||", "#|#|#"));
        assertEquals(1, i("result"));
    }

    @Test
    public void nextPieceNeverRepeatsTheHeldOne() {
        press(SOFT_LEFT);
        for (int n = 0; n < 23; n++) {
            // Lays 23 pieces in a snake: right along even rows, left along odd ones, and down
            // after every fifth piece.
            press('5', n % 5 == 4 ? DOWN : n / 5 % 2 == 0 ? RIGHT : LEFT);
            assertNotEquals(i("held"), i("next"));
        }
        press('5');
        // With the 24th piece laid and one cell left, next is 0, the empty tile's code.
        assertEquals(0, i("next"));
    }

    // Playing

    /** Fills the field's rows from the top, the last row given standing for the rest, lays the top left piece by hand and tells where the balls went. */
    String play(String... rows) {
        // The board is the canvas's own array, so writing it changes the game directly.
        int[][] board = grid("board");
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                // The last row given fills every later row; a character outside TILES would write
                // -1.
                board[c][r + 1] = TILES.indexOf(rows[Math.min(r, rows.length - 1)].charAt(c));
            }
        }
        set("held", board[0][1]);
        board[0][1] = 0;
        press('5');
        int[][] lit = grid("lit");
        int[][] balls = grid("balls");
        StringBuilder s = new StringBuilder();
        // Rows 1 to 6 cover the field and the exit row, giving six groups of five.
        for (int r = 1; r < 7; r++) {
            for (int c = 0; c < 5; c++) {
                s.append(lit[c][r] == 1 ? '*' : '.');
            }
            s.append(' ');
        }
        s.append("passed ");
        for (int b = 0; b < 5; b++) {
            // A ball whose first value is -100 is counted as passed.
            s.append(balls[b][0] == -100 ? 1 : 0);
        }
        return s.toString();
    }

    void newGame() {
        // Pressing SOFT_RIGHT until screen 2 returns to the menu from the game or an end screen.
        while (i("screen") != 2) {
            press(SOFT_RIGHT);
        }
        // Three UPs reach the top of a menu of at most four items; when Continue leads the menu,
        // one DOWN moves to New game.
        press(UP, UP, UP);
        if (i("continue") == 1) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    String board() {
        int[][] board = grid("board");
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 5; c++) {
                s.append(TILES.charAt(board[c][r]));
            }
            // Rows are joined by '/', with none after the exit row.
            s.append(r < 6 ? "/" : "");
        }
        return s.toString();
    }

    String cursor() {
        return i("cursorCol") + "," + i("cursorRow");
    }

    String[] menu() {
        return (String[]) get("menu.items");
    }

    // The phone

    void start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Runs the emulator on a daemon thread, so it cannot keep the JVM alive after the tests
        // end, and has it load the MIDlet from the test's own class loader, with file-based record
        // stores.
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", midletClass}));
        host.setDaemon(true);
        host.start();
        // Waits for a MIDlet of the named class that differs from the one current before, so a
        // restart does not pick up the old instance.
        waitFor(() -> (midlet = MIDletBridge.getCurrentMIDlet()) != before && midlet != null
                && midlet.getClass().getName().equals(midletClass));
        canvas = field(midlet, canvasField).get(midlet);
        // Screen 2 is the menu; reading screen before the canvas exists would fail, which is why
        // canvas is read first.
        waitFor(() -> i("screen") == 2);
    }

    void press(int... keys) {
        try {
            // getMethod sees only public methods, so the canvas must declare keyPressed public;
            // the keys run on this thread, in order.
            Method keyPressed = canvas.getClass().getMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            for (int key : keys) {
                keyPressed.invoke(canvas, key);
            }
        } catch (InvocationTargetException e) {
            // Rethrows the game's own exception as the test's failure.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails after 500 waits, about ten seconds.
        for (int n = 0; !condition.getAsBoolean(); n++) {
            if (n == 500) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a path that does not exist, so either is
        // simply deleted or skipped.
        File[] files = file.listFiles();
        for (int n = 0; files != null && n < files.length; n++) {
            delete(files[n]);
        }
        file.delete();
    }

    // The canvas's fields, by their names here ("menu.items" reads a field of the menu)

    Object get(String name) {
        try {
            Object owner = canvas;
            // Walks a dotted path field by field, so menu.items reads the items field of the
            // canvas's menu field; a mapped name is replaced whole before splitting.
            for (String part : names.getOrDefault(name, name).split("\\.")) {
                owner = field(owner, part).get(owner);
            }
            return owner;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        // The unboxing cast needs an int or Integer field that is not null.
        return (Integer) get(name);
    }

    int[][] grid(String name) {
        return (int[][]) get(name);
    }

    void set(String name, int value) {
        try {
            // setInt needs an int field; the game sees the new value at once.
            field(canvas, names.getOrDefault(name, name)).setInt(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField searches only the object's own runtime class, so an inherited field is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
