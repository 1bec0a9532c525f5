/*
 * A Vector of Ball objects that reports whether any ball occupies a grid cell, and can hand every
 * ball back to the shared pool while emptying itself from the end.
 */
import java.util.Vector;

final class BallList extends Vector {
    
    public BallList() {
    }

    public final boolean hit(int col, int row) {
        for (int i = 0, j = size(); i < j; i++) {
            if (((Ball)elementAt(i)).isAt(col, row)) {
                return true;
            }
        }

        return false;
    }
    
    public final void recycleAll() {
        while (!isEmpty()) {
            Ball b = (Ball) elementAt(size() - 1);
            removeElementAt(size() - 1);
            b.recycle();
        }
    }
}
