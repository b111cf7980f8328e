/*
 * Drives the running MIDlet through Host with real key presses and checks the game screen by
 * reading private fields through reflection. One start in start() serves every test, and
 * NAME_ASCENDING runs them by their letter prefixes, so each test begins where the previous one
 * stopped: b_ leaves settled balls that d_ counts, and c_ and d_ keep playing the round b_ began.
 * Waits poll live objects, such as the cells array or the falling cross, while the game loop
 * changes them on its own thread.
 */
package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game screen as a player uses it, one MIDlet start for the whole class, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        // The descriptor's server address is loopback port 1; no test here starts a server.
        Host.start("127.0.0.1:1");
    }

    private static int balls() {
        int count = 0;
        // Counts every non-negative cell of the playfield held by GameView, since -1 marks an
        // empty cell.
        for (byte[] row : (byte[][]) Host.get(Host.get(Host.board(), "playfield"), "cells")) {
            for (byte cell : row) {
                count += cell < 0 ? 0 : 1;
            }
        }
        return count;
    }

    /** The threads inside the game loop's run now. */
    private static long loops() {
        // A thread counts once if any frame of its stack is GameLoop.run, so a loop thread
        // sleeping between ticks still counts.
        return Thread.getAllStackTraces().values().stream().filter(trace -> java.util.Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().equals(GameLoop.class.getName()) && f.getMethodName().equals("run"))).count();
    }

    @Test
    public void a_theSplashGivesWayToTheGameScreen() {
        assertSame(CatMID.game, Host.current());
        assertEquals(GameLoop.STATE_STOPPED, Host.state());
    }

    @Test
    public void b_aCrossFliesInMovesTurnsDropsAndSettles() {
        Host.press("SOFT2");
        BallAnimation cross = Host.falling();
        byte[][] grid = cross.getGrid();
        // The colours are written into the cross's own grid, top 0, left 1, centre 2, right 3,
        // bottom 4, so the turn and the landing can be followed by colour.
        grid[0][0] = 0;
        grid[1][0] = 1;
        grid[1][1] = 2;
        grid[1][2] = 3;
        grid[2][0] = 4;
        int x = cross.getCurrentX();
        Host.press("←");
        // The move left shifts x by one cell, 10 pixels.
        assertEquals(x - 10, cross.getCurrentX());
        Host.press("↑");
        // After the turn the ball that was on the right, 3, is on top.
        assertEquals(3, grid[0][0]);
        Host.press("↓");
        // the arms fall beside the bottom ball: 3, 2 and 1 stand in the column left of the middle
        byte[][] cells = (byte[][]) Host.get(Host.get(Host.board(), "playfield"), "cells");
        // cells is the live array, so the wait sees the loop's drops; row 11 columns 2 and 4 fill
        // only after the arms have dropped a row.
        Host.waitFor("the cross to settle", () -> cells[11][2] == 0 && cells[11][4] == 4);
        assertEquals(3, cells[9][3]);
        assertEquals(2, cells[10][3]);
        assertEquals(1, cells[11][3]);
    }

    @Test
    public void c_theMenuFreezesTheRoundWrapsAndCloses() {
        BallAnimation cross = Host.falling();
        Host.press("SOFT1");
        MenuList menu = (MenuList) Host.get(CatMID.game, "menu");
        assertTrue(menu.isOpen());
        // The first sleep lets a tick already under way finish before y is sampled; the second
        // shows that no tick moves the cross while the menu is open.
        Host.sleep(100);
        int y = cross.getCurrentY();
        Host.sleep(300);
        assertEquals(y, cross.getCurrentY());
        Host.press("↑");
        // ↑ from the first item wraps to the last, index 5, and ↓ wraps back to 0.
        assertEquals(5, Host.get(menu, "selectedIndex"));
        Host.press("↓");
        assertEquals(0, Host.get(menu, "selectedIndex"));
        Host.press("SOFT2");
        assertFalse(menu.isOpen());
        assertEquals(GameLoop.STATE_RUNNING, Host.state());
        Host.waitFor("the cross to fall on", () -> cross.getCurrentY() != y);
    }

    @Test
    public void d_theRightSoftKeyPausesAndResumesAndNewGameStartsAfresh() {
        Host.press("SOFT2");
        assertEquals(GameLoop.STATE_PAUSED, Host.state());
        Host.press("SOFT2");
        assertEquals(GameLoop.STATE_RUNNING, Host.state());
        // the thread paused in its sleep leaves, and only the resumed one ticks
        Host.sleep(200);
        // Exactly one thread is inside GameLoop.run after the pause and the resume.
        assertEquals(1, loops());
        assertTrue(balls() > 0);
        Host.menu("新游戏");
        Host.press("SOFT1");
        assertEquals(GameLoop.STATE_RUNNING, Host.state());
        // Starting a new game leaves no ball in the playfield.
        assertEquals(0, balls());
    }

    @Test
    public void e_helpPausesTheRoundAndReturnsToTheGame() {
        Host.menu("帮助");
        Host.press("SELECT");
        HelpForm help = (HelpForm) Host.current();
        assertTrue(((javax.microedition.lcdui.StringItem) Host.get(help, "textItem")).getText().contains("【规则】"));
        // Opening help pauses the loop, and SOFT1 on the help form goes back to the game canvas.
        assertEquals(GameLoop.STATE_PAUSED, Host.state());
        Host.press("SOFT1");
        assertSame(CatMID.game, Host.current());
    }

    @Test
    public void f_settingsRebindAMoveAndTurnTheSoundOff() {
        Host.menu("设置");
        Host.press("SOFT1");
        assertTrue(Host.current() instanceof KeyConfigCanvas);
        // This key sequence binds the left move to key 4 and turns the sound off, as the asserts
        // check; the last SOFT1 leaves for the game screen.
        Host.press("SOFT2", "4", "SOFT2", "↑", "SOFT2", "SOFT1");
        assertFalse(KeyConfigCanvas.soundOn);
        assertSame(CatMID.game, Host.current());
        // SOFT2 sets the round going so that falling() has a cross to return.
        Host.press("SOFT2");
        BallAnimation cross = Host.falling();
        int x = cross.getCurrentX();
        Host.press("←");
        // ← no longer moves the cross; key 4 now moves it one cell left.
        assertEquals(x, cross.getCurrentX());
        Host.press("4");
        assertEquals(x - 10, cross.getCurrentX());
    }
}
