/*
 * These tests start the built game jar in a headless phone through Phone, then drive it only with
 * key presses and soft-key commands. They read or change the game's static and board fields by
 * reflection, and wait on numeric states: sceneState for the screen and the board's state for
 * play. Each test starts its own Phone, and stopGame ends that run afterwards. The helpers chain
 * into flows: newGame assumes the main menu with its new-game entry selected, saveToMenu assumes a
 * board in play, and continueAs assumes the menu shown after a save.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job, each through GMidlet as MicroEmulator's Headless phone starts it from the
 * built jar. A test may set a counter or a board position to reach its case sooner.
 */
public class GameTest {
    /**
     * The running phone for the current test. It stays null until a test starts one, and the exit
     * test sets it back to null once the MIDlet has ended by itself.
     */
    private Phone p;

    /**
     * Sets sceneState to -1 to end the game's loop. Phone.start waits for a GMidlet different from
     * the current one, so the next test gets a fresh instance.
     */
    @After
    public void stopGame() throws Exception {
        if (p != null) {
            p.stop();
        }
    }

    /**
     * Field.set only widens, so a byte field must be given a Byte and not an Integer. The cast
     * keeps the low 8 bits, so b(200) would give -56.
     */
    static Byte b(int v) {
        return Byte.valueOf((byte) v);
    }

    /** New game from the main menu; returns the board once play runs, with its clock held. */
    private Object newGame() throws Exception {
        // FIRE opens whichever menu entry is selected, so callers first make sure that is new
        // game. The tick interval of 1000000 ms is about 16.7 minutes, far longer than any test
        // runs.
        p.key(Phone.FIRE);
        p.await("sceneState", 5, 1000);
        p.awaitBoard("state", 1, 3000);
        Object board = p.board();
        Phone.set(board, "tickInterval", Integer.valueOf(1000000));
        return board;
    }

    /** Gem types by [row from the bottom][column], -1 for an empty cell. */
    private static int[][] types(Object board) throws Exception {
        // Assumes every grid row is as long as row 0.
        Object[][] grid = (Object[][]) Phone.get(board, "grid");
        int[][] res = new int[grid.length][grid[0].length];
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                res[r][c] = grid[r][c] == null ? -1 : Phone.num(grid[r][c], "type");
            }
        }
        return res;
    }

    /** Pause, then the dialog's second entry: save the game and go to the main menu. */
    private void saveToMenu() throws Exception {
        // soft(false) sends the right soft key, which pauses (board state 5). Waiting for
        // sceneState 2 also lets the menu's first frame pass, so the next key press is taken.
        p.soft(false);
        p.awaitBoard("state", 5, 1000);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.await("sceneState", 2, 1000);
    }

    /** Continue, selected first in the menu, must bring back this game. */
    private void continueAs(int level, int mode, int score, int moves, int[][] before) throws Exception {
        // A save puts Continue at index 0 and selects it; without one, minIndex is 1 and Continue
        // is skipped.
        assertTrue(((Boolean) p.get("hasSave")).booleanValue());
        assertEquals(0, p.num("selectedIndex"));
        p.key(Phone.FIRE);
        p.await("sceneState", 5, 1000);
        p.awaitBoard("state", 1, 3000);
        Object board = p.board();
        assertEquals(level, Phone.num(board, "level"));
        assertEquals(mode, Phone.num(board, "mode"));
        assertEquals(score, Phone.num(board, "score"));
        assertEquals(moves, Phone.num(board, "movesLeft"));
        assertArrayEquals(before, types(board));
    }

    /**
     * Per RulesTest, a row is pushed only once columnShift reaches the column count. Setting it to
     * the full count with a 200 ms interval makes the very next tick push the queued row.
     */
    private void pushRowSoon(Object board) throws Exception {
        Phone.set(board, "tickInterval", Integer.valueOf(200));
        Phone.set(board, "columnShift", b(p.num("GemBoardScreen.cols")));
    }

    /**
     * Calls a static method with no arguments on a class from the game's own class loader, for
     * example SoundPlayer.isEnabled.
     */
    private Object call(String cls, String method) throws Exception {
        return Phone.call(p.cls(cls), method);
    }

    @Test
    public void startShowsLogoTitleAndMenuWithoutContinue() throws Exception {
        p = Phone.start();
        Thread.sleep(300);
        assertEquals(0, p.num("sceneState"));
        assertNotNull("logo from d0", p.get("splashImage"));
        // stepCounter reaching 2 marks the move from the logo (scene 0) to the title (scene 1), by
        // which time the shared images and font are loaded.
        p.await("stepCounter", 2, 5000);
        assertEquals(1, p.num("sceneState"));
        assertNotNull("title picture /0", p.get("splashImage"));
        assertNotNull("background from d0", p.get("backgroundImage"));
        assertNotNull("tiles from d0", ((Object[]) p.get("GemBoardScreen.altTiles"))[3]);
        assertNotNull("font from d0", p.get("BitmapFont.normal1"));
        p.toMenu();
        assertFalse(((Boolean) p.get("hasSave")).booleanValue());
        assertEquals(1, p.num("minIndex"));
        assertEquals(1, p.num("selectedIndex"));
        assertEquals("new game", ((Object[]) p.get("menuItems"))[1].toString());
    }

    @Test
    public void mainMenuWrapsAndOpensTheSelectedEntry() throws Exception {
        p = Phone.start().toMenu();
        // UP from entry 1 wraps to the last entry, 6, and DOWN from 6 wraps back to 1, skipping
        // the hidden Continue. Two more presses select entry 3, which opens scene 7.
        p.key(Phone.UP);
        assertEquals(6, p.num("selectedIndex"));
        p.key(Phone.DOWN);
        assertEquals(1, p.num("selectedIndex"));
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.await("sceneState", 7, 1000);
    }

    @Test
    public void fireClearsAGroupOfThreeScoresAndClosesColumns() throws Exception {
        p = Phone.start().toMenu();
        Object board = newGame();
        // Rows 0 and 1 from the bottom. The type-0 cells (0,4), (0,5) and (1,4) form the only
        // group of three; the pair of 2s at (0,7) and (1,7) is too small to clear.
        int[][] layout = {{2, 3, 1, 2, 0, 0, 1, 2, 3}, {1, 2, 3, 1, 0, 2, 3, 2, 1}};
        Object[][] grid = (Object[][]) Phone.get(board, "grid");
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 9; c++) {
                Phone.set(grid[r][c], "type", b(layout[r][c]));
            }
        }
        // The hold and the next press bring the cursor to the bottom row. Three RIGHT presses then
        // reach column 7, so the cursor starts at column 4.
        p.hold(Phone.DOWN, 650);
        assertEquals("a held key repeats after 400 ms", 1, Phone.num(board, "cursorRow"));
        p.key(Phone.DOWN);
        for (int i = 0; i < 3; i++) {
            p.key(Phone.RIGHT);
        }
        assertEquals(0, Phone.num(board, "cursorRow"));
        assertEquals(7, Phone.num(board, "cursorCol"));
        p.key(Phone.FIRE);
        // Gives the game frames to handle FIRE; a pair must leave both the score and row 0
        // unchanged.
        Thread.sleep(300);
        assertEquals("a pair stays", 0, Phone.num(board, "score"));
        assertArrayEquals(layout[0], types(board)[0]);

        for (int i = 0; i < 3; i++) {
            p.key(Phone.LEFT);
        }
        p.key(Phone.FIRE);
        // Chain resolution runs over several frames; polling selectingChain for up to 5 s waits
        // until the clear and the falls are done.
        long end = System.currentTimeMillis() + 5000;
        while (((Boolean) Phone.get(board, "selectingChain")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Three gems score 2^3 = 8. Column 4 becomes empty and the 2 at (1,5) falls to row 0.
        // Columns 0 to 3 then shift right to close the gap, which leaves column 0 empty, for
        // example row 1 goes from 1,2,3,1 to -1,1,2,3,1.
        assertEquals(8, Phone.num(board, "score"));
        int[][] now = types(board);
        assertArrayEquals(new int[] {-1, 2, 3, 1, 2, 2, 1, 2, 3}, now[0]);
        assertArrayEquals(new int[] {-1, 1, 2, 3, 1, -1, 3, 2, 1}, now[1]);
        // A Ball's col field holds the grid row and its row field holds the column, as these
        // asserts pin down. The pixels follow from them: px = column * cellSize and py = baseY -
        // row * cellSize.
        int size = p.num("Ball.cellSize"), base = p.num("Ball.baseY");
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 9; c++) {
                if (grid[r][c] != null) {
                    assertEquals(r, Phone.num(grid[r][c], "col"));
                    assertEquals(c, Phone.num(grid[r][c], "row"));
                    assertEquals(c * size, Phone.num(grid[r][c], "px"));
                    assertEquals(base - r * size, Phone.num(grid[r][c], "py"));
                }
            }
        }
    }

    @Test
    public void theQueuedRowIsPushedInAndUsesAMove() throws Exception {
        p = Phone.start().toMenu();
        Object board = newGame();
        Object[][] grid = (Object[][]) Phone.get(board, "grid");
        // Copies taken before the push: bottom holds the old row-0 objects and queued holds the
        // incoming row's types.
        Object[] bottom = (Object[]) grid[0].clone();
        byte[] queued = (byte[]) ((byte[]) Phone.get(board, "columnTypes")).clone();
        assertEquals(10, Phone.num(board, "movesLeft"));
        pushRowSoon(board);
        // The move count falling from 10 to 9 marks the push. The same Ball objects must now sit
        // one row up, and the new row 0 must carry the queued types.
        p.awaitBoard("movesLeft", 9, 3000);
        for (int c = 0; c < bottom.length; c++) {
            assertSame(bottom[c], grid[1][c]);
            assertEquals(1, Phone.num(grid[1][c], "col"));
            assertEquals(queued[c], Phone.num(grid[0][c], "type"));
        }
    }

    @Test
    public void pauseResumesOrSavesAndContinueBringsTheGameBack() throws Exception {
        p = Phone.start().toMenu();
        Object board = newGame();
        p.soft(false);
        p.awaitBoard("state", 5, 1000);
        p.key(Phone.FIRE);
        p.awaitBoard("state", 1, 1000);

        Phone.set(board, "score", Integer.valueOf(40));
        Phone.set(board, "movesLeft", Integer.valueOf(7));
        int[][] before = types(board);
        saveToMenu();
        continueAs(0, 0, 40, 7, before);
    }

    @Test
    public void aPushIntoAFullTopRowEndsTheGameAndEntersTheScore() throws Exception {
        p = Phone.start().toMenu();
        Object board = newGame();
        Object[][] grid = (Object[][]) Phone.get(board, "grid");
        int top = grid.length - 1;
        for (int c = 0; c < grid[top].length; c++) {
            // Filling the top row makes the next push impossible, which ends the game (state 3)
            // without using a move.
            grid[top][c] = Phone.call(p.cls("Ball"), "obtain", b(top), b(c), b(c % 4));
        }
        // 12000 ranks between 15000 and 10000 in the starting table, so it lands at index 3 and
        // pushes 10000 down to index 4.
        Phone.set(board, "score", Integer.valueOf(12000));
        pushRowSoon(board);
        p.awaitBoard("state", 3, 3000);
        assertEquals(10, Phone.num(board, "movesLeft"));
        assertEquals(3, Phone.num(board, "selectedIndex"));
        int[] scores = (int[]) p.get("highScores");
        assertEquals(12000, scores[3]);
        assertEquals(10000, scores[4]);
        // Leaving the score entry with the left soft key discards the game: no save remains and
        // gameBoard is cleared.
        Thread.sleep(600);
        p.soft(true);
        p.await("sceneState", 2, 1000);
        assertFalse(((Boolean) p.get("hasSave")).booleanValue());
        assertNull(p.board());
    }

    @Test
    public void usedUpMovesEndTheLevelAndFireStartsTheNext() throws Exception {
        p = Phone.start().toMenu();
        Object board = newGame();
        // With one move left, the timed push uses it up and ends the level (state 4). FIRE is
        // ignored for 3 s; after that it starts level 1 with 12 moves and raises maxLevel and
        // levelIndex to 1.
        Phone.set(board, "movesLeft", Integer.valueOf(1));
        pushRowSoon(board);
        p.awaitBoard("state", 4, 3000);
        p.key(Phone.FIRE);
        assertEquals("fire waits 3 s", 0, Phone.num(board, "level"));
        Thread.sleep(3000);
        p.key(Phone.FIRE);
        p.awaitBoard("movesLeft", 12, 2000);
        assertEquals(1, Phone.num(board, "level"));
        assertEquals(1, p.num("maxLevel"));
        assertEquals(1, p.num("levelIndex"));
    }

    @Test
    public void optionsCycleLevelSoundAndBoardSize() throws Exception {
        p = Phone.start().toMenu();
        // With maxLevel 2, each FIRE on the level entry steps 0, 1, 2 and then wraps to 0. The
        // sound entry toggles and the board-size entry sets mode 1, a 16 by 12 board.
        p.set("maxLevel", b(2));
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.await("sceneState", 6, 1000);
        p.key(Phone.FIRE);
        p.key(Phone.FIRE);
        assertEquals(2, p.num("levelIndex"));
        p.key(Phone.FIRE);
        assertEquals(0, p.num("levelIndex"));
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, call("SoundPlayer", "isEnabled"));
        p.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, call("SoundPlayer", "isEnabled"));
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(1, p.num("boardMode"));
        // Back in the menu the selection is still Options (2), so one UP selects new game before
        // newGame.
        p.soft(false);
        p.await("sceneState", 2, 1000);
        p.key(Phone.UP);
        Object board = newGame();
        assertEquals(1, Phone.num(board, "mode"));
        assertEquals(16, p.num("GemBoardScreen.cols"));
        assertEquals(12, p.num("GemBoardScreen.rows"));
    }

    @Test
    public void helpAboutAndHighScoresPageAndGoBack() throws Exception {
        p = Phone.start().toMenu();
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.await("sceneState", 7, 1000);
        assertTrue(p.num("pageCount") > 1);
        // Help pages stop at the first page: two UP presses from page 1 leave pageIndex at 0. The
        // high-score list likewise stays on its last page, 1 of 2.
        p.key(Phone.DOWN);
        assertEquals(1, p.num("pageIndex"));
        p.key(Phone.UP);
        p.key(Phone.UP);
        assertEquals(0, p.num("pageIndex"));
        p.soft(false);
        p.await("sceneState", 2, 1000);

        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.await("sceneState", 8, 1000);
        // The version shown must be the one in the jar manifest, at the end of the About screen's
        // second row.
        String version = new JarFile("target/gems.jar").getManifest().getMainAttributes().getValue("MIDlet-Version");
        assertEquals(version, p.get("GMidlet.version"));
        assertTrue(((Object[]) Phone.get(p.canvas, "rowItems"))[1].toString().endsWith(version));
        p.soft(false);
        p.await("sceneState", 2, 1000);

        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.await("sceneState", 9, 1000);
        assertEquals(2, p.num("pageCount"));
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        assertEquals(1, p.num("pageIndex"));
        p.key(Phone.UP);
        assertEquals(0, p.num("pageIndex"));
        p.soft(false);
        p.await("sceneState", 2, 1000);
    }

    @Test
    public void exitAsksNoReturnsAndYesEndsTheMidletSavingSettings() throws Exception {
        p = Phone.start().toMenu();
        // UP wraps to Exit (entry 6). The right soft key answers no and keeps Exit selected, so
        // FIRE asks again and the left soft key ends the MIDlet.
        p.key(Phone.UP);
        p.key(Phone.FIRE);
        p.await("sceneState", 10, 1000);
        p.soft(false);
        p.await("sceneState", 2, 1000);
        p.set("boardMode", b(1));
        p.key(Phone.FIRE);
        p.await("sceneState", 10, 1000);
        p.soft(true);
        Thread.sleep(500);
        assertNull(p.get("GMidlet.instance"));
        // Cleared so stopGame does not act on a MIDlet that has already ended.
        p = null;
        // Settings live in record 1 of this store: a sound boolean, then the board-size byte
        // written just before exit.
        RecordStore store = RecordStore.openRecordStore("appname4", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertTrue("sound flag", in.readBoolean());
        assertEquals("board size", 1, in.readByte());
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or on error, so the loop then deletes only f
        // itself.
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }

    @Test
    public void settingsScoresAndTheSavedGameSurviveARestart() throws Exception {
        File home = new File(System.getProperty("user.home"));
        assertEquals("surefire points user.home into target", "home", home.getName());
        // Removes the emulator's stored records from earlier runs, so the first start here has no
        // save and default settings.
        delete(new File(home, ".microemulator"));
        // Both starts use the same --rms option, so what the first run writes is read back by the
        // second.
        p = Phone.start("--rms", "file").toMenu();
        p.set("levelIndex", b(2));
        p.set("boardMode", b(1));
        ((int[]) p.get("highScores"))[0] = 99999;
        call("SoundPlayer", "mute");
        Object board = newGame();
        Phone.set(board, "score", Integer.valueOf(77));
        Phone.set(board, "movesLeft", Integer.valueOf(5));
        int[][] before = types(board);
        saveToMenu();
        p.key(Phone.UP);
        p.key(Phone.FIRE);
        p.await("sceneState", 10, 1000);
        p.soft(true);
        Thread.sleep(500);
        assertNull(p.get("GMidlet.instance"));

        p = Phone.start("--rms", "file").toMenu();
        assertEquals(99999, ((int[]) p.get("highScores"))[0]);
        assertEquals(2, p.num("levelIndex"));
        assertEquals(Boolean.FALSE, call("SoundPlayer", "isEnabled"));
        continueAs(2, 1, 77, 5, before);
    }

    @Test
    public void thePhonePausingTheMidletOpensThePauseDialog() throws Exception {
        p = Phone.start().toMenu();
        Object board = newGame();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Pauses through the emulator's MIDlet access, as the phone would. The board must enter
        // the pause dialog (5), remember that it was in play (1), and the canvas must set its
        // paused flag.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        p.awaitBoard("state", 5, 1000);
        assertEquals(1, Phone.num(board, "previousState"));
        assertTrue(((Boolean) Phone.get(p.canvas, "paused")).booleanValue());
    }
}
