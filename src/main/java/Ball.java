/*
 * Pooled balls that sit on a grid cell and move between cells. obtain reuses or creates a ball
 * placed at its cell. kick, launch or slide sets a velocity, acceleration and target and activates
 * the ball. update then integrates in 16.16 fixed point until the target is passed, snaps the ball
 * to the cell and deactivates it. x comes from row and y = baseY - col * cellSize, so both statics
 * must be set before obtain.
 */
import java.util.Vector;

final class Ball {
    // данные общие для всех мячей
    
    public static int cellSize = 0;
    public static int baseY = 0;
    
    private final static int[] KICK_X = { 3, -3, 5, 0, -2, 5, -5 };
    private final static int[] KICK_Y = { -50, -30, 10, -40, -20, -25, -10 };
    
    private final static int ACCEL = Fixed.fromInt(64);
    
    public byte type, col, row;

    public int px, py;

    public boolean active;

    private int vx, vy;

    private int posX, posY;

    private int accX = ACCEL, accY = ACCEL;

    private byte targetRow = -1, targetCol = -1;
    
    
    private static Vector pool = null;

    public static final Ball obtain(byte col, byte row, byte type) {
        Ball res;
        
        if (pool == null) {
            pool = new Vector();
        }
        
        if (pool.isEmpty()) {
            res = new Ball(col, row, type);
        }
        else {
            res = (Ball) pool.elementAt(pool.size() - 1);
            pool.removeElementAt(pool.size() - 1);
            
            res = res.reset(col, row, type);
        }
        
        return res;
    }
    
    /**
     * Balls come only from obtain, which creates the pool, so the pool exists here; recycle each
     * ball once, or obtain may hand the same object out twice.
     */
    public final void recycle() {
        pool.addElement(this);
    }
    
    private Ball reset(byte col, byte row, byte type) {
        this.type = type;
        this.col = col;
        this.row = row;
        px = row * cellSize;
        py = baseY - col * cellSize;

        vx = vy = 0;
        targetRow = targetCol = -1;
        
        return this;
    }

    private Ball(byte col, byte row, byte type) {
        this.type = type;
        this.col = col;
        this.row = row;
        px = row * cellSize;
        py = baseY - col * cellSize;

        vx = vy = 0;
    }

    final boolean isAt(int col, int row) {
        return this.col == col && this.row == row;
    }

    public final void update(int elapsedMs) {
        if (!active) {
            return;
        }

        int vx1 = vx, vy1 = vy;

        // Time step in units of 512 ms as fixed point: 16 ms gives 16/512 = 0.03125, which is
        // 2048.
        int t = Fixed.div(Fixed.fromInt(elapsedMs), Fixed.fromInt(512));

        vx += Fixed.mul(accX, t);
        // Trapezoid rule: position moves by the average of the old and new velocity times t.
        posX += Fixed.mul(vx1 + vx, t) >> 1;

        vy += Fixed.mul(accY, t);
        posY += Fixed.mul(vy1 + vy, t) >> 1;

        px = Fixed.toInt(posX);
        py = Fixed.toInt(posY);

        if (targetRow >= 0) {
            if ((targetRow < row && px < targetRow * cellSize) ||
                (targetRow > row && px > targetRow * cellSize)) {
                row = targetRow;
                px = row * cellSize;
                active = false;
                
                return;
            }
        }

        // With no column target (-1) the limit is one cell below baseY, so a kicked ball stops
        // there with col set to -1.
        if (py > baseY - targetCol * cellSize) {
            col = targetCol;
            py = baseY - targetCol * cellSize;
            active = false;

            return;
        }
    }

    /**
     * i must be non-negative because Java's % keeps the sign; i = 9 picks entry 2, giving vx 5 and
     * vy 10.
     */
    public final void kick(int i) {
        vx = Fixed.fromInt(KICK_X[i % KICK_X.length]);
        vy = Fixed.fromInt(KICK_Y[i % KICK_Y.length]);

        accX = 0;
        accY = ACCEL;
        targetRow = targetCol = -1;

        posX = Fixed.fromInt(px);
        posY = Fixed.fromInt(py);

        active = true;
    }

    public final void launch(byte targetCol) {
        vx = 0;
        vy = Fixed.fromInt(-col);

        accX = 0;
        accY = ACCEL;
        this.targetRow = -1;
        // The argument is an offset from the current column; the starting upward speed equals the
        // current column number.
        this.targetCol = (byte) (col + targetCol);

        posX = Fixed.fromInt(px);
        posY = Fixed.fromInt(py);

        active = true;
    }

    public final void slide(byte targetRow) {
        vx = Fixed.fromInt(targetRow);
        vy = 0;

        accX = targetRow < 0 ? -ACCEL : ACCEL;
        accY = 0;
        targetCol = -1;
        this.targetRow = (byte) (row + targetRow);

        posX = Fixed.fromInt(px);
        posY = Fixed.fromInt(py);

        active = true;
    }
}
