package town.lea.sports.jchip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import town.lea.sports.jchip.host.TimingServer;

/** Starts the app as the launcher does, with a stand-in reader plugged in, and drives it. */
class TestTerminal {
    static final String eventInfo = "{\"schoolId\":\"1\",\"eventId\":\"2\",\"authCode\":\"abc\","
            + "\"organizer\":\"Lea Town AC\",\"event\":\"Winter Run\",\"categories\":["
            + "{\"serial\":\"10\",\"category\":\"10km\"},{\"serial\":\"20\",\"category\":\"5km\"}],"
            + "\"serial\":\"10\",\"category\":\"10km\"}";

    /** The replacement timing server, started anew with each start. */
    static TimingServer server;
    static int serverPort;

    final FT_Device port = new FT_Device();
    ActivityController<J2xxHyperTerm> controller;
    J2xxHyperTerm term;
    int writtenSeen = 0;

    static TestTerminal start(String eventInfoLine) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // A new install: the app's folder holds nothing yet.
        for (File dir : new File[]{new File(J2xxHyperTerm.backupDir), new File(J2xxHyperTerm.baseDir)}) {
            File[] files = dir.listFiles();
            for (int i = 0; null != files && i < files.length; i++) {
                files[i].delete();
            }
        }
        new File(J2xxHyperTerm.baseDir).mkdirs();
        File info = new File(J2xxHyperTerm.baseDir + J2xxHyperTerm.eventInfoFileName);
        if (null != eventInfoLine) {
            try (FileOutputStream out = new FileOutputStream(info)) {
                out.write(eventInfoLine.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A new process: the app keeps no state from an earlier start.
        if (null != J2xxHyperTerm.device) {
            J2xxHyperTerm.device.stopPolling();
        }
        J2xxHyperTerm.device = null;
        J2xxHyperTerm.deviceId = "";
        if (null != server) {
            server.stop();
        }
        server = new TimingServer("stubs/events.tsv");
        serverPort = server.start(0, "target/localhost.p12");
        System.setProperty("jchip.server", "localhost:" + serverPort);
        J2xxHyperTerm.speedLevel = 3;
        J2xxHyperTerm.rebuildMode = true;
        TestTerminal t = new TestTerminal();
        D2xxManager.attach(t.port);
        t.controller = Robolectric.buildActivity(J2xxHyperTerm.class).setup();
        t.term = t.controller.get();
        t.idle();
        return t;
    }

    void stop() throws InterruptedException {
        D2xxManager.detach(port);
        // The reader's answer check posts even when stopped: let it land here, not in the next test.
        PollingThread check = ((ServerSession) J2xxHyperTerm.device).listenThread;
        if (null != check) {
            check.join();
        }
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; output:\n" + output());
    }

    String output() {
        return ((TextView) term.findViewById(R.id.ReadValues)).getText().toString();
    }

    String status() {
        return term.statusText.getText().toString();
    }

    void waitForOutput(String text) throws InterruptedException {
        waitFor("output " + text, () -> output().contains(text));
    }

    /** The reader sends these chars. */
    void feed(String chars) {
        port.receive(chars.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** What the app wrote to the reader since the last call, as chars. */
    String sent() {
        byte[] all = port.written();
        String s = new String(all, writtenSeen, all.length - writtenSeen, StandardCharsets.ISO_8859_1);
        writtenSeen = all.length;
        return s;
    }

    /** Waits until the app has written a frame holding the text; gives all written since. */
    String waitForSent(String text) throws InterruptedException {
        StringBuilder sb = new StringBuilder();
        waitFor("a frame with " + text, () -> sb.append(sent()).indexOf(text) >= 0);
        return sb.toString();
    }

    void clickOpen() {
        term.openButton.performClick();
        idle();
    }

    void clickMain() {
        term.mainMenuButton.performClick();
        idle();
    }

    /** Opens the reader and answers its version request, as an MX7 reader does. */
    void openMx7() throws Exception {
        clickOpen();
        waitForSent(Mx7Frames.frame("V", ""));
        feed(Mx7Frames.frame("V", Mx7Frames.value(1, 4) + Mx7Frames.value(2, 4)));
        waitFor("menu", () -> term.mainMenuShown);
    }

    /** Opens, moves the main button to the start step and answers its time request. */
    void startRace() throws Exception {
        openMx7();
        clickOpen();
        clickMain();
        waitForSent("\u00020T0");
        feed(Mx7Frames.frame("T", Mx7Frames.time(10, 0, 0, 0)));
        waitForOutput(term.getString(R.string.notice_start));
    }

    /** Picks an item of the options menu. */
    void menu(int id) {
        shadowOf(term).clickMenuItem(id);
        idle();
    }

    /** Types into the auth dialog and presses OK; gives the dialog then shown. */
    AlertDialog enterAuth(String school, String event, String code) {
        AlertDialog dialog = J2xxHyperTerm.schoolDialog;
        ((EditText) dialog.findViewById(R.id.editSchoolId)).setText(school);
        ((EditText) dialog.findViewById(R.id.editEventId)).setText(event);
        ((EditText) dialog.findViewById(R.id.editAuthCode)).setText(code);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        return J2xxHyperTerm.schoolDialog;
    }

    /** Activates the first event of the replacement server from the auth menu item. */
    void activate() throws InterruptedException {
        menu(J2xxHyperTerm.menuAuth);
        enterAuth("1", "2", "abc");
        waitFor("activation", () -> null != ShadowToast.getLatestToast()
                && term.getString(R.string.message_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    DialogFragment shownFragment() {
        return (DialogFragment) term.getFragmentManager().findFragmentByTag("dialog");
    }

    void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    void clickItem(AlertDialog dialog, int position) {
        shadowOf(dialog).clickOnItem(position);
        idle();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    String logPath(String prefix, String date) {
        return J2xxHyperTerm.baseDir + prefix + J2xxHyperTerm.deviceId.replaceAll(":", "-") + "_" + date + ".txt";
    }
}
