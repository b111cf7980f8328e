/*
 * Runs GameServer's HTTP server on a free port inside the test JVM and points the MIDlet at it,
 * then checks the recommendation form and the online ranking against it. Tests run in name order
 * on one start: a_ and b_ need the server up, and c_ stops it for good. Status texts are compared
 * as escaped string constants, and answer() polls the form's status item until it no longer shows
 * SENDING, since requests finish after the key press has returned.
 */
package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

/** The online ranking and the recommendation against the server stand-in, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take any free port; that port then goes into the descriptor.
        server = GameServer.start(0);
        Host.start("127.0.0.1:" + server.getAddress().getPort());
    }

    private static RecommendForm recommend() {
        Host.menu("推荐给朋友");
        Host.press("SOFT1");
        return (RecommendForm) Host.current();
    }

    private static String status(RecommendForm form) {
        // SOFT1 sends the form; the status is read only once the answer is in.
        Host.press("SOFT1");
        return answer(form);
    }

    /** The form's status once the request sent, if any, has had its answer. */
    private static String answer(RecommendForm form) {
        StringItem status = (StringItem) Host.get(form, "statusItem");
        // Any status other than SENDING is final, whether a refusal by the form, the server's
        // reply or a network failure.
        Host.waitFor("the answer", () -> !status.getText().equals(SENDING));
        return status.getText();
    }

    private static final String SENDING = "\u6b63\u5728\u53d1\u9001\u6570\u636e....";

    private static RankCanvas ranking() {
        RankCanvas ranking = (RankCanvas) Host.current();
        Host.waitFor("the ranking", () -> Host.get(ranking, "phase").equals(2));
        return ranking;
    }

    @Test
    public void a_aRecommendationNeedsBothNumbersAndTheServersYes() throws Exception {
        RecommendForm form = recommend();
        // With ten digits in the first field, and then eleven, the form refuses with two different
        // messages.
        Host.type("1381234567");
        assertEquals("\u9700\u8981\u60a8\u670b\u53cb\u7684\u624b\u673a\u53f7", status(form));
        Host.type("8");
        assertEquals("\u9700\u8981\u60a8\u7684\u624b\u673a\u53f7", status(form));
        Host.press("↓");
        Host.type("13900000000");
        // With eleven digits in each field the server accepts, and its reply ends with the first
        // field's number.
        assertEquals("\u6210\u529f\u63a8\u8350\u5230" + "13812345678", status(form));
        // twelve digits pass the form, not the server
        Host.press("↑");
        Host.type("9");
        assertEquals("\u63a8\u8350\u5931\u8d25!", status(form));
        // a server that doesn't answer leaves the form waiting, not the keys
        String address = KeyConfigCanvas.serverAddress;
        // A loopback socket with backlog 1 that never accepts: the connection can be made but no
        // reply comes until the socket is closed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            KeyConfigCanvas.serverAddress = "127.0.0.1:" + silent.getLocalPort();
            // should the press wait for the answer, it returns only when the server goes away
            Thread away = new Thread(() -> {
                Host.sleep(5000);
                try {
                    silent.close();
                } catch (IOException e) {
                }
            });
            // A daemon thread never keeps the JVM alive; after 5 seconds it closes the socket,
            // which ends the pending request.
            away.setDaemon(true);
            away.start();
            Host.press("SOFT1");
            // press has come back through its event-queue waits while the request is still
            // pending, so the status still shows SENDING.
            assertEquals(SENDING, ((StringItem) Host.get(form, "statusItem")).getText());
        } finally {
            // Restored even when an assert fails, so later tests reach the test server again.
            KeyConfigCanvas.serverAddress = address;
        }
        // Once the socket closes, the pending request ends in the network failure message.
        assertEquals("\u63a5\u5165\u7f51\u7edc\u5931\u8d25!", answer(form));
        Host.press("SOFT2");
        assertSame(CatMID.game, Host.current());
    }

    @Test
    public void b_theRankingShowsTheScoresSentSoFar() throws Exception {
        Host.playRound();
        ScoreTest.form();
        Host.type("amy");
        // The form must already hold an accepted phone number here, since SOFT1 goes straight to
        // the ranking with only the nickname typed.
        Host.press("SOFT1");
        RankCanvas ranking = ranking();
        int score = Host.board().getScore();
        assertTrue((Boolean) Host.get(ranking, "loaded"));
        // The player's own entry comes back with a leading *, and the ranking also reports the
        // day's count and the player's day and best ranks.
        assertEquals("*amy", ((String[]) Host.get(ranking, "names"))[0]);
        assertEquals(score, ((int[]) Host.get(ranking, "scores"))[0]);
        assertEquals(1, Host.get(ranking, "dailyCount"));
        assertEquals(1, Host.get(ranking, "myDayRank"));
        assertEquals(1, Host.get(ranking, "bestRank"));
        assertEquals(score, Host.get(ranking, "bestScore"));
        Host.press("↓");
        assertEquals(1, Host.get(ranking, "scrollOffset"));
        Host.press("5");

        // A direct GET stores a score one higher for bob; reading header 0 makes the request go
        // out and waits for its answer.
        new URL("http://127.0.0.1:" + server.getAddress().getPort()
                + "/kjava/kjava.asp?GD=002002&ID=bob&SC=" + (score + 1)).openConnection().getHeaderField(0);
        Host.menu("排行榜");
        Host.press("SOFT1");
        ranking = ranking();
        // bob now leads without a star, amy is second, and the best rank falls to 2.
        assertEquals("bob", ((String[]) Host.get(ranking, "names"))[0]);
        assertEquals("*amy", ((String[]) Host.get(ranking, "names"))[1]);
        assertEquals(2, Host.get(ranking, "bestRank"));
        Host.press("5");
        assertSame(CatMID.game, Host.current());
    }

    @Test
    public void c_withTheServerDownBothTellOfTheNetwork() {
        // stop(0) closes the server at once; from here on every request fails to connect.
        server.stop(0);
        RecommendForm form = recommend();
        Host.type("13812345678");
        assertEquals("\u63a5\u5165\u7f51\u7edc\u5931\u8d25!", status(form));
        Host.press("SOFT2");
        Host.menu("排行榜");
        Host.press("SOFT1");
        // loaded stays false when no scores arrive, while ranking() still returns once phase 2 is
        // reached.
        assertFalse((Boolean) Host.get(ranking(), "loaded"));
    }
}
