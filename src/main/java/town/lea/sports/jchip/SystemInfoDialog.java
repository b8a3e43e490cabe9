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
        S =getString(R.string.dialog_system_info_id)+": "+J2xxHyperTerm.deviceId+"\n";

        S2 ="";S3="";S4="";
        // Organizer, event and category lines are shown only while the device is not ready. The
        // category line also requires isRunning.
        if (!J2xxHyperTerm.device.isReady()) {
            S2 = getString(R.string.dialog_system_info_organizer)+": "+J2xxHyperTerm.device.getStatusText()+"\n";
            S3 = getString(R.string.dialog_system_info_event)+": "+J2xxHyperTerm.device.getFileName()+"\n";
            if (J2xxHyperTerm.device.isRunning()) {
                S4 = getString(R.string.dialog_system_info_category) + ": " + J2xxHyperTerm.device.getName() + "\n";
            }
        }
        if (J2xxHyperTerm.device.isConnected()) {
            S=S+getString(R.string.dialog_system_info_tag)+": "+getString(R.string.dialog_system_info_tag_ok)+"\n";
        } else {
            S=S+getString(R.string.dialog_system_info_tag)+": "+getString(R.string.dialog_system_info_tag_ng)+"\n";
        }
        if (J2xxHyperTerm.rebuildMode) {
            S=S+getString(R.string.dialog_system_info_send)+": "+getString(R.string.dialog_system_info_send_ok)+"\n";
        } else {
            S=S+getString(R.string.dialog_system_info_send)+": "+getString(R.string.dialog_system_info_send_ng)+"\n";
        }
        // Layout is id, tag and send lines, then a blank line, then any of the optional detail
        // lines.
        builder.setMessage(S+"\n"+S2+S3+S4);
        builder.setNegativeButton(R.string.dialog_system_info_ok, new SystemInfoOkListener(this));

        return builder.create();
    }

}
