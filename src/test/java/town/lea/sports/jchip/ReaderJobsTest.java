package town.lea.sports.jchip;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import com.ftdi.j2xx.D2xxManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.widget.TextView;

/** The reader jobs, run from the screen with the stand-in reader answering as an MX7 does. */
public class ReaderJobsTest extends AppTest {

    @Test
    public void openingShowsMenuOnVersionAnswer() throws Exception {
        assertTrue(t.status().contains("Lea Town AC"));
        t.openMx7();
        assertEquals(View.VISIBLE, t.term.findViewById(R.id.mainMenu).getVisibility());
        t.waitForOutput(t.term.getString(R.string.connect_by_get_version) + "1.2");
    }

    @Test
    public void openingWithoutAnswerSaysNoResponse() throws Exception {
        t.clickOpen();
        t.waitForOutput(t.term.getString(R.string.no_response));
        assertFalse(t.term.mainMenuShown);
    }

    @Test
    public void timeDialogSetsClockAndOffset() throws Exception {
        t.openMx7();
        t.clickMain();
        OffsetTimeDialog dialog = (OffsetTimeDialog) t.shownFragment();
        SeekBar bar = dialog.getDialog().findViewById(R.id.offsetTime);
        bar.setProgress(110);
        t.clickButton(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, J2xxHyperTerm.device.getTimeOffset());
        String sent = t.waitForSent("\u00020U0");
        assertTrue(sent.contains("\u00020t0"));
        assertTrue(sent.contains(Mx7Frames.frame("U", Mx7Frames.value(1, 1) + Mx7Frames.time(0, 0, 0, 100))));
        t.feed(Mx7Frames.frame("t", Mx7Frames.time(9, 5, 7, 250)));
        t.feed(Mx7Frames.frame("U", Mx7Frames.value(1, 1) + Mx7Frames.time(0, 0, 0, 100)));
        t.waitForOutput("9:05:07.250" + t.term.getString(R.string.valid_time));
        t.waitForOutput("Set Offset: +0:00:00.100");
    }

    @Test
    public void startStepShowsAndLogsStartTime() throws Exception {
        t.startRace();
        assertTrue(t.output().contains("10:00:00.000"));
        assertTrue(t.term.tagRead);
        String log = TestTerminal.read(t.logPath(J2xxHyperTerm.logFilePrefix, today()));
        assertTrue(log, log.contains("START,START," + today() + "100000.000"));
    }

    @Test
    public void tagReadingTurnsDetectionsIntoResults() throws Exception {
        J2xxHyperTerm.rebuildMode = false;
        t.startRace();
        t.clickMain();
        assertTrue(J2xxHyperTerm.device.isPolling());
        assertFalse(t.term.tagReadStopped);
        t.waitForSent("\u00020r0");
        t.feed(Mx7Frames.records(
                Mx7Frames.record('S', 5, 10, 30, 0, 0),
                Mx7Frames.record('E', 5, 10, 30, 2, 500),
                Mx7Frames.record('X', 7, 10, 31, 0, 0)));
        t.waitForOutput("#Garbage:1");
        assertTrue(t.output().contains("#Serial: 1\nInetSend:" + today() + "103001.250"));
        String log = TestTerminal.read(t.logPath(J2xxHyperTerm.logFilePrefix, today()));
        assertTrue(log, log.contains("1,5,00000005," + today() + "103001.250"));
        String garbage = TestTerminal.read(t.logPath(J2xxHyperTerm.garbageLogPrefix, today()));
        assertTrue(garbage, garbage.contains("1,7,00000007," + today() + "103100.000"));

        t.clickMain();
        assertFalse(J2xxHyperTerm.device.isPolling());
        assertTrue(t.term.tagReadStopped);
        t.waitForOutput(t.term.getString(R.string.notice_stop_read_tag));
    }

    @Test
    public void rewindBacksUpLogAndResetsReader() throws Exception {
        t.startRace();
        File backup1 = new File(J2xxHyperTerm.backupDir + J2xxHyperTerm.logFilePrefix
                + J2xxHyperTerm.deviceId + "_" + today() + "_1.txt");
        backup1.getParentFile().mkdirs();
        backup1.createNewFile();
        t.menu(J2xxHyperTerm.menuReset);
        t.clickButton(t.shownFragment().getDialog(), DialogInterface.BUTTON_POSITIVE);
        File backup2 = new File(backup1.getPath().replace("_1.txt", "_2.txt"));
        assertTrue(TestTerminal.read(backup2.getPath()).contains("START,START"));
        assertFalse(new File(t.logPath(J2xxHyperTerm.logFilePrefix, today())).exists());
        t.waitForSent("\u00020p0");
        assertTrue(t.output().contains(t.term.getString(R.string.message_rewind_done)));
    }

    @Test
    public void tagCheckLineShowsTagAndBattery() throws Exception {
        t.openMx7();
        t.feed("0000FF 000002\r\n");
        String battery = t.term.getString(R.string.notice_battery_ok);
        t.waitForOutput("FF [255] " + battery);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(t.term.getString(R.string.tagid) + ":FF, " + t.term.getString(R.string.status) + ":" + battery,
                toast.getText().toString());
        assertFalse(t.term.mainMenuShown);
    }

    @Test
    public void lostPortOffersSafeExitAndReconnects() throws Exception {
        t.startRace();
        t.clickMain();
        D2xxManager.detach(t.port);
        t.clickMain();
        assertTrue(t.output().contains(t.term.getString(R.string.echo_notice_disconnect)));
        assertFalse(t.term.mainMenuShown);
        TerminalFragment safeExit = (TerminalFragment) t.shownFragment();

        D2xxManager.attach(t.port);
        t.controller.pause().resume();
        t.clickButton(safeExit.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(t.term.mainMenuShown);
        assertTrue(J2xxHyperTerm.device.isPolling());
        assertEquals(DeviceState.DEV_CONFIG, t.term.checkDeviceStatus());

        // Every record the reader sends after the reconnect becomes a result.
        for (int tag = 1; tag <= 3; tag++) {
            t.feed(Mx7Frames.records(Mx7Frames.record('S', tag, 11, 40 + tag, 0, 0)));
            Thread.sleep(15);
            t.feed(Mx7Frames.records(Mx7Frames.record('E', tag, 11, 40 + tag, 2, 500)));
            Thread.sleep(15);
        }
        for (int tag = 1; tag <= 3; tag++) {
            t.waitForOutput("InetSend:" + today() + "114" + tag + "01.250");
        }
        String log = TestTerminal.read(t.logPath(J2xxHyperTerm.logFilePrefix, today()));
        for (int tag = 1; tag <= 3; tag++) {
            assertTrue(log, log.contains(",0000000" + tag + "," + today() + "114" + tag + "01.250"));
        }
    }

    @Test
    public void jchipChosenInDeviceDialogConnects() throws Exception {
        J2xxHyperTerm.deviceType = 0;
        J2xxHyperTerm.lastDeviceType = 0;
        t.clickOpen();
        DeviceSelectDialog dialog = (DeviceSelectDialog) t.shownFragment();
        t.clickItem((android.app.AlertDialog) dialog.getDialog(), 1);
        assertTrue(J2xxHyperTerm.device instanceof JchipDevice);
        t.waitFor("version request", () -> ((ServerSession) J2xxHyperTerm.device).connecting);
        t.feed("I  SUFFIX-01234567     J2-1.0 12:34:56.78\r");
        t.waitForOutput("Software Ver: J2-1.0SUFFIX-01234567\nTime: 12:34:56.78");
        t.waitFor("menu", () -> t.term.mainMenuShown);
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }
}
