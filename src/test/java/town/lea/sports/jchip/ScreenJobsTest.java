/*
 * Checks the options-menu jobs of J2xxHyperTerm under Robolectric. Each test picks a menu item,
 * answers the dialog it raises by button or list position, and then checks the output view, the
 * status text, static fields of J2xxHyperTerm or the event file under its base folder. The
 * assertions expect an event with organizer "Lea Town AC", event "Winter Run" and category 10km to
 * be in place before each test. The last test also saves and restores the activity to check that
 * its dialogs come back.
 */
package town.lea.sports.jchip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The menu's screen jobs, run from the options menu. */
public class ScreenJobsTest extends AppTest {

    @Test
    public void clearDisplayOnlyKeepsEvent() throws Exception {
        // Seeds a line so the test can see the clear remove it.
        t.term.appendOutput("old line\n");
        t.menu(J2xxHyperTerm.menuClear);
        // The neutral button clears only the display: the old text goes, while the category line
        // and the event file both stay.
        t.clickButton(t.shownFragment().getDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(t.output().contains("old line"));
        assertTrue(t.output().contains("10km"));
        assertTrue(new File(J2xxHyperTerm.baseDir + J2xxHyperTerm.eventInfoFileName).exists());
    }

    @Test
    public void clearAllForgetsEvent() throws Exception {
        t.term.appendOutput("old line\n");
        t.menu(J2xxHyperTerm.menuClear);
        // The positive button clears everything: the status shows the unset text, the event file
        // is deleted, and the output asks for a category again.
        t.clickButton(t.shownFragment().getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("未設定", t.status());
        assertFalse(new File(J2xxHyperTerm.baseDir + J2xxHyperTerm.eventInfoFileName).exists());
        assertFalse(t.output().contains("old line"));
        assertTrue(t.output().contains(t.term.getString(R.string.ask_category)));
    }

    @Test
    public void fontSizeChangesOutputText() {
        t.menu(J2xxHyperTerm.menuFontSize);
        // List position 7 is the entry that gives font size 24.
        t.clickItem(t.latestDialog(), 7);
        assertEquals(24, t.term.fontSize);
        float density = t.term.getResources().getDisplayMetrics().scaledDensity;
        // getTextSize is in pixels, so the expected value is 24 times scaledDensity, for example
        // 36 px at a density of 1.5; the 0.01 allows for float rounding.
        assertEquals(24 * density, t.term.readValues.getTextSize(), 0.01);
    }

    @Test
    public void commandDisplayEchoesReaderTraffic() throws Exception {
        t.menu(J2xxHyperTerm.menuCommandDisp);
        // Position 0 turns the verbose echo on, and the menu title then reads the display label, "
        // - ", then the go label.
        t.clickItem(t.latestDialog(), 0);
        assertTrue(t.term.verboseEcho);
        assertEquals(t.term.getString(R.string.echo_command_display) + " - " + t.term.getString(R.string.echo_go),
                shadowOf(t.term).getOptionsMenu().findItem(J2xxHyperTerm.menuCommandDisp).getTitle());
        // Once the reader is open, the echoed traffic shows as hex dumps and read lines such as "*
        // Read(15)".
        t.openMx7();
        t.waitForOutput("(hex)");
        t.waitForOutput("* Read(15)");
    }

    @Test
    public void speedSetsIntervals() {
        t.menu(J2xxHyperTerm.menuSpeed);
        // Position 1 is speed level 1, which gives a 100 ms read interval, a 200 ms poll interval
        // and a toast naming the middle speed.
        t.clickItem(t.latestDialog(), 1);
        assertEquals(1, J2xxHyperTerm.speedLevel);
        assertEquals(100, J2xxHyperTerm.readIntervalMs);
        assertEquals(200, J2xxHyperTerm.pollIntervalMs);
        assertEquals(t.term.getString(R.string.speed_middle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rebuildModeStopsLivePosting() {
        t.menu(J2xxHyperTerm.menuRebuildFile);
        // The positive answer turns rebuild mode off and prints the yes message; the negative
        // answer on the second pass turns it back on.
        t.clickButton(t.shownFragment().getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(J2xxHyperTerm.isRebuildMode());
        assertTrue(t.output().contains(t.term.getString(R.string.bkfile_rebuild_message_yes)));
        t.menu(J2xxHyperTerm.menuRebuildFile);
        t.clickButton(t.shownFragment().getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(J2xxHyperTerm.isRebuildMode());
    }

    @Test
    public void systemInfoShowsTerminalAndEvent() {
        t.menu(J2xxHyperTerm.menuSystemInfo);
        AlertDialog dialog = (AlertDialog) t.shownFragment().getDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(J2xxHyperTerm.deviceId));
        assertTrue(message, message.contains("Lea Town AC"));
        assertTrue(message, message.contains("Winter Run"));
        assertTrue(message, message.contains(t.term.getString(R.string.dialog_system_info_category) + ": 10km"));
        assertTrue(message, message.contains(t.term.getString(R.string.dialog_system_info_send_ok)));
    }

    @Test
    public void exitFinishes() throws Exception {
        t.menu(J2xxHyperTerm.menuExit);
        t.clickButton(t.shownFragment().getDialog(), DialogInterface.BUTTON_POSITIVE);
        // isFinishing only shows that the finish was requested; destroying through the controller
        // lets the test check that the writer thread has ended, waiting at most one second.
        assertTrue(t.term.isFinishing());
        t.controller.destroy();
        t.term.writerThread.join(1000);
        assertFalse(t.term.writerThread.isAlive());
    }

    @Test
    public void dialogsComeBackInANewProcess() {
        // The two arrays pair by index, so each menu item's dialog must come back with the
        // matching title.
        int[] items = {J2xxHyperTerm.menuClear, J2xxHyperTerm.menuReset, J2xxHyperTerm.menuUploaded};
        int[] titles = {R.string.clear_dialog_title, R.string.rewind_dialog_title2, R.string.bkfile_send_dialog_title};
        for (int i = 0; i < items.length; i++) {
            t.menu(items[i]);
            Bundle saved = new Bundle();
            // Pausing, saving and stopping puts the shown dialog fragment into the bundle before
            // anything is dismissed.
            t.controller.pause().saveInstanceState(saved).stop();
            // The dismiss comes after the save, so the bundle still holds the fragment; a plain
            // dismiss would refuse to run once the state has been saved.
            t.shownFragment().dismissAllowingStateLoss();
            t.controller.start().resume();
            // A new process starts with the dialogs' statics unset.
            ClearDialogFragment.titleRes = 0;
            RewindDialog.titleRes = 0;
            ChoiceDialog.title = 0;
            // Builds a fresh activity from the bundle, so with the statics zeroed the title can
            // only come from the saved state.
            J2xxHyperTerm again = Robolectric.buildActivity(J2xxHyperTerm.class).setup(saved).get();
            // Idling lets the restored fragment create its dialog before the lookup by tag.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment shown = (DialogFragment) again.getFragmentManager().findFragmentByTag("dialog");
            assertEquals(t.term.getString(titles[i]), shadowOf((AlertDialog) shown.getDialog()).getTitle());
        }
        // The system cancels a permission request: the screen stays as it is.
        String output = t.output();
        t.term.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals(output, t.output());
    }
}
