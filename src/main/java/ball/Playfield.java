package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The well: settled balls in cells as big as one ball picture, the landing of the falling cross,
 * and one step a frame of loose balls dropping and groups of one colour clearing.
 */
public class Playfield {
    /** The rows above the line GameView draws at y = 16; a settled ball there ends the round. */
    private static final int ENTRY_ROWS = 2;
    /**
     * The four side neighbours as pairs of one index: down, up, right, left. There are no
     * diagonals, so only balls touching side by side form a group.
     */
    private static final int[] ROW_STEPS = { 1, -1, 0, 0 }, COLUMN_STEPS = { 0, 0, 1, -1 };
    /** Balls cleared this round, one count per ball colour. */
    int[] stats;
    /**
     * cell is the width of frames[0], and columns and rows drop any remainder. For example, 92 by
     * 128 pixels with 10-pixel pictures gives 9 columns and 12 rows.
     */
    private int left, top, cell, columns, rows;
    private Image[] frames;
    /** Picture index of each settled ball, -1 for an empty cell. */
    private byte[][] cells;
    /** Cells of the group being measured, as row * columns + column. */
    private int[] group;
    /**
     * While true, resolve returns 0, so nothing drops or clears under a cross still in the air.
     */
    private boolean inFlight = false;
    private boolean blocked = false;

    public Playfield(int x, int y, int width, int height, Image[] frames) {
        left = x;
        top = y;
        this.frames = frames;
        cell = frames[0].getWidth();
        columns = width / cell;
        rows = height / cell;
        cells = new byte[rows][columns];
        group = new int[rows * columns];
        // There is one count per picture, so every ball value must index both frames and stats.
        stats = new int[frames.length];
        reset();
    }

    void reset() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                cells[r][c] = -1;
            }
        }
        for (int k = 0; k < stats.length; k++) {
            stats[k] = 0;
        }
        inFlight = false;
        blocked = false;
    }

    /** The centre of the middle column, one row down so the cross's top arm is in the top row. */
    int getEntryX() {
        // With left 2, 9 columns and cell 10, this is 2 + 40 + 5 = 47, the centre of column 4.
        return left + columns / 2 * cell + cell / 2;
    }

    int getEntryY() {
        // With top 0 and cell 10, this is 15, the centre of row 1.
        return top + cell + cell / 2;
    }

    private int columnOf(BallAnimation sprite) {
        return (sprite.getCurrentX() - left) / cell;
    }

    /** Top pixel of the cross's centre ball, from the top of the well. */
    private int topOf(BallAnimation sprite) {
        return sprite.getCurrentY() - cell / 2 - top;
    }

    /**
     * The lowest row the cross's centre may rest in: each ball stays above the top ball of its
     * column, or the floor. Settled columns have no gaps while a cross falls, so this is where it
     * lands from anywhere above.
     */
    private int restingRow(byte[][] grid, int column) {
        // Starting at rows, an empty well gives rows - 2: with 12 rows the centre rests in row 10
        // and the cross fills rows 9 to 11.
        int row = rows;
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                // Centres each grid row on the cross's column: a 1-ball row sits in column, a
                // 3-ball row spans column - 1 to column + 1. c must lie in the well, and canMove
                // keeps it there.
                int c = column + j - (grid[i].length - 1) / 2;
                int stack = 0;
                while (stack < rows && cells[stack][c] < 0) {
                    stack++;
                }
                // Grid row i settles in row + i - 1, which must stay above stack; so row <= stack
                // - i.
                row = Math.min(row, stack - i);
            }
        }
        return row;
    }

    /**
     * True once the falling cross reaches its resting row; its balls then settle in whole rows.
     * A cross that has no room below the entry settles nothing and ends the round.
     */
    boolean hasLanded(BallAnimation sprite) {
        // Set before any check, so resolve waits from the first call of the flight.
        inFlight = true;
        if (sprite.isAnimating()) {
            return false;
        }
        byte[][] grid = sprite.getGrid();
        int column = columnOf(sprite);
        int row = restingRow(grid, column);
        // Not there yet. With resting row 10 and cell 10, it lands once the centre's top pixel
        // reaches 100.
        if (topOf(sprite) < row * cell) {
            return false;
        }
        inFlight = false;
        // The top arm would sit above row 0. Nothing settles, and resolve returns -2 until reset.
        if (row < 1) {
            blocked = true;
            return true;
        }
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                // Row - 1 + i puts the centre grid row in row and the arms beside it.
                cells[row + i - 1][column + j - (grid[i].length - 1) / 2] = grid[i][j];
            }
        }
        return true;
    }

    boolean canMoveLeft(BallAnimation sprite) {
        return canMove(sprite, -1);
    }

    boolean canMoveRight(BallAnimation sprite) {
        return canMove(sprite, 1);
    }

    /** May the falling cross move one column: every ball stays in the well and off the rows it overlaps. */
    private boolean canMove(BallAnimation sprite, int step) {
        // No moves while the cross is still flying in.
        if (sprite.isAnimating()) {
            return false;
        }
        byte[][] grid = sprite.getGrid();
        int column = columnOf(sprite) + step;
        for (int i = 0; i < grid.length; i++) {
            // Top pixel of grid row i: one cell above the centre for i = 0, one below for i = 2.
            int ballTop = topOf(sprite) + (i - 1) * cell;
            for (int j = 0; j < grid[i].length; j++) {
                int c = column + j - (grid[i].length - 1) / 2;
                // Checked before cells is indexed with c.
                if (c < 0 || c >= columns) {
                    return false;
                }
                // One row when the ball is aligned, two when it is between rows. A ball top at 95
                // checks rows 9 and 10; at 90, only row 9. Rows outside the well are skipped.
                for (int r = ballTop / cell; r * cell < ballTop + cell; r++) {
                    if (r >= 0 && r < rows && cells[r][c] >= 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * One step of the board: 0 while a cross falls or loose balls drop a row, the points of the
     * groups cleared, -2 when the round ends, -1 when all is settled with nothing to clear.
     */
    int resolve() {
        // Checked first, so the round stays ended until reset.
        if (blocked) {
            return -2;
        }
        if (inFlight) {
            return 0;
        }
        boolean dropped = false;
        // Going upward, a moved ball is never met again. Each ball falls at most one row per call,
        // and a whole column above a hole moves down together.
        for (int r = rows - 2; r >= 0; r--) {
            for (int c = 0; c < columns; c++) {
                if (cells[r][c] >= 0 && cells[r + 1][c] < 0) {
                    cells[r + 1][c] = cells[r][c];
                    cells[r][c] = -1;
                    dropped = true;
                }
            }
        }
        // Groups are measured only on a board where nothing can drop.
        if (dropped) {
            return 0;
        }
        int points = 0;
        // Fresh each call, so each group is measured once and every cell is visited once.
        boolean[][] seen = new boolean[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (cells[r][c] < 0 || seen[r][c]) {
                    continue;
                }
                byte colour = cells[r][c];
                int n = measureGroup(r, c, seen);
                if (n >= 3) {
                    // 3 balls score 1, each more doubles it: 13 balls score 1024
                    points += 1 << (n - 3);
                    stats[colour] += n;
                    for (int k = 0; k < n; k++) {
                        // The holes this leaves are filled by drops in later calls, which may form
                        // new groups and chain.
                        cells[group[k] / columns][group[k] % columns] = -1;
                    }
                }
            }
        }
        if (points > 0) {
            return points;
        }
        // Checked only after nothing clears, so a clear can still save the round.
        for (int r = 0; r < ENTRY_ROWS; r++) {
            for (int c = 0; c < columns; c++) {
                if (cells[r][c] >= 0) {
                    return -2;
                }
            }
        }
        return -1;
    }

    /** Collects into group the balls of one colour touching (r, c) side by side; returns their count. */
    private int measureGroup(int r, int c, boolean[][] seen) {
        // group serves as the queue of a breadth-first fill. Each cell is marked when queued and
        // never queued twice, so n never exceeds rows * columns. Each call overwrites group.
        byte colour = cells[r][c];
        int n = 0;
        seen[r][c] = true;
        group[n++] = r * columns + c;
        for (int k = 0; k < n; k++) {
            for (int d = 0; d < ROW_STEPS.length; d++) {
                int nr = group[k] / columns + ROW_STEPS[d];
                int nc = group[k] % columns + COLUMN_STEPS[d];
                if (nr >= 0 && nr < rows && nc >= 0 && nc < columns && !seen[nr][nc] && cells[nr][nc] == colour) {
                    seen[nr][nc] = true;
                    group[n++] = nr * columns + nc;
                }
            }
        }
        return n;
    }

    /** The digits of the largest count in stats, at least 1. */
    int getStatsWidth() {
        int max = 0;
        for (int k = 0; k < stats.length; k++) {
            max = Math.max(max, stats[k]);
        }
        int width = 1;
        // For example, 105 gives 3 and 0 gives 1.
        while ((max /= 10) > 0) {
            width++;
        }
        return width;
    }

    void draw(Graphics g) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (cells[r][c] >= 0) {
                    g.drawImage(frames[cells[r][c]], left + c * cell, top + r * cell, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
