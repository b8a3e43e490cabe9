/*
 * Shows a summary of the terminal's state: its device id, whether tag polling is active, a send
 * status taken from rebuildMode and, when an event is set, its organizer, event and category. The
 * text is built from static J2xxHyperTerm state when the dialog is created, so it does not change
 * while the dialog is open. The OK button reconnects the device through SystemInfoOkListener.
 */
package town.lea.sports.jchip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class SystemInfoDialog extends DialogFragment {

    public static SystemInfoDialog newInstance(int title) {
        SystemInfoDialog dialog = new SystemInfoDialog();
        Bundle b = new Bundle();
        b.putInt("title", title);
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        String S,S2,S3,S4;
        // S collects the id, tag and send lines. S2 to S4 hold the event lines and stay empty when
        // the event details are not set.
        S =getString(R.string.dialog_system_info_id)+": "+J2xxHyperTerm.deviceId+"\n";

        S2 ="";S3="";S4="";
        // Organizer, event and category lines are shown only while an event is set. The category
        // line also requires isCategorySet.
        if (!J2xxHyperTerm.device.isEventUnset()) {
            S2 = getString(R.string.dialog_system_info_organizer)+": "+J2xxHyperTerm.device.getOrganizer()+"\n";
            S3 = getString(R.string.dialog_system_info_event)+": "+J2xxHyperTerm.device.getEventName()+"\n";
            if (J2xxHyperTerm.device.isCategorySet()) {
                S4 = getString(R.string.dialog_system_info_category) + ": " + J2xxHyperTerm.device.getCategory() + "\n";
            }
        }
        // The tag line reads ok only while the device is polling.
        if (J2xxHyperTerm.device.isPolling()) {
            S=S+getString(R.string.dialog_system_info_tag)+": "+getString(R.string.dialog_system_info_tag_ok)+"\n";
        } else {
            S=S+getString(R.string.dialog_system_info_tag)+": "+getString(R.string.dialog_system_info_tag_ng)+"\n";
        }
        // The send line reads ok only while rebuildMode is on.
        if (J2xxHyperTerm.rebuildMode) {
            S=S+getString(R.string.dialog_system_info_send)+": "+getString(R.string.dialog_system_info_send_ok)+"\n";
        } else {
            S=S+getString(R.string.dialog_system_info_send)+": "+getString(R.string.dialog_system_info_send_ng)+"\n";
        }
        // The event lines follow after a blank line: id, tag, send, blank, organizer, event, and
        // then category if it is set.
        builder.setMessage(S+"\n"+S2+S3+S4);
        builder.setNegativeButton(R.string.dialog_system_info_ok, new SystemInfoOkListener(this));

        return builder.create();
    }

}
