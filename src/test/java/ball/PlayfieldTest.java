package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the board, with crosses flown in and dropped as GameView does. */
public class PlayfieldTest {

    /**
     * Five pictures, so five colours and five stats counts.
     */
    private static final Image[] frames = new Image[5];
    private Playfield field;

    @BeforeClass
    public static void host() throws Exception {
        // Image.createImage needs the emulator's MIDP running.
        Host.start("127.0.0.1:1");
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage("/b" + i + ".png");
        }
    }

    @Before
    public void board() {
        // 10-pixel pictures in 92 by 128 give 9 columns and 12 rows, left edge 2.
        field = new Playfield(2, 0, 92, 128, frames);
    }

    /** A cross of the colours top, left, centre, right, bottom that has flown in to the entry. */
    private BallAnimation cross(int... colours) throws Exception {
        BallAnimation cross = new BallAnimation(frames);
        cross.setStartPosition(96, 23);
        cross.setEndPosition(field.getEntryX(), field.getEntryY());
        cross.randomizeGrid();
        // While flying in, a cross neither lands nor moves.
        while (!cross.stepAnimation()) {
            assertFalse(field.hasLanded(cross));
            assertFalse(field.canMoveLeft(cross));
        }
        byte[][] grid = cross.getGrid();
        // Set after the flight, which starts from randomizeGrid.
        grid[0][0] = (byte) colours[0];
        grid[1][0] = (byte) colours[1];
        grid[1][1] = (byte) colours[2];
        grid[1][2] = (byte) colours[3];
        grid[2][0] = (byte) colours[4];
        return cross;
    }

    private void drop(BallAnimation cross) {
        while (!field.hasLanded(cross)) {
            // Each falling step resolves to 0, as inFlight holds resolve back.
            assertEquals("falling", 0, field.resolve());
            cross.stepAnimation();
        }
    }

    /** Resolves until settled: each clear's points, then -1 or -2. */
    private String settle() {
        StringBuilder results = new StringBuilder();
        int result;
        do {
            result = field.resolve();
            if (result != 0) {
                results.append(result).append(' ');
            }
        } while (result >= 0);
        return results.toString().trim();
    }

    /** Row r of the board, a digit a ball, a dot an empty cell. */
    private String row(int r) {
        byte[] cells = ((byte[][]) Host.get(field, "cells"))[r];
        StringBuilder row = new StringBuilder();
        for (byte cell : cells) {
            row.append(cell < 0 ? "." : String.valueOf(cell));
        }
        return row.toString();
    }

    @Test
    public void crossesLandOnTheFloorAndOnBallsAtTheFastestSpeed() throws Exception {
        for (int k = 0; k < 2; k++) {
            BallAnimation cross = cross(0, 1, 2, 3, 4);
            // Nine accelerations reach the fastest speed, where a step can pass a whole cell.
            for (int level = 0; level < 9; level++) {
                cross.accelerate();
            }
            while (!field.hasLanded(cross)) {
                // the bottom ball never reaches into the floor or the first cross's top ball
                assertTrue(cross.getCurrentY() + 15 <= (k == 0 ? 120 : 90));
                cross.stepAnimation();
            }
        }
        assertEquals("....0....", row(6));
        assertEquals("...123...", row(7));
        assertEquals("....4....", row(8));
        assertEquals("....0....", row(9));
        assertEquals("...123...", row(10));
        assertEquals("....4....", row(11));
    }

    @Test
    public void looseBallsDropOneRowAStep() throws Exception {
        drop(cross(0, 1, 2, 3, 4));
        // Both arms, on rows 10 beside empty cells, drop together in one step.
        assertEquals(0, field.resolve());
        assertEquals("....0....", row(9));
        assertEquals("....2....", row(10));
        assertEquals("...143...", row(11));
        assertEquals(-1, field.resolve());
    }

    @Test
    public void groupsOfThreeOrMoreClearAndChain() throws Exception {
        // five of a colour score 4: three score 1, each ball more doubles it
        drop(cross(0, 0, 0, 0, 0));
        assertEquals("4 -1", settle());
        assertEquals(5, field.stats[0]);
        // No three of one colour touch, so nothing clears.
        drop(cross(2, 0, 1, 0, 1));
        assertEquals("-1", settle());
        // the 2s stack to three in the middle column; once cleared, the top 1 drops onto two 1s
        drop(cross(1, 3, 2, 4, 2));
        assertEquals("1 1 -1", settle());
        assertEquals("...3.4...", row(10));
        assertEquals("...0.0...", row(11));
        assertEquals(3, field.stats[1]);
        assertEquals(3, field.stats[2]);
        // reset zeroes stats as well as cells.
        field.reset();
        assertEquals(0, field.stats[0]);
    }

    @Test
    public void movesStopAtTheWallsAndAtBalls() throws Exception {
        BallAnimation cross = cross(0, 1, 2, 3, 4);
        // From entry column 4, three moves left put the left arm in column 0.
        for (int column = 4; column > 1; column--) {
            assertTrue(field.canMoveLeft(cross));
            cross.moveLeft();
        }
        assertFalse(field.canMoveLeft(cross));
        // Six moves right from column 1 put the right arm in column 8.
        for (int column = 1; column < 7; column++) {
            assertTrue(field.canMoveRight(cross));
            cross.moveRight();
        }
        assertFalse(field.canMoveRight(cross));
        drop(cross(0, 1, 2, 3, 4));
        settle();
        // a cross right of the stack may move left while above it, not beside it
        cross = cross(1, 2, 3, 4, 0);
        cross.moveRight();
        cross.moveRight();
        cross.setPosition(cross.getCurrentX(), field.getEntryY() + 20);
        assertTrue(field.canMoveLeft(cross));
        // At y 90 the centre's top is 85, so the arms span rows 8 and 9, and the left arm would
        // move into column 4, where the 0 sits in row 9. At y 35, rows 3 to 5 are clear.
        cross.setPosition(cross.getCurrentX(), field.getEntryY() + 75);
        assertFalse(field.canMoveLeft(cross));
    }

    @Test
    public void theRoundEndsWhenTheEntryRowsFillAndResetEmptiesTheBoard() throws Exception {
        for (int k = 0; k < 4; k++) {
            // The arm colours alternate so no group forms. The fourth cross reaches the entry
            // rows.
            drop(cross(0, 2 + k % 2, 1, 3 - k % 2, 0));
            assertEquals(k < 3 ? "-1" : "-2", settle());
        }
        assertEquals("....0....", row(0));
        // the next cross has no room: it lands at once and changes nothing
        String[] before = { row(0), row(1), row(2) };
        BallAnimation cross = cross(4, 4, 4, 4, 4);
        assertTrue(field.hasLanded(cross));
        assertEquals(-2, field.resolve());
        assertEquals(before[0] + before[1] + before[2], row(0) + row(1) + row(2));

        field.reset();
        // Landing at once only while the well is full shows reset cleared the block as well as the
        // cells.
        assertFalse(field.hasLanded(cross(0, 1, 2, 3, 4)));
        field.reset();
        for (int r = 0; r < 12; r++) {
            assertEquals(".........", row(r));
        }
        assertEquals(-1, field.resolve());
    }
}
