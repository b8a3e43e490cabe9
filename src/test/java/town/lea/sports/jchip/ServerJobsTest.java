package town.lea.sports.jchip;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that go through the timing server, against the replacement server. */
public class ServerJobsTest extends AppTest {
    final File eventFile = new File(J2xxHyperTerm.baseDir + J2xxHyperTerm.eventInfoFileName);

    @Test
    public void authSavesEventAndOffersCategories() throws Exception {
        t.stop();
        t = TestTerminal.start(null);
        t.menu(J2xxHyperTerm.menuCategory);
        t.enterAuth("1", "2", "abc");
        t.waitFor("event shown", () -> t.status().contains("Lea Town AC\nWinter Run"));
        String saved = TestTerminal.read(eventFile.getPath());
        assertTrue(saved, saved.contains("\"organizer\":\"Lea Town AC\""));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        t.clickItem(chooser, 1);
        t.waitForOutput(t.term.getString(R.string.header_category) + "\n5km");
        assertTrue(TestTerminal.read(eventFile.getPath()).contains("\"category\":\"5km\""));
        t.menu(J2xxHyperTerm.menuCategory);
        t.clickItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
        t.waitForOutput(t.term.getString(R.string.notice_category_change) + "\n");
        t.waitForOutput(t.term.getString(R.string.header_category) + "\n10km");
        assertTrue(TestTerminal.read(eventFile.getPath()).contains("\"category\":\"10km\""));
    }

    /** Enters the values and waits for the answer's message and the dialog again. */
    void expectRefusal(String school, String event, String code, int message) throws Exception {
        AlertDialog before = J2xxHyperTerm.schoolDialog;
        t.menu(J2xxHyperTerm.menuAuth);
        t.enterAuth(school, event, code);
        String text = t.term.getString(message);
        t.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertNotSame(before, J2xxHyperTerm.schoolDialog);
        assertTrue(J2xxHyperTerm.schoolDialog.isShowing());
        J2xxHyperTerm.schoolDialog.dismiss();
    }

    @Test
    public void authAnswersAlreadySetAndRefusals() throws Exception {
        t.activate();
        eventFile.delete();
        t.menu(J2xxHyperTerm.menuAuth);
        t.enterAuth("1", "2", "abc");
        String again = t.term.getString(R.string.message_auth_again);
        t.waitFor(again, () -> again.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(t.status().contains("Winter Run"));
        assertFalse(eventFile.exists());

        expectRefusal("9", "9", "abc", R.string.message_ask_input_code);
        expectRefusal("1", "2", "wrong", R.string.message_wrong_code);
        J2xxHyperTerm.device.setTerminalId("another-terminal");
        expectRefusal("1", "2", "abc", R.string.message_fail_auth);
    }

    /** Activates, opens the reader, takes the start time and starts reading. */
    void readUntilStart() throws Exception {
        t.activate();
        t.startRace();
        t.clickMain();
        t.waitForSent("\u00020r0");
    }

    void feedResult(int tag) throws Exception {
        t.feed(Mx7Frames.records(Mx7Frames.record('S', tag, 10, 30, 0, 0), Mx7Frames.record('E', tag, 10, 30, 2, 0)));
        t.waitForOutput("[" + tag + "]");
    }

    @Test
    public void liveResultsReachServerUnlessRebuilding() throws Exception {
        readUntilStart();
        String day = ReaderJobsTest.today();
        t.waitFor("start at server", () -> TestTerminal.server.received().contains("1,2,,START," + day + "100000.000"));
        feedResult(5);
        t.waitFor("result at server", () -> TestTerminal.server.received().contains("1,2,,5," + day + "103001.000"));
        J2xxHyperTerm.rebuildMode = false;
        feedResult(6);
        J2xxHyperTerm.rebuildMode = true;
        feedResult(7);
        t.waitFor("next result at server", () -> TestTerminal.server.received().toString().contains(",7,"));
        assertFalse(TestTerminal.server.received().toString().contains(",6,"));
        assertTrue(TestTerminal.read(t.logPath(J2xxHyperTerm.logFilePrefix, day)).contains(",6,00000006,"));
    }

    @Test
    public void uploadSendsChosenLogAndShowsCounts() throws Exception {
        readUntilStart();
        feedResult(5);
        String day = ReaderJobsTest.today();
        t.waitFor("result at server", () -> TestTerminal.server.received().toString().contains(",5,"));
        t.menu(J2xxHyperTerm.menuUploaded);
        AlertDialog list = (AlertDialog) t.shownFragment().getDialog();
        assertEquals(day, list.getListView().getAdapter().getItem(0));
        t.clickItem(list, 0);
        t.waitForOutput(t.term.getString(R.string.echo_uploaded_end));
        String name = new File(t.logPath(J2xxHyperTerm.logFilePrefix, day)).getName();
        t.waitForOutput(t.term.getString(R.string.echo_filename) + ": " + name);
        t.waitForOutput(t.term.getString(R.string.echo_datanumber) + ": 2");
        t.waitForOutput(t.term.getString(R.string.echo_readdatanumber) + ": 1 / 1");
        t.waitForOutput(t.term.getString(R.string.echo_startdatanumber) + ": 1");
        assertEquals(t.term.getString(R.string.message_uploaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getHostNamesTheHostForPosts() throws Exception {
        System.setProperty("jchip.server", "127.0.0.1:" + TestTerminal.serverPort);
        t.clickOpen();
        SenderThread sender = ((ServerSession) J2xxHyperTerm.device).sender;
        t.waitFor("host answer", () -> ("localhost:" + TestTerminal.serverPort)
                .equals(sender.buildUrl().build().getEncodedAuthority()));
    }

    @Test
    public void unreachableServerStopsReading() throws Exception {
        readUntilStart();
        TestTerminal.server.stop();
        feedResult(5);
        t.waitForOutput(t.term.getString(R.string.message_send_backup_and_retry));
        assertTrue(t.output().contains(t.term.getString(R.string.message_internet_empty)));
        t.waitFor("reading stopped", () -> !J2xxHyperTerm.device.isPolling());
        assertEquals(Color.RED, J2xxHyperTerm.backgroundColor);
    }
}
