/*
 * Asks a yes/no question under the title resource given to newInstance. The yes and no buttons
 * call setRebuildYes or setRebuildNo on the hosting J2xxHyperTerm activity through their
 * listeners.
 */
package town.lea.sports.jchip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class RebuildDialog extends DialogFragment {

    public static RebuildDialog newInstance(int title) {
        RebuildDialog dialog = new RebuildDialog();
        Bundle b = new Bundle();
        b.putInt("title", title);
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is read from the arguments bundle, which the system keeps when it recreates
        // the fragment, so the title survives recreation.
        int title = getArguments().getInt("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(R.string.bkfile_rebuild_dialog_message_start);
        builder.setPositiveButton(R.string.bkfile_rebuild_action_yes, new RebuildYesListener(this));
        builder.setNegativeButton(R.string.bkfile_rebuild_action_no, new RebuildNoListener(this));

        return builder.create();
    }

}
