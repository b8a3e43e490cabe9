/*
 * Shows a one-tap list dialog of reader types and passes the chosen position, along with this
 * fragment, to ConfigChoiceListener.
 */
package town.lea.sports.jchip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Lists the reader types; ConfigChoiceListener turns the position into the device type.
 */
public class DeviceSelectDialog extends DialogFragment {

    public static DeviceSelectDialog newInstance() {
        DeviceSelectDialog dialog = new DeviceSelectDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order here fixes the positions the listener receives: 0 is MX7 and 1 is jchip.
        String[] types = {getString(R.string.mx7), getString(R.string.jchip)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(types, new ConfigChoiceListener(this));
        return builder.create();
    }
}
