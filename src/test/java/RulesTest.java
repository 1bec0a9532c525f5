import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules the jobs rest on, called directly on the game's classes. */
public class RulesTest {

    @Test
    public void fixedPointKeepsSixteenFractionBits() {
        assertEquals(Fixed.fromInt(3) / 2, Fixed.mul(Fixed.fromInt(3), 32768));
        assertEquals(16384, Fixed.div(Fixed.fromInt(1), Fixed.fromInt(4)));
        assertEquals(-98304, Fixed.div(Fixed.fromInt(-3), Fixed.fromInt(2)));
        assertEquals(-2, Fixed.toInt(-98304));
        try {
            Fixed.div(1, 0);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    private static void settle(Ball b) {
        for (int i = 0; i < 500 && b.active; i++) {
            b.update(75);
        }
        assertFalse(b.active);
    }

    @Test
    public void ballsLaunchSlideAndKickEndOnTheGrid() {
        Ball.cellSize = 14;
        Ball.baseY = 84;
        Ball b = Ball.obtain((byte) 3, (byte) 2, (byte) 1);
        b.launch((byte) -2);
        settle(b);
        assertEquals(1, b.col);
        assertEquals(84 - 14, b.py);
        assertEquals(28, b.px);
        b.slide((byte) 3);
        settle(b);
        assertEquals(5, b.row);
        assertEquals(70, b.px);
        b.slide((byte) -4);
        settle(b);
        assertEquals(1, b.row);
        assertEquals(14, b.px);
        b.kick(9);
        settle(b);
        assertEquals("falls past the floor", 84 + 14, b.py);
    }

    @Test
    public void ballListFindsCellsAndRecyclesIntoThePool() {
        BallList list = new BallList();
        Ball a = Ball.obtain((byte) 0, (byte) 1, (byte) 0);
        Ball c = Ball.obtain((byte) 2, (byte) 3, (byte) 1);
        list.addElement(a);
        list.addElement(c);
        assertTrue(list.hit(0, 1));
        assertFalse(list.hit(1, 0));
        assertTrue(list.hit(2, 3));
        list.recycleAll();
        assertTrue(list.isEmpty());
        Ball again = Ball.obtain((byte) 4, (byte) 5, (byte) 2);
        assertSame(a, again);
        assertTrue(again.isAt(4, 5));
        assertEquals(2, again.type);
    }

    @Test
    public void stringTableTakesExactlyFortyTwoTexts() throws Exception {
        StringTable.load("/lng");
        assertEquals("new game", StringTable.strings[7]);
        assertEquals("", StringTable.strings[17]);
        File dir = new File(RulesTest.class.getResource("RulesTest.class").toURI()).getParentFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "two.lng")));
        out.writeUTF("ab");
        out.writeUTF("\u0001\u0001");
        out.close();
        try {
            StringTable.load("/two.lng");
            fail();
        } catch (IOException expected) {
            assertEquals("Wrong string count: 2", expected.getMessage());
        }
        assertEquals("new game", StringTable.strings[7]);
        try {
            StringTable.load("/none");
            fail();
        } catch (IOException expected) {
        }
    }

    private static String a(int n) {
        StringBuffer s = new StringBuffer();
        while (n-- > 0) {
            s.append('a');
        }
        return s.toString();
    }

    @Test
    public void wrapTextBreaksAtSpacesMidWordAfterPunctuationAndAtNewlines() {
        // 'a' is 8 px and ' ' 4 px in font 1, so ten a's take 80 px of the 126.
        assertArrayEquals(new String[] {a(10), a(10)}, GameCanvas.wrapText(a(10) + " " + a(10), 126, 1));
        assertArrayEquals(new String[] {a(15), a(5)}, GameCanvas.wrapText(a(20), 126, 1));
        assertArrayEquals(new String[] {a(15) + "i.", "b"}, GameCanvas.wrapText(a(15) + "i.b", 126, 1));
        assertArrayEquals(new String[] {"ab", "cd"}, GameCanvas.wrapText("ab\ncd\n", 126, 1));
        assertNull(GameCanvas.wrapText(null, 126, 1));
    }

    @Test
    public void insertScoreRanksTiesBelowAndDropsTheLowest() {
        GameCanvas.highScores = new int[] {25000, 20000, 15000, 10000, 8000, 5000, 3000, 2000, 1000, 500};
        assertEquals(3, GameCanvas.insertScore(12000));
        assertEquals(5, GameCanvas.insertScore(10000));
        assertArrayEquals(new int[] {25000, 20000, 15000, 12000, 10000, 10000, 8000, 5000, 3000, 2000},
                GameCanvas.highScores);
        assertEquals(-1, GameCanvas.insertScore(1999));
        assertEquals(9, GameCanvas.insertScore(2000));
        assertEquals(2000, GameCanvas.highScores[9]);
    }

    @Test
    public void fontWidthsOverlapOnePixelAndFoldUnknownCharsToSpace() {
        assertEquals(14, new BitmapFont("ab", BitmapFont.TYPE_NORMAL).getWidth());
        assertEquals(14, new BitmapFont("AB", BitmapFont.TYPE_NORMAL).getWidth());
        assertEquals(1 + 8 + 4 - 2, new BitmapFont("a#", BitmapFont.TYPE_NORMAL).getWidth());
        assertEquals(BitmapFont.charWidth(' ', 2), BitmapFont.charWidth('#', 2));
        assertEquals(5, BitmapFont.charWidth('c', BitmapFont.TYPE_SMALL_OUTLINE));
        assertEquals(8, BitmapFont.lineHeight(BitmapFont.TYPE_SMALL_OUTLINE));
    }

    @Test
    public void stateRoundTripsWithAndWithoutASavedGame() throws Exception {
        GameCanvas.boardMode = 1;
        GameCanvas.maxLevel = 3;
        GameCanvas.levelIndex = 2;
        GameCanvas.highScores = new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        GameCanvas.hasSave = true;
        GameCanvas.startLevel = 2;
        GameCanvas.difficulty = 1;
        GameCanvas.lastScore = 345;
        GameCanvas.movesLeft = 6;
        GameCanvas.previousState = 1;
        GameCanvas.gridWidth = 2;
        GameCanvas.gridHeight = 3;
        GameCanvas.boardGrid = new byte[][] {{0, 1, -1}, {2, 3, -1}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Phone.call(GameCanvas.class, "writeState", new DataOutputStream(bytes));
        GameCanvas.boardMode = GameCanvas.maxLevel = GameCanvas.levelIndex = 0;
        GameCanvas.startLevel = GameCanvas.difficulty = GameCanvas.previousState = 0;
        GameCanvas.lastScore = GameCanvas.movesLeft = GameCanvas.gridWidth = GameCanvas.gridHeight = 0;
        GameCanvas.highScores = new int[10];
        GameCanvas.hasSave = false;
        GameCanvas.boardGrid = null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Phone.call(GameCanvas.class, "readState", in);
        assertEquals(0, in.available());
        assertEquals(1, GameCanvas.boardMode);
        assertEquals(3, GameCanvas.maxLevel);
        assertEquals(2, GameCanvas.levelIndex);
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}, GameCanvas.highScores);
        assertTrue(GameCanvas.hasSave);
        assertEquals(2, GameCanvas.startLevel);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(345, GameCanvas.lastScore);
        assertEquals(6, GameCanvas.movesLeft);
        assertEquals(1, GameCanvas.previousState);
        assertArrayEquals(new byte[] {0, 1, -1}, GameCanvas.boardGrid[0]);
        assertArrayEquals(new byte[] {2, 3, -1}, GameCanvas.boardGrid[1]);

        GameCanvas.hasSave = false;
        bytes.reset();
        Phone.call(GameCanvas.class, "writeState", new DataOutputStream(bytes));
        assertEquals(3 + 40 + 1, bytes.size());
        GameCanvas.hasSave = true;
        Phone.call(GameCanvas.class, "readState", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertFalse(GameCanvas.hasSave);
        assertEquals(345, GameCanvas.lastScore);
    }

    /** A mode 0 board (9x6) at level 0, in play, with its clock held. */
    private static GemBoardScreen board() throws Exception {
        GemBoardScreen.loadTiles();
        GemBoardScreen board = new GemBoardScreen((byte) 0, (byte) 0, -1);
        board.handleInput(75, 0, 0, 0);
        board.handleInput(1100, 0, 0, 0);
        assertEquals(1, board.state);
        Phone.set(board, "tickInterval", Integer.valueOf(1000000));
        return board;
    }

    /** Lays out gems by [row from the bottom][column], -1 empty; rows above stay empty. */
    private static void layout(GemBoardScreen board, int[][] types) {
        for (byte r = 0; r < GemBoardScreen.rows; r++) {
            for (byte c = 0; c < GemBoardScreen.cols; c++) {
                int t = r < types.length ? types[r][c] : -1;
                board.grid[r][c] = t < 0 ? null : Ball.obtain(r, c, (byte) t);
            }
        }
    }

    private static int[] row(GemBoardScreen board, int r) {
        int[] res = new int[GemBoardScreen.cols];
        for (int c = 0; c < res.length; c++) {
            Ball b = board.grid[r][c];
            res[c] = b == null ? -1 : b.type;
            if (b != null) {
                assertTrue(b.isAt(r, c));
                assertEquals(c * 14, b.px);
                assertEquals(84 - r * 14, b.py);
            }
        }
        return res;
    }

    private static void fire(GemBoardScreen board, int r, int c) throws Exception {
        Phone.set(board, "cursorRow", Integer.valueOf(r));
        Phone.set(board, "cursorCol", Integer.valueOf(c));
        board.handleInput(75, 0, 128, 0);
        for (int i = 0; i < 1000 && ((Boolean) Phone.get(board, "selectingChain")).booleanValue(); i++) {
            board.handleInput(75, 0, 0, 0);
        }
    }

    @Test
    public void groupsClearByEdgesGemsFallAndColumnsCloseTowardTheCentre() throws Exception {
        GemBoardScreen board = board();
        layout(board, new int[][] {
            {3, 0, 1, 0, 0, 3, 2, 0, 2},
            {1, 0, 2, 0, 3, 2, 1, 0, 3},
            {2, 0, 1, 3, 2, 1, 3, 0, 1}});
        fire(board, 0, 0);
        assertEquals("a lone gem stays", 0, board.score);
        fire(board, 1, 3);
        assertEquals(8, board.score);
        assertArrayEquals(new int[] {3, 0, 1, 3, 3, 3, 2, 0, 2}, row(board, 0));
        assertArrayEquals(new int[] {1, 0, 2, -1, 2, 2, 1, 0, 3}, row(board, 1));
        assertArrayEquals(new int[] {2, 0, 1, -1, -1, 1, 3, 0, 1}, row(board, 2));
        fire(board, 2, 1);
        assertEquals(16, board.score);
        assertArrayEquals(new int[] {-1, 3, 1, 3, 3, 3, 2, 0, 2}, row(board, 0));
        assertArrayEquals(new int[] {-1, 2, 1, -1, -1, 1, 3, 0, 1}, row(board, 2));
        fire(board, 0, 7);
        assertEquals(24, board.score);
        assertArrayEquals(new int[] {-1, 3, 1, 3, 3, 3, 2, 2, -1}, row(board, 0));
        assertArrayEquals(new int[] {-1, 1, 2, -1, 2, 2, 1, 3, -1}, row(board, 1));
    }

    @Test
    public void floodFillSkipsDiagonalsAndCountsTheWholeGroup() throws Exception {
        GemBoardScreen board = board();
        layout(board, new int[][] {
            {0, 1, 0, 2, 2, 2, 3, 1, 3},
            {1, 0, 1, 2, 3, 2, 1, 3, 1},
            {0, 1, 0, 2, 1, 3, 3, 1, 3}});
        fire(board, 1, 1);
        assertEquals(0, board.score);
        fire(board, 0, 4);
        assertEquals("2^6 for six gems", 64, board.score);
    }

    @Test
    public void aRowIsPushedOnlyAfterTheWholeQueueAndNotIntoAFullTopRow() throws Exception {
        GemBoardScreen board = board();
        Phone.set(board, "tickInterval", Integer.valueOf(100));
        Phone.set(board, "tickAccumulator", Long.valueOf(0));
        Phone.set(board, "columnShift", Byte.valueOf((byte) 0));
        Ball[] bottom = (Ball[]) board.grid[0].clone();
        board.handleInput(250, 0, 0, 0);
        assertEquals(2, Phone.num(board, "columnShift"));
        assertSame(bottom[0], board.grid[0][0]);
        Phone.set(board, "columnShift", Byte.valueOf((byte) 9));
        board.handleInput(100, 0, 0, 0);
        assertEquals(0, Phone.num(board, "columnShift"));
        assertEquals(9, board.movesLeft);
        assertSame(bottom[0], board.grid[1][0]);
        assertTrue(bottom[0].isAt(1, 0));

        board.grid[5][4] = Ball.obtain((byte) 5, (byte) 4, (byte) 0);
        Ball[][] before = new Ball[6][];
        for (int r = 0; r < 6; r++) {
            before[r] = (Ball[]) board.grid[r].clone();
        }
        Phone.set(board, "columnShift", Byte.valueOf((byte) 9));
        board.handleInput(100, 0, 0, 0);
        assertTrue(((Boolean) Phone.get(board, "gameOver")).booleanValue());
        assertEquals(9, board.movesLeft);
        for (int r = 0; r < 6; r++) {
            assertArrayEquals(before[r], board.grid[r]);
        }
    }
}
