package town.lea.sports.jchip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ChoiceDialog extends DialogFragment {
    /**
     * Set from the arguments bundle when the dialog is created, so a fragment recreated in a new
     * process shows the title its newInstance call gave.
     */
    static int title;

    public static ChoiceDialog newInstance(int title) {
        ChoiceDialog.title = title;
        ChoiceDialog dialog = new ChoiceDialog();
        Bundle b = new Bundle();
        b.putInt("title", title);
        dialog.setArguments(b);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        title = getArguments().getInt("title");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        int i = 0;
        // With no log files, no items are set and only the cancel button is shown.
        if (J2xxHyperTerm.logNames.size() > 0) {
            String[] fileList = new String[J2xxHyperTerm.logNames.size()];

            for (Integer j = 0; j < J2xxHyperTerm.logNames.size(); j++) {
                // Every element of logNames must be a String. i and j advance together, so the
                // list keeps logNames order.
                fileList[i] = (String) J2xxHyperTerm.logNames.get(j);
                i += 1;
            }
            builder.setItems(fileList, new ChoiceItemListener(this));
        }
        builder.setNegativeButton(R.string.echo_cancel, new ChoiceCancelListener(this));

        return builder.create();
    }

}
