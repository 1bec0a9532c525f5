/*
 * Runs one board screen of a gem game on a 128-pixel display as a state machine: handleInput
 * drives the logic and paint does the drawing, both switching on state. State 0 loads a level and
 * moves to state 2, which enters play (state 1) after a second. Play can open the dialog in state
 * 5, end at the score message in state 3 when a push finds the top row full, or, once movesLeft
 * reaches zero, drop every gem in state 4 and then return to state 0 at the next level. During
 * play a clock reveals queued tiles and then pushes the queued row in from the bottom, while a
 * fire press flood-fills same-type neighbours and scores, removes and compacts groups of three or
 * more. grid is indexed [row][col] with row 0 at the bottom, and this class keeps Ball.col equal
 * to the row index and Ball.row equal to the column.
 */
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GemBoardScreen {

    /**
     * Mode 0 uses normalTiles with 14-pixel cells and a 44-pixel bottom margin; any other value
     * uses altTiles with 8-pixel cells and 32 pixels. Mode 0 also starts two rows lower and
     * enables the queue pairing in advanceClock.
     */
    public byte mode = 0;

    /**
     * Zero-based; labels show level + 1, and updateLevelDone stops raising it at 4.
     */
    public byte level = 0;

    /**
     * Only scoreMatch adds to it, and restartLevel keeps it, so it carries over between levels.
     */
    public int score;

    /**
     * Pushes left before the level ends; loadLevel sets it and pushRow decrements it.
     */
    public int movesLeft;

    /**
     * Each label is rebuilt by its update method when its value changes; the paint code only draws
     * it.
     */
    BitmapFont titleLabel;

    BitmapFont scoreLabel;

    BitmapFont movesLabel;

    /**
     * Shown under the game-over text in state 3; it is built from selectedIndex.
     */
    BitmapFont messageLabel;

    /**
     * Score-table slot returned by GameCanvas.insertScore. It is shown 1-based, and a negative value
     * selects the other message text.
     */
    int selectedIndex = -1;

    /**
     * Counts level completions after level 4; advanceClock uses it to make queue pairing rarer.
     */
    int comboCount = 0;

    /**
     * Public copy of the redraw region. moveCursor sets it together with clipRect, but its
     * fullRedraw and columnDropping branches then widen only these fields and leave clipRect
     * alone.
     */
    public int clipX = 0;

    public int clipY = 0;

    public int clipWidth = 128;

    private Random random = new Random();

    /**
     * Set by pushRow and read by updateGame, which switches to state 3.
     */
    private boolean gameOver = false;

    /**
     * Set by pushRow when movesLeft runs out; updateGame clears it when it starts state 4.
     */
    private boolean levelDone = false;

    /**
     * Holds the current match group from findMatches, or every gem during the level-end fall;
     * updateAnimating recycles them once none is active.
     */
    private BallList fallingGems = new BallList();

    /**
     * Work stack for the flood fill in findMatches; the loop there drains it.
     */
    private Stack searchStack = new Stack();

    public boolean animating = false;

    /**
     * Gems moving down after a match. They are already stored at their new grid cells.
     */
    private Vector dropGems = new Vector();

    /**
     * One bit per column, 1 << column, for the columns that lost gems in the last match;
     * collapseColumns scans only these.
     */
    private int matchMask = 0;

    private boolean dropping = false;

    /**
     * Columns sliding sideways toward the centre, filled by refillColumns.
     */
    private BallList refillGems = new BallList();

    private boolean refilling = false;

    /**
     * Indexed [row][col], with row 0 just above the queue bar; null marks an empty cell.
     */
    public Ball[][] grid;

    /**
     * Gem type, 0 to 3, queued for each column of the next pushed row; paintTileBar draws the
     * revealed part.
     */
    private byte[] columnTypes;

    /**
     * Number of queue tiles revealed so far; a value above cols triggers pushRow.
     */
    private byte columnShift = 0;

    /**
     * Milliseconds not yet turned into revealed tiles.
     */
    private long tickAccumulator = 0L;

    /**
     * Static, so resetClip and resetCursor read whatever the last loaded board set.
     */
    public static int rows;

    public static int cols;

    /**
     * Per-board table: entries 0 and 1 are the background, 2 to 5 are gem types 0 to 3, 6 is the
     * cursor, and 7 is the cursor while a chain resolves.
     */
    private static Image[] tileImages = null;

    public static Image[] normalTiles = null;

    /**
     * Also drawn by paintChoiceDialog, where entries 0 and 1 mark the selected option.
     */
    public static Image[] altTiles = null;

    /**
     * Cursor cell; moveCursor wraps both coordinates around the board.
     */
    private int cursorCol;

    private int cursorRow;

    private boolean cursorVisible = true;

    /**
     * True from a fire press on a gem until the match, drop and slide animations have all ended;
     * while it is set, the queue clock stands still.
     */
    private boolean selectingChain;

    private int tileSize = 14;

    /**
     * Height of the queue bar: one tile plus 2 pixels above and below, because tiles are drawn at
     * boardTop + 2.
     */
    private int rowHeight = tileSize + 4;

    /**
     * Left offset that centres the columns horizontally.
     */
    private int boardX = 0;

    /**
     * Milliseconds per revealed queue tile.
     */
    private int tickInterval = 1000;

    /**
     * Pixels below the board, holding the queue bar and the info bar.
     */
    private int bottomMargin = 44;

    /**
     * Top y of the queue bar, which is also the board's bottom edge.
     */
    private int boardTop = 128 - bottomMargin;

    /**
     * Milliseconds before a held key acts again; lastKey is the held mask from the previous call.
     */
    int repeatTimer = 0;

    int lastKey = 0;

    /**
     * State restored when option 0 of the dialog is confirmed.
     */
    public byte previousState = 0;

    /**
     * 0 loads a level, 1 is play, 2 is a short wait before play, 3 is the game-over message, 4 is
     * the level-end fall and 5 is the dialog.
     */
    public byte state = 0;

    /**
     * Milliseconds spent in the current state; handleInput does not advance it in state 5.
     */
    private long stateTimer;

    /**
     * Option 0 is the upper line, showing strings[2], and option 1 is the lower line, showing
     * strings[1].
     */
    public static byte selectedOption = 0;

    private boolean cursorMoved = false;

    /**
     * Set by pushRow; on the next frame moveCursor redraws the whole board, and both bars are
     * repainted.
     */
    private boolean settling = false;

    /**
     * Set when a new queue tile is revealed, so paintTileBar repaints only that tile.
     */
    private boolean columnDropping = false;

    /**
     * Set by scoreMatch so the info bar shows the new score.
     */
    private boolean fullRedraw = true;

    /**
     * Requests a full-board repaint; it is cleared after a paint in state 1.
     */
    public boolean dirty = false;

    /**
     * Cursor cell at the last paint, as column then row; moveCursor spans the redraw region from
     * it to the new cell.
     */
    private int[] cursorPos = {0, 0};

    /**
     * x, y, width and height passed to setClip by paintBoard.
     */
    private int[] clipRect = {0, 0, 0, 0};

    /**
     * Column minimum, column maximum, row minimum and row maximum of the gems that paintGems
     * draws.
     */
    private int[] clipBounds = {0, 0, 0, 0};

    /**
     * A negative score starts fresh in state 0, so the next handleInput loads a random level.
     * Otherwise the board, moves and dimensions are rebuilt from GameCanvas's saved data, and the
     * screen waits in state 2 with previousState taken from GameCanvas.
     */
    public GemBoardScreen(byte level, byte mode, int score) {
        this.level = level;
        this.mode = mode;
        comboCount = 0;
        updateTickInterval();
        stateTimer = 0L;
        gameOver = false;
        levelDone = false;
        if (score < 0) {
            state = 0;
            // This uses whatever the static rows and cols currently hold, since no board has been
            // loaded yet.
            resetCursor();
        } else {
            this.score = score;
            state = 5;
            loadLevel(true);
            previousState = GameCanvas.previousState;
            stateTimer = 0L;
            dirty = true;
            resetClip();
            state = 2;
        }
        // The labels are built after loading, so they show the loaded score and movesLeft.
        updateTitleLabel();
        updateScoreLabel();
        updateMovesLabel();
    }

    /**
     * Each label updater disposes the old BitmapFont before making a new one, so only one label per
     * slot is alive.
     */
    final void updateMessageLabel() {
        if (messageLabel != null) {
            messageLabel.clear();
            messageLabel = null;
        }
        if (selectedIndex >= 0) {
            messageLabel = new BitmapFont(
                    new StringBuffer().append(StringTable.strings[40])
                            .append(1 + selectedIndex).toString(), 0);
        } else {
            messageLabel = new BitmapFont(StringTable.strings[41], 0);
        }
    }

    final void updateTitleLabel() {
        if (titleLabel != null) {
            titleLabel.clear();
            titleLabel = null;
        }
        titleLabel = new BitmapFont(
                new StringBuffer().append(StringTable.strings[19]).append(":")
                        .append(1 + level).toString(), 2);
    }

    final void updateScoreLabel() {
        if (scoreLabel != null) {
            scoreLabel.clear();
            scoreLabel = null;
        }
        scoreLabel = new BitmapFont(
                new StringBuffer().append(StringTable.strings[25]).append(": ")
                        .append(score).toString(), 1);
    }

    final void updateMovesLabel() {
        if (movesLabel != null) {
            movesLabel.clear();
            movesLabel = null;
        }
        movesLabel = new BitmapFont(
                new StringBuffer().append(StringTable.strings[26]).append(": ")
                        .append(movesLeft).toString(), 1);
    }

    private void updateTickInterval() {
        // Base time per revealed queue tile: 650 ms at level 0 and 522 ms at level 4. Every push
        // in pushRow shortens it by another 4 ms until the next level sets it again.
        tickInterval = 650 - level * 32;
    }

    /**
     * States 1 and 5 both draw the board, with state 5 adding the dialog on top; states 2 to 4 put
     * a message box over the board, and state 0 shows only a message.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                paintTitle(g);
                break;
            case 1:
                paintBoard(g);
                break;
            case 2:
                paintCleared(g);
                break;
            case 3:
                paintMessageHint(g);
                break;
            case 4:
                paintTimedMessage(g);
                break;
            case 5:
                paintBoard(g);
                paintChoiceDialog(g);
                break;
            default:
        }
    }

    /**
     * The box is 40 pixels wider than the wider option on each side and 10 pixels taller at top
     * and bottom, centred on (64, 64). The selected option is drawn in style 0 and the other in
     * style 1.
     */
    private void paintChoiceDialog(Graphics g) {
        g.setClip(0, 0, 128, 128);
        BitmapFont label = new BitmapFont(StringTable.strings[1], selectedOption == 1 ? 0 : 1);
        BitmapFont label2 = new BitmapFont(StringTable.strings[2], selectedOption == 0 ? 0 : 1);
        int maxWidth = label.getWidth() > label2.getWidth() ? label.getWidth() : label2.getWidth();
        int lineHeight = label.lineHeight();
        // Height of the header area plus two option lines, with 3-pixel gaps.
        int boxHeight = GameCanvas.contentTop + lineHeight + lineHeight + 3 + 3;
        int boxTop = 64 - (boxHeight >> 1);
        g.setColor(119);
        g.fillRoundRect(64 - (maxWidth >> 1) - 40, boxTop - 10, maxWidth + 40
                        + 40, boxHeight + 10 + 10, 5, 5);
        g.setColor(16777215);
        g.drawRoundRect(64 - (maxWidth >> 1) - 40, boxTop - 10, maxWidth
                        + 40 + 40, boxHeight + 10 + 10, 5, 5);
        BitmapFont headerLabel;
        (headerLabel = new BitmapFont(StringTable.strings[34], 0)).draw(g, 64 - headerLabel
                .getWidth() / 2, boxTop, 20);
        headerLabel.clear();
        g.setColor(16777215);
        // One-pixel divider under the header text.
        g.fillRect(64 - (maxWidth >> 1) - 40, boxTop + 3 + GameCanvas.titleHeight + 3,
                maxWidth + 40 + 40, 1);
        label2.draw(g, 64 - (label2.getWidth() >> 1), boxTop + GameCanvas.contentTop + 6, 20);
        label2.clear();
        label.draw(g, 64 - (label.getWidth() >> 1), boxTop + GameCanvas.contentTop + 6 + 3 + label
                .lineHeight(), 20);
        label.clear();
        // The markers flank the selected line. Anchor 24 (TOP|RIGHT) ends the left marker 8 pixels
        // before the text, and anchor 20 (TOP|LEFT) starts the right one 8 pixels after it.
        if (altTiles[0] != null) {
            int buttonY = boxTop + GameCanvas.contentTop + 6;
            if (selectedOption != 0) {
                buttonY += 3 + label.lineHeight();
            }
            int half = selectedOption == 0 ? label2.getWidth() >> 1
                    : label.getWidth() >> 1;
            g.drawImage(altTiles[selectedOption], 64 - half - 8, buttonY, 24);
            g.drawImage(altTiles[selectedOption], 64 + half + 8, buttonY, 20);
        }
    }

    private void paintMessage(Graphics g, int textId) {
        paintMessageWithLabel(g, textId, null);
    }

    /**
     * The box is as wide as the screen minus one space width per side, and three lines high, or
     * five with a hint. The text sits on the second line and the hint on the fourth, both centred
     * by anchor 17 (TOP|HCENTER). For example, a line height of 10 gives a box 30 high at y 49, or
     * 50 high at y 39.
     */
    private void paintMessageWithLabel(Graphics g, int textId, BitmapFont hint) {
        BitmapFont label = new BitmapFont(StringTable.strings[textId], 0);
        int boxWidth = 128 - 2 * BitmapFont.charWidth(' ', 0);
        int lineHeight;
        int boxHeight = (lineHeight = BitmapFont.lineHeight(0))
                * (hint != null ? 5 : 3);
        int boxX = (128 - boxWidth) / 2;
        int boxY = (128 - boxHeight) / 2;
        g.setClip(0, 0, 128, 128);
        g.setColor(119);
        g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
        g.setColor(16777215);
        g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
        label.draw(g, 64, boxY + lineHeight, 17);
        label.clear();
        if (hint != null) {
            hint.draw(g, 64, boxY + lineHeight * 3, 17);
        }
    }

    private void paintTitle(Graphics g) {
        paintMessage(g, 16);
    }

    private void paintMessageHint(Graphics g) {
        // State 3 shows strings[22] with messageLabel, the score-table text, beneath it.
        paintBoard(g);
        paintMessageWithLabel(g, 22, messageLabel);
    }

    private void paintTimedMessage(Graphics g) {
        paintBoard(g);
        // updateLevelDone only accepts the fire key after the same 3000 ms, so the second text is
        // shown whenever it is waiting for input.
        if (stateTimer < 3000L) {
            paintMessage(g, 23);
        } else {
            paintMessage(g, 0);
        }
    }

    private void paintCleared(Graphics g) {
        paintBoard(g);
        paintMessage(g, 24);
    }

    /**
     * Draws in layers: background, board gems, falling gems, title, cursor, then the two bars when
     * flagged. The bars lie outside the board clip and set their own clip.
     */
    private void paintBoard(Graphics g) {
        g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2],
                this.clipRect[3]);
        paintBackground(g);
        paintGems(g);
        if (animating) {
            paintFallingGems(g);
        }
        if (state != 4) {
            // Right-aligned at x 127 by anchor 24; hidden during the level-end fall.
            titleLabel.draw(g, 127, 2, 24);
        }
        paintCursor(g);
        if (dirty || fullRedraw || settling) {
            paintInfoBar(g);
        }
        if (dirty || columnDropping || settling) {
            paintTileBar(g);
        }
        // Only in state 1 are the flags and the clip cleared after a paint, so each frame redraws
        // only what moveCursor marks next; until then the clip is empty.
        if (state == 1) {
            cursorMoved = true;
            settling = false;
            columnDropping = false;
            fullRedraw = false;
            dirty = false;
            clipWidth = 0;
            clipY = 0;
            clipX = 0;
            this.clipRect[3] = 0;
            clipRect[2] = 0;
            clipRect[1] = 0;
            clipRect[0] = 0;
            this.clipBounds[3] = 0;
            clipBounds[2] = 0;
            clipBounds[1] = 0;
            clipBounds[0] = 0;
        }
    }

    /**
     * releaseBoard nulls tileImages, so nothing is drawn between boards. After loadLevel, both
     * entries hold GameCanvas.backgroundImage.
     */
    private void paintBackground(Graphics g) {
        if (tileImages == null) {
            return;
        }
        if (state != 4) {
            if (tileImages[1] != null) {
                g.drawImage(tileImages[1], 0, 0, 20);
            }
        } else if (tileImages[0] != null) {
            g.drawImage(tileImages[0], 0, 0, 20);
        }
    }

    /**
     * Fills from the bottom of the queue bar to the screen bottom, then draws the score
     * left-aligned at x 2 and the moves right-aligned at x 126, centred vertically. In mode 0,
     * barTop is 84 + 18 = 102, which leaves a 26-pixel band.
     */
    private void paintInfoBar(Graphics g) {
        int barTop = this.boardTop + this.rowHeight;
        System.out.println(new StringBuffer().append(" y0=")
                .append(barTop).toString());
        g.setColor(4999020);
        if (dirty) {
            g.setClip(0, barTop, 128, 128 - barTop);
            g.fillRect(0, barTop, 128, 128 - barTop);
        } else {
            g.setClip(0, barTop, 128, 128 - barTop);
            g.fillRect(0, barTop, 128, 128 - barTop);
        }
        int textY = (barTop + 128 - scoreLabel.lineHeight()) / 2;
        scoreLabel.draw(g, 2, textY, 20);
        movesLabel.draw(g, 126, textY, 24);
    }

    private void paintTileBar(Graphics g) {
        // Revealed tiles, capped at the number of columns.
        int min = Math.min(columnShift, columnTypes.length);
        // A full bar repaint draws the background and 1-pixel lines at top and bottom. On a
        // reveal, only the newest tile's cell, at index min - 1, is clipped.
        if (dirty | settling) {
            g.setColor(788236);
            g.setClip(0, this.boardTop, 128, this.rowHeight);
            g.fillRect(0, this.boardTop, 128, this.rowHeight);
            g.setColor(16777215);
            g.fillRect(0, this.boardTop, 128, 1);
            g.fillRect(0, this.boardTop + this.rowHeight - 1, 128, 1);
        } else if (columnDropping) {
            g.setClip(this.boardX + this.tileSize * (min - 1),
                    this.boardTop + 2, this.tileSize, this.tileSize);
        }
        int x = this.boardX;
        for (int col = 0; col < min; col++) {
            g.drawImage(tileImages[2 + columnTypes[col]], x,
                    this.boardTop + 2, 20);
            x += this.tileSize;
        }
    }

    /**
     * Column-major walk; only gems inside clipBounds are drawn.
     */
    private void paintGems(Graphics g) {
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                Ball ball;
                if ((ball = grid[row][col]) != null) {
                    // only cells inside the current redraw region are drawn
                    if (ball.row >= clipBounds[0]
                            && ball.row <= clipBounds[1]) {
                        if (ball.col >= clipBounds[2]
                                && ball.col <= clipBounds[3]) {
                            // Anchor 36 is BOTTOM|LEFT, so ball.py is the bottom edge of the gem.
                            g.drawImage(tileImages[2 + ball.type],
                                    this.boardX + ball.px, ball.py,
                                    36);
                        }
                    }
                }
            }
        }
    }

    /**
     * Row 0 is drawn just above the bottom margin. In mode 0, row 0 is at y 70 and row 5 at y 0.
     * The painted cell is recorded in cursorPos for the next redraw region.
     */
    private void paintCursor(Graphics g) {
        if (cursorVisible) {
            if (state == 1) {
                int x = this.boardX + cursorCol * tileSize;
                int y = 128 - bottomMargin - cursorRow * tileSize - tileSize;
                if (!dirty) {
                    g.setClip(x, y, tileSize, tileSize);
                }
                g.drawImage(selectingChain ? tileImages[7] : tileImages[6],
                        x, y, 20);
                cursorPos[0] = cursorCol;
                cursorPos[1] = cursorRow;
            }
        }
    }

    /**
     * Input handling for the state 5 dialog. One key group toggles the option. Confirming option 0
     * returns to the state saved in previousState, and option 1 calls GameCanvas.startGame(false).
     */
    protected final void handleKey(int keys) {
        // 33283 is 32770 | 513, the two row-moving masks of moveCursor, so those keys toggle the
        // option; 4240 is the confirm mask, the same one that starts a match.
        if ((keys & 33283) != 0) {
            if (selectedOption == 0) {
                selectedOption = 1;
            } else {
                selectedOption = 0;
            }
        } else if ((keys & 4240) != 0) {
            if (selectedOption == 0) {
                // Resumes the state from before the dialog with a fresh timer and a full repaint.
                state = previousState;
                stateTimer = 0L;
                dirty = true;
                resetClip();
                GameCanvas.showMessage(null, StringTable.strings[34]);
            } else {
                state = 2;
                GameCanvas.startGame(false);
            }
        }
    }

    /**
     * Every frame in state 4 repaints the whole board and advances the fall; fire is accepted only
     * after 3000 ms in the state.
     */
    protected final void updateLevelDone(int elapsed, int pressed) {
        dirty = true;
        resetClip();
        if (animating) {
            updateAnimating(elapsed);
        }
        if (stateTimer >= 3000L) {
            if ((pressed & 4240) != 0) {
                // Levels stop at 4. Beyond that each pass raises comboCount instead, and
                // GameCanvas.maxLevel keeps the highest level reached.
                if (level < 4) {
                    level++;
                } else {
                    comboCount++;
                }
                if (GameCanvas.maxLevel < level) {
                    GameCanvas.maxLevel = level;
                }
                GameCanvas.levelIndex = level;
                updateTickInterval();
                updateTitleLabel();
                // State 0 makes the next handleInput call restartLevel for the new level, keeping
                // the score.
                state = 0;
                stateTimer = 0L;
            }
        }
    }

    /**
     * Builds a fresh random board for the current level, rather than the saved one, and waits in
     * state 2.
     */
    protected final void restartLevel() {
        SoundPlayer.pause();
        loadLevel(false);
        updateMovesLabel();
        state = 2;
        stateTimer = 0L;
        dirty = true;
        resetClip();
    }

    /**
     * Starts play once state 2 has lasted more than 1000 ms.
     */
    protected final void onIdleTimeout() {
        if (stateTimer > 1000L) {
            state = 1;
            stateTimer = 0L;
            dirty = true;
            resetClip();
        }
    }

    /**
     * In state 3, after 500 ms, the fire bit 16 (also part of mask 4240) calls
     * GameCanvas.startGame(true).
     */
    protected final void onFireTap(int keys) {
        if (stateTimer > 500L && (keys & 16) != 0) {
            stateTimer = 0L;
            GameCanvas.startGame(true);
        }
    }

    protected final void updateGame(int elapsed, int held, int pressed,
            int released) {
        // The pause key is checked before gameOver and levelDone, so pausing always wins
        // that frame.
        if ((pressed & 32) != 0) {
            previousState = state;
            selectedOption = 0;
            state = 5;
            stateTimer = 0L;
            dirty = true;
            resetClip();
            GameCanvas.showMessage(StringTable.strings[3], null);
        } else if (gameOver) {
            state = 3;
            stateTimer = 0L;
            SoundPlayer.play(3);
            selectedIndex = GameCanvas.insertScore(score);
            updateMessageLabel();
            dirty = true;
            resetClip();
            GameCanvas.showMessage(StringTable.strings[1], null);
        } else if (levelDone) {
            levelDone = false;
            state = 4;
            stateTimer = 0L;
            SoundPlayer.play(2);
            // Every gem leaves the grid and falls as the state 4 animation.
            startFall();
        } else {
            moveCursor(elapsed, held, pressed, released);
        }
    }

    /**
     * stateTimer is frozen in state 5, so the waits in states 2 to 4 continue where they stopped
     * after the dialog closes.
     */
    protected final void handleInput(int elapsed, int held, int pressed,
            int released) {
        if (state != 5) {
            stateTimer += elapsed;
        }
        switch (state) {
            case 0:
                restartLevel();
                break;
            case 1:
                updateGame(elapsed, held, pressed, released);
                break;
            case 2:
                onIdleTimeout();
                break;
            case 3:
                onFireTap(pressed);
                break;
            case 4:
                updateLevelDone(elapsed, pressed);
                break;
            case 5:
                handleKey(pressed);
        }
    }

    /**
     * The second argument is the held-key mask compared for repeat, and the third is the
     * pressed-key mask checked for fire.
     */
    protected final void moveCursor(long elapsed, int keys, int pressed,
            int released) {
        // key repeat: a held key only acts again after 400 ms
        if (keys == lastKey) {
            if (repeatTimer > 0) {
                repeatTimer = (int) (repeatTimer - elapsed);
                keys = 0;
            } else {
                repeatTimer = 400;
            }
        } else {
            lastKey = keys;
            repeatTimer = 400;
        }
        // Each key group moves one cell and wraps. On a wrap cursorPos is left unchanged, so the
        // region spans the whole row or column: with 9 columns, stepping left from 0 lands on 8
        // and the span covers 0 to 8. On a normal step after a paint, cursorPos moves one cell the
        // opposite way, so the span covers three cells.
        if ((keys & 2052) != 0) {
            if (--cursorCol < 0) {
                cursorCol = cols - 1;
            } else {
                cursorPos[0]++;
            }
            cursorMoved = true;
        } else if ((keys & 8200) != 0) {
            if (++cursorCol >= cols) {
                cursorCol = 0;
            } else {
                cursorPos[0]--;
            }
            cursorMoved = true;
        } else if ((keys & 32770) != 0) {
            if (--cursorRow < 0) {
                cursorRow = rows - 1;
            } else {
                cursorPos[1]++;
            }
            cursorMoved = true;
        } else if ((keys & 513) != 0) {
            if (++cursorRow >= rows) {
                cursorRow = 0;
            } else {
                cursorPos[1]--;
            }
            cursorMoved = true;
        }
        // Only the row coordinate of cursorPos is clamped at 0.
        if (cursorPos[1] < 0) {
            cursorPos[1] = 0;
        }
        // A chain ends once no match, drop or slide animation is running. This check comes before
        // the fire check, so a press in the same call can start a new chain.
        if (selectingChain && !animating && !dropping && !refilling) {
            selectingChain = false;
        }
        if ((pressed & 4240) != 0) {
            if (!selectingChain) {
                selectingChain = true;
                findMatches();
            }
        }
        // While a chain resolves, its three phases are advanced and the queue clock stands still;
        // otherwise the clock runs.
        if (selectingChain) {
            if (animating) {
                updateAnimating((int) elapsed);
                dirty = true;
                resetClip();
            }
            if (dropping) {
                updateDropping((int) elapsed);
                dirty = true;
                resetClip();
            }
            if (refilling) {
                updateRefilling((int) elapsed);
                dirty = true;
                resetClip();
            }
        } else {
            advanceClock((int) elapsed);
        }
        // A partial region is computed only when no full repaint is pending; after a push
        // (settling), the whole board is redrawn.
        if (!dirty) {
            if (settling) {
                resetClip();
            } else {
                // The region covers the cells between the last painted cursor cell and the new
                // one, with y measured up from the bottom margin. For example, in mode 0 a painted
                // column of 5 and a cursor column of 3 give x = 1 + 42 = 43 and width 3 × 14 = 42.
                if (cursorCol > cursorPos[0]) {
                    clipRect[0] = clipX = boardX + cursorPos[0] * tileSize;
                    clipRect[2] = clipWidth = (cursorCol - cursorPos[0] + 1) * tileSize;
                    clipBounds[0] = cursorPos[0];
                    clipBounds[1] = cursorCol;
                } else {
                    clipRect[0] = clipX = boardX + cursorCol * tileSize;
                    clipRect[2] = clipWidth = (cursorPos[0] - cursorCol + 1) * tileSize;
                    clipBounds[0] = cursorCol;
                    clipBounds[1] = cursorPos[0];
                }
                if (cursorRow > cursorPos[1]) {
                    clipRect[1] = clipY = 128 - bottomMargin - cursorRow * tileSize - tileSize;
                    clipRect[3] = (cursorRow - cursorPos[1] + 1) * tileSize;
                    clipBounds[2] = cursorPos[1];
                    clipBounds[3] = cursorRow;
                } else {
                    clipRect[1] = clipY = 128 - bottomMargin - cursorPos[1] * tileSize - tileSize;
                    clipRect[3] = (cursorPos[1] - cursorRow + 1) * tileSize;
                    clipBounds[2] = cursorRow;
                    clipBounds[3] = cursorPos[1];
                }
                // After a score, the public region is widened to the full screen width; unless
                // settling, animating or cursorMoved is set, clipY is moved down to the queue bar.
                if (fullRedraw) {
                    clipX = 0;
                    clipWidth = 128;
                    if (settling || animating || cursorMoved) {
                        return;
                    }
                    clipY = 128 - bottomMargin;
                } else {
                    // Index of the newest revealed tile: columnShift - 1, or cols - 2 once all are
                    // revealed, and never below 0. If the cursor moved, the x span is stretched to
                    // include that tile; otherwise it is limited to that tile, starting 2 pixels
                    // below the board's bottom edge.
                    if (columnDropping) {
                        int index;
                        if ((index = columnShift < columnTypes.length ? columnShift
                                - 1
                                : columnTypes.length - 2) < 0) {
                            index = 0;
                        }
                        if (animating) {
                            return;
                        }
                        if (cursorMoved) {
                            int target = boardX + index * tileSize;
                            if (clipX > target) {
                                clipWidth += clipX - target;
                                clipX = target;
                            } else if (clipX + clipWidth < target + tileSize) {
                                clipWidth = target + tileSize - clipX;
                            }
                        } else {
                            clipX = boardX + index * tileSize;
                            clipWidth = tileSize;
                            clipY = 128 - bottomMargin + 2;
                        }
                    }
                }
            }
        } else {
            resetClip();
        }
    }

    /**
     * Covers the board area only, height 128 - bottomMargin, and every cell. The bars are handled
     * by their own setClip calls.
     */
    public final void resetClip() {
        clipY = 0;
        clipX = 0;
        clipRect[1] = 0;
        clipRect[0] = 0;
        clipWidth = 128;
        clipRect[2] = 128;
        this.clipRect[3] = 128;
        this.clipRect[3] -= bottomMargin;
        clipBounds[0] = 0;
        clipBounds[1] = cols - 1;
        clipBounds[2] = 0;
        clipBounds[3] = rows - 1;
    }

    /**
     * Pushes the queued row in at the bottom. If the top row already holds any gem, it sets
     * gameOver instead and moves nothing, which updateGame turns into the score screen.
     */
    private void pushRow() {
        settling = true;
        // Tested before the move: the second-highest row becomes the top row after the push, so it
        // picks sound 1 when it held a gem and sound 4 otherwise.
        int rowAboveFilled = 0;
        for (int col = 0; col < cols; col++) {
            if (grid[rows - 2][col] != null) {
                rowAboveFilled = 1;
                break;
            }
        }
        // Game over returns before movesLeft changes.
        for (int col = 0; col < cols; col++) {
            if (grid[rows - 1][col] != null) {
                gameOver = true;
                return;
            }
        }
        movesLeft--;
        updateMovesLabel();
        // When the last move is used up, levelDone makes updateGame start the state 4 fall.
        if (movesLeft <= 0) {
            levelDone = true;
        } else {
            // Each push shortens the interval; at level 0, five pushes bring it from 650 to 630
            // ms.
            tickInterval -= 4;
            // push every column up one row and insert the queued row at the bottom
            for (byte col = 0; col < cols; col++) {
                // Copying from rows - 2 downward moves each cell up before it is overwritten. The
                // top row was just found empty, so no gem is lost, and py drops by one tile to
                // move each gem up the screen.
                for (byte row = (byte) (rows - 2); row >= 0; row--) {
                    Ball ball = grid[row][col];
                    grid[row + 1][col] = ball;
                    if (ball != null) {
                        ball.col++;
                        ball.py -= tileSize;
                    }
                }
                // The new bottom gem takes the queued type of its column.
                grid[0][col] = Ball.obtain((byte) 0, col, columnTypes[col]);
            }
            SoundPlayer.play(rowAboveFilled != 0 ? 1 : 4);
        }
    }

    private void advanceClock(int elapsed) {
        tickAccumulator += elapsed;
        // Strictly greater, and several intervals can count at once: with an interval of 650, 1400
        // accumulated ms reveal two tiles and leave 100.
        if (tickAccumulator > tickInterval) {
            columnShift = (byte) (columnShift + tickAccumulator
                    / tickInterval);
            tickAccumulator %= tickInterval;
            // The push comes on the tile after the last column is revealed; with 9 columns, that
            // is the 10th. The new queue types come from abs(nextInt() % 4), which is 0 to 3.
            if (columnShift > cols) {
                pushRow();
                columnShift = 0;
                for (int col = 0; col < cols; col++) {
                    columnTypes[col] = (byte) Math.abs(random
                            .nextInt() % 4);
                }
                // keepCombo is 1 whenever comboCount is 0; otherwise it is 1 only when nextInt() %
                // (comboCount + 1) is 0.
                int keepCombo = comboCount != 0
                        && random.nextInt()
                        % (comboCount + 1) != 0 ? 0 : 1;
                // In mode 0, each column whose second-highest row holds a gem gets the type of the
                // gem now at row 0. That type is copied into the next column to the right, which
                // is then skipped; at the last column, it goes into the column to its left
                // instead.
                if (mode == 0 && keepCombo != 0) {
                    for (int index = 0; index < cols; index++) {
                        if (grid[rows - 2][index] != null) {
                            columnTypes[index] = grid[0][index].type;
                            index++;
                            if (index < cols) {
                                columnTypes[index] = columnTypes[index - 1];
                            } else {
                                index--;
                                columnTypes[index - 1] = columnTypes[index];
                            }
                        }
                    }
                }
            } else {
                // No push yet: one more tile is shown, and columnDropping repaints just it.
                columnDropping = true;
            }
        }
    }

    /**
     * Every dropping gem is updated. Only when none is active does refillColumns start, so
     * sideways sliding waits for the drop to finish.
     */
    private void updateDropping(int elapsed) {
        int allDone = 1;
        int size = dropGems.size();
        for (int idx = 0; idx < size; idx++) {
            Ball ball;
            (ball = (Ball) dropGems.elementAt(idx)).update(elapsed);
            if (allDone != 0 && ball.active) {
                allDone = 0;
            }
        }
        if (allDone != 0) {
            dropGems.removeAllElements();
            dropping = false;
            refillColumns();
        }
    }

    /**
     * When all slides end, the chain's last phase is over and moveCursor can clear selectingChain.
     */
    private void updateRefilling(int elapsed) {
        int allDone = 1;
        int size = refillGems.size();
        for (int idx = 0; idx < size; idx++) {
            Ball ball;
            (ball = (Ball) refillGems.elementAt(idx)).update(elapsed);
            if (allDone != 0 && ball.active) {
                allDone = 0;
            }
        }
        if (allDone != 0) {
            refilling = false;
            refillGems.removeAllElements();
        }
    }

    /**
     * Drives both the match animation and the level-end fall; the gems are already off the grid,
     * so they are recycled once all are inactive.
     */
    private void updateAnimating(int elapsed) {
        int allDone = 1;
        int size = fallingGems.size();
        for (int idx = 0; idx < size; idx++) {
            Ball ball;
            (ball = (Ball) fallingGems.elementAt(idx)).update(elapsed);
            if (allDone != 0 && ball.active) {
                allDone = 0;
            }
        }
        if (allDone != 0) {
            animating = false;
            fallingGems.recycleAll();
        }
    }

    /**
     * Same BOTTOM|LEFT anchor as paintGems, but for gems no longer on the grid.
     */
    private void paintFallingGems(Graphics g) {
        for (int idx = fallingGems.size() - 1; idx >= 0; idx--) {
            Ball ball;
            if ((ball = (Ball) fallingGems.elementAt(idx)) != null) {
                g.drawImage(tileImages[2 + ball.type],
                        this.boardX + ball.px,
                        ball.py, 36);
            }
        }
    }

    /**
     * A group of n scores 2^n below 10 gems and 1024 + 8n from 10 up: 3 gems give 8, 9 give 512
     * and 10 give 1104. Each gem's kick gets its position in the group.
     */
    private void scoreMatch() {
        int size = fallingGems.size();
        score += size < 10 ? 1 << size : 1024 + 8 * size;
        updateScoreLabel();
        fullRedraw = true;
        for (int idx = 0; idx < size; idx++) {
            ((Ball) fallingGems.elementAt(idx)).kick(idx);
        }
    }

    /**
     * Scans only the masked columns upward from row 0, with offset counting the empty cells seen
     * so far. A gem above a gap moves down by that many rows: with rows 0 and 1 empty, a gem at
     * row 2 moves to row 0 with launch(-2). If nothing moves, sliding starts at once.
     */
    private void collapseColumns() {
        dropGems.removeAllElements();
        for (int col = 0; col < cols; col++) {
            if ((matchMask & 1 << col) != 0) {
                byte offset = 0;
                for (int row = 0; row < rows; row++) {
                    Ball ball;
                    if ((ball = grid[row][col]) == null) {
                        offset--;
                    } else if (offset < 0) {
                        grid[row][col] = null;
                        grid[row + offset][col] = ball;
                        ball.launch(offset);
                        dropGems.addElement(ball);
                    }
                }
            }
        }
        if (dropGems.size() > 0) {
            dropping = true;
        } else {
            refillColumns();
        }
    }

    /**
     * A column counts as empty when its row 0 is empty, and columns are packed toward the middle.
     * With 9 columns, mid is 5: columns 5 to 8 move left by the number of empty columns passed,
     * and columns 4 down to 0 move right. For example, an empty column 5 next to a filled column 6
     * moves column 6 into column 5.
     */
    private void refillColumns() {
        refillGems.removeAllElements();
        int mid = 1 + cols >> 1;
        byte offset = 0;
        for (int col = mid; col < cols; col++) {
            if (grid[0][col] == null) {
                offset--;
            } else if (offset != 0) {
                // Moves cells up to the first empty one in that column.
                for (int row = 0; row < rows && grid[row][col] != null; row++) {
                    Ball ball = grid[row][col];
                    grid[row][col + offset] = ball;
                    grid[row][col] = null;
                    ball.slide(offset);
                    refillGems.addElement(ball);
                }
            }
        }
        byte offset2 = 0;
        for (int col = mid - 1; col >= 0; col--) {
            Ball ball;
            if ((ball = grid[0][col]) == null) {
                offset2++;
            } else if (offset2 != 0) {
                for (int row = 0; row < rows && grid[row][col] != null; row++) {
                    Ball ballB = grid[row][col];
                    grid[row][col + offset2] = ballB;
                    grid[row][col] = null;
                    ballB.slide(offset2);
                    refillGems.addElement(ballB);
                }
            }
        }
        if (refillGems.size() > 0) {
            refilling = true;
        }
    }

    /**
     * Recycles every gem still on the grid, empties the work lists and drops the image table, so
     * paintBackground draws nothing until loadLevel runs.
     */
    public final void releaseBoard() {
        tileImages = null;
        if (grid != null) {
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < grid[row].length; col++) {
                    if (grid[row][col] != null) {
                        grid[row][col].recycle();
                    }
                    grid[row][col] = null;
                }
                grid[row] = null;
            }
        }
        grid = null;
        columnTypes = null;
        searchStack.removeAllElements();
        dropGems.removeAllElements();
        refillGems.recycleAll();
        fallingGems.recycleAll();
        System.gc();
    }

    /**
     * The order matters: through tileImages, entries 0 to 3 become gem types 0 to 3 and entries 4
     * and 5 become the two cursor images.
     */
    public static final void loadTiles() {
        normalTiles = new Image[6];
        normalTiles[0] = GameCanvas.loadImage(7547, 196, 0);
        normalTiles[1] = GameCanvas.loadImage(7743, 205, 0);
        normalTiles[2] = GameCanvas.loadImage(7948, 189, 0);
        normalTiles[3] = GameCanvas.loadImage(8137, 186, 0);
        normalTiles[4] = GameCanvas.loadImage(8323, 138, 0);
        normalTiles[5] = GameCanvas.loadImage(8461, 110, 0);
        altTiles = new Image[6];
        altTiles[0] = GameCanvas.loadImage(8571, 164, 0);
        altTiles[1] = GameCanvas.loadImage(8735, 169, 0);
        altTiles[2] = GameCanvas.loadImage(8904, 185, 0);
        altTiles[3] = GameCanvas.loadImage(9089, 184, 0);
        altTiles[4] = GameCanvas.loadImage(9273, 113, 0);
        altTiles[5] = GameCanvas.loadImage(9386, 110, 0);
    }

    /**
     * Empties the entries but keeps the arrays; paintChoiceDialog tests altTiles[0] for null
     * before drawing markers.
     */
    public static final void unloadTiles() {
        if (altTiles != null) {
            for (int idx = 0; idx < altTiles.length; idx++) {
                altTiles[idx] = null;
            }
        }
        if (normalTiles != null) {
            for (int idx = 0; idx < normalTiles.length; idx++) {
                normalTiles[idx] = null;
            }
        }
    }

    /**
     * Always releases the previous board first, then sets the cell metrics from mode, sizes the
     * grid, and fills it from the save or at random.
     */
    private void loadLevel(boolean fromSave) {
        releaseBoard();
        tileImages = new Image[8];
        if (mode == 0) {
            for (int idx = 2; idx < tileImages.length; idx++) {
                tileImages[idx] = normalTiles[idx - 2];
            }
            tileSize = 14;
            bottomMargin = 44;
        } else {
            for (int idx = 2; idx < tileImages.length; idx++) {
                tileImages[idx] = altTiles[idx - 2];
            }
            tileSize = 8;
            bottomMargin = 32;
        }
        boardTop = 128 - bottomMargin;
        rowHeight = tileSize + 4;
        tileImages[0] = GameCanvas.backgroundImage;
        tileImages[1] = tileImages[0];
        if (fromSave) {
            // Saved dimensions are taken as they stand: cols from GameCanvas.gridHeight and rows
            // from GameCanvas.gridWidth.
            cols = GameCanvas.gridHeight;
            rows = GameCanvas.gridWidth;
        } else {
            cols = 128 / tileSize;
            rows = (128 - bottomMargin) / tileSize;
        }
        // Adds a row when the space left above the board exceeds three quarters of a tile. With 5
        // saved rows in mode 0, the leftover is 84 - 70 = 14, and 56 > 42 gives 6 rows; the
        // computed sizes divide exactly, so they get no extra row.
        if ((128 - bottomMargin - rows * tileSize) * 4 > tileSize * 3) {
            rows++;
        }
        Ball.cellSize = tileSize;
        Ball.baseY = 128 - bottomMargin;
        // Shift binds looser than minus: 9 columns of 14 pixels give (128 - 126) >> 1 = 1, and 16
        // columns of 8 pixels give 0.
        boardX = 128 - cols * tileSize >> 1;
        grid = new Ball[rows][cols];
        columnTypes = new byte[cols];
        // Number of initially filled rows, for example 3 + 0 + 1 - 2 = 2 in mode 0 at level 0.
        // Moves are 10 at level 0, 17 at level 3 and 20 at level 4.
        int startRow = (rows >> 1) + level + 1;
        movesLeft = 10 + level * 2 + level / 2;
        if (mode == 0) {
            startRow -= 2;
        }
        if (fromSave) {
            movesLeft = GameCanvas.movesLeft;
            for (byte col = 0; col < cols; col++) {
                byte type = 0;
                for (byte row = 0; row < rows; row++) {
                    // A negative saved value is an empty cell; the queue type is the last stored
                    // type in the column, or 0.
                    if (GameCanvas.boardGrid[row][col] >= 0) {
                        type = GameCanvas.boardGrid[row][col];
                        grid[row][col] = Ball.obtain(row,
                                col, type);
                    } else {
                        grid[row][col] = null;
                    }
                }
                columnTypes[col] = type < 0 ? (byte) 0 : type;
            }
        } else {
            for (byte col = 0; col < cols; col++) {
                byte type = 0;
                for (byte row = 0; row < rows; row++) {
                    if (row < startRow) {
                        // nextInt() % 4 lies between -3 and 3, so negating gives 0 to 3. The
                        // column's queue type ends as the type of its topmost generated gem.
                        if ((type = (byte) (random.nextInt() % 4)) < 0) {
                            type = (byte) -type;
                        }
                        grid[row][col] = Ball.obtain(row, col,
                                type);
                    } else {
                        grid[row][col] = null;
                    }
                }
                columnTypes[col] = type;
            }
        }
        cursorCol = cols >> 1;
        cursorRow = rows >> 1;
        cursorVisible = true;
        selectingChain = false;
        resetCursor();
    }

    /**
     * Unlike resetClip, this clips the full 128-pixel height, resets the partial-redraw flags and
     * syncs cursorPos to the cursor cell.
     */
    public final void resetCursor() {
        cursorMoved = false;
        settling = false;
        columnDropping = false;
        fullRedraw = false;
        dirty = true;
        cursorPos[0] = cursorCol;
        cursorPos[1] = cursorRow;
        clipX = 0;
        clipRect[0] = 0;
        clipY = 0;
        clipRect[1] = 0;
        clipWidth = 128;
        clipRect[2] = 128;
        this.clipRect[3] = 128;
        clipBounds[0] = 0;
        clipBounds[1] = cols - 1;
        clipBounds[2] = 0;
        clipBounds[3] = rows - 1;
    }

    /**
     * Same steps as the pause branch of updateGame, for callers outside the play loop.
     */
    final void openMenu() {
        previousState = state;
        selectedOption = 0;
        state = 5;
        stateTimer = 0L;
        dirty = true;
        resetClip();
        GameCanvas.showMessage(StringTable.strings[3], null);
    }

    final void markDirty() {
        dirty = true;
        resetClip();
    }

    /**
     * Every gem leaves the grid; kick gets col + row, so the argument grows from the bottom-left
     * corner.
     */
    private void startFall() {
        fallingGems.recycleAll();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Ball ball;
                if ((ball = grid[row][col]) != null) {
                    fallingGems.addElement(ball);
                    grid[row][col] = null;
                    ball.kick(col + row);
                }
            }
        }
        animating = true;
    }

    private void findMatches() {
        Ball first;
        // An empty cell under the cursor skips the search and clears selectingChain below.
        if ((first = grid[cursorRow][cursorCol]) != null) {
            byte type = first.type;
            fallingGems.recycleAll();
            searchStack.push(first);
            // flood fill over neighbours of the same type
            while (!searchStack.empty()) {
                Ball ball = (Ball) searchStack.pop();
                // A gem that fallingGems.hit already reports at its cell is skipped, so each gem
                // joins once. The bound checks compare ball.col with rows and ball.row with cols,
                // which fits this class's convention.
                if (fallingGems.hit(ball.col,
                        ball.row)) {
                    continue;
                }
                fallingGems.addElement(ball);
                if (ball.col > 0) {
                    if (grid[ball.col - 1][ball.row] != null) {
                        if (grid[ball.col - 1][ball.row].type == type) {
                            if (!fallingGems.hit(ball.col - 1,
                                    ball.row)) {
                                searchStack.push(grid[ball.col - 1][ball.row]);
                            }
                        }
                    }
                }
                if (ball.row > 0) {
                    if (grid[ball.col][ball.row - 1] != null) {
                        if (grid[ball.col][ball.row - 1].type == type) {
                            if (!fallingGems.hit(ball.col, ball
                                    .row - 1)) {
                                searchStack.push(grid[ball.col][ball.row - 1]);
                            }
                        }
                    }
                }
                if (ball.col < rows - 1) {
                    if (grid[ball.col + 1][ball.row] != null) {
                        if (grid[ball.col + 1][ball.row].type == type) {
                            if (!fallingGems.hit(ball.col + 1,
                                    ball.row)) {
                                searchStack.push(grid[ball.col + 1][ball.row]);
                            }
                        }
                    }
                }
                if (ball.row < cols - 1) {
                    if (grid[ball.col][ball.row + 1] != null) {
                        if (grid[ball.col][ball.row + 1].type == type) {
                            if (!fallingGems.hit(ball.col, ball
                                    .row + 1)) {
                                searchStack.push(grid[ball.col][ball.row + 1]);
                            }
                        }
                    }
                }
            }
            // Three or more gems are cleared from the grid, their columns are recorded in
            // matchMask, and the animation, score and collapse start. Fewer stay on the board, so
            // the list is only emptied, not recycled.
            if (fallingGems.size() >= 3) {
                matchMask = 0;
                for (int idx = 0; idx < fallingGems.size(); idx++) {
                    Ball ball = (Ball) fallingGems.elementAt(idx);
                    grid[ball.col][ball.row] = null;
                    matchMask |= 1 << ball.row;
                }
                animating = true;
                scoreMatch();
                collapseColumns();
                return;
            }
        }
        selectingChain = false;
        fallingGems.removeAllElements();
    }
}
