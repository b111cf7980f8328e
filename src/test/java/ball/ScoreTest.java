/*
 * Plays whole rounds through Host and checks what follows a high score: the submit form's checks,
 * the global and local rankings, and the settings and scores saved at exit and read back by a new
 * GameCanvas. The tests run in name order on one MIDlet start and build on each other: a_ stores
 * the phone number that b_ finds already filled, a_ and b_ put two entries in the local list, and
 * c_ ends the MIDlet, so it has to run last.
 */
package ball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** High scores, the local top 10, keeping data and exit, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("127.0.0.1:1");
    }

    static ScoreSubmitForm form() {
        // The form takes the game screen's place once playRound's round has ended; ServerTest uses
        // this wait too.
        Host.waitFor("the high score form", () -> Host.current() instanceof ScoreSubmitForm);
        return (ScoreSubmitForm) Host.current();
    }

    static String text(Object form, String field) {
        return ((TextField) Host.get(form, field)).getString();
    }

    /** Confirms the form and expects the alert titled so, then dismisses it. */
    private static void refused(ScoreSubmitForm form, String title) {
        // SOFT1 confirms; a refused entry shows an alert, and SOFT2 dismisses it back to the same
        // form.
        Host.press("SOFT1");
        assertEquals(title, ((Alert) Host.current()).getTitle());
        Host.press("SOFT2");
        assertSame(form, Host.current());
    }

    @Test
    public void a_aHighScoreWantsAnElevenDigitPhoneAndAPlainNicknameToUpload() {
        Host.playRound();
        ScoreSubmitForm form = form();
        int score = Host.board().getScore();
        // The round's first cross is all one colour and clears five balls for 4 points, so the
        // score is at least 4.
        assertTrue(score >= 4);
        assertEquals(score + "分", ((StringItem) Host.get(form, "scoreItem")).getText());
        assertEquals(0, ((ChoiceGroup) Host.get(form, "destinationChoice")).getSelectedIndex());
        // The nickname field has focus first; the trailing hyphen makes this a nickname the form
        // refuses.
        Host.type("amy-");
        Host.press("↓");
        // Ten digits: the phone check refuses before the nickname is judged, and only the eleventh
        // digit lets the nickname check run.
        Host.type("1381234567");
        refused(form, "手机号码");
        Host.type("8");
        refused(form, "昵称");
        // The nickname refusal empties that field, so after ↑ moves focus back amy is typed into
        // an empty field.
        assertEquals("", text(form, "nicknameField"));
        Host.press("↑");
        Host.type("amy");
        Host.press("SOFT1");
        // Destination 0 uploads, so the form gives way to the ranking in global mode; the wait for
        // phase 2 lets its load finish.
        RankCanvas ranking = (RankCanvas) Host.current();
        assertTrue((Boolean) Host.get(ranking, "globalMode"));
        Host.waitFor("the ranking to load", () -> Host.get(ranking, "phase").equals(2));
        // The score is also kept first in the game canvas's local list, and the accepted phone
        // number is stored in KeyConfigCanvas.
        assertEquals("amy", ((String[]) Host.get(CatMID.game, "nicknames"))[0]);
        assertEquals(score, ((int[]) Host.get(CatMID.game, "scores"))[0]);
        assertEquals("13812345678", KeyConfigCanvas.phoneNumber);
    }

    @Test
    public void b_savedLocallyTheTopTenShowsInOrderScrollsAndReturns() {
        // Key 5 leaves the ranking for the game screen.
        Host.press("5");
        assertSame(CatMID.game, Host.current());
        Host.playRound();
        ScoreSubmitForm form = form();
        assertEquals("13812345678", text(form, "phoneField"));
        // Three ↓ move focus down to the destination choice, and SELECT picks its second entry,
        // which saves locally.
        Host.press("↓", "↓", "↓", "SELECT");
        assertEquals(1, ((ChoiceGroup) Host.get(form, "destinationChoice")).getSelectedIndex());
        Host.press("SOFT1");
        RankCanvas ranking = (RankCanvas) Host.current();
        assertFalse((Boolean) Host.get(ranking, "globalMode"));
        // Both rounds' scores are now in the local list, highest first.
        assertEquals(2, Host.get(ranking, "entryCount"));
        int[] scores = (int[]) Host.get(ranking, "scores");
        assertTrue(scores[0] >= scores[1] && scores[1] > 0);
        // ↓ and ↑ scroll the list by one entry.
        Host.press("↓");
        assertEquals(1, Host.get(ranking, "scrollOffset"));
        Host.press("↑");
        assertEquals(0, Host.get(ranking, "scrollOffset"));
        Host.press("5");
        assertSame(CatMID.game, Host.current());
    }

    @Test
    public void c_exitSavesWhatTheNextStartRestores() {
        Host.menu("设置");
        // Opens settings and repeats GameTest's sequence: the left move bound to key 4, sound off.
        Host.press("SOFT1", "SOFT2", "4", "SOFT2", "↑", "SOFT2", "SOFT1");
        // Copies are taken so that the values compared after the MIDlet ends are the ones it held
        // at exit.
        String[] labels = ((String[]) Host.get(CatMID.game, "arrowLabels")).clone();
        String[] names = ((String[]) Host.get(CatMID.game, "nicknames")).clone();
        int[] scores = ((int[]) Host.get(CatMID.game, "scores")).clone();
        assertEquals("4", labels[0]);
        Host.menu("退出");
        // push, not press: press would then wait on the display's event queue, which the ending
        // MIDlet may no longer run; the wait below watches CatMID.instance instead.
        Host.push("SOFT1");
        Host.waitFor("the MIDlet to end", () -> CatMID.instance == null);

        // a new start: the settings as the classes first hold them, then the canvas loads
        KeyConfigCanvas.soundOn = true;
        KeyConfigCanvas.uploadScores = true;
        KeyConfigCanvas.phoneNumber = "";
        // Its constructor reads the stored data back over the static settings just reset, so each
        // assert below shows a value that came from storage.
        GameCanvas restarted = new GameCanvas();
        assertArrayEquals(labels, (String[]) Host.get(restarted, "arrowLabels"));
        assertArrayEquals(names, (String[]) Host.get(restarted, "nicknames"));
        assertArrayEquals(scores, (int[]) Host.get(restarted, "scores"));
        assertFalse(KeyConfigCanvas.soundOn);
        assertFalse(KeyConfigCanvas.uploadScores);
        assertEquals("13812345678", KeyConfigCanvas.phoneNumber);
    }
}
