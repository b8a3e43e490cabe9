/*
 * Builds the dialog where the user sets the device time offset on a seek bar, starting from the
 * device's current offset. Progress and offset are tied by a linear mapping whose zero point
 * depends on the bar's maximum. OffsetSeekListener updates the label while the bar moves, and OK
 * and cancel go to their own listeners. The built dialog is also stored in
 * J2xxHyperTerm.offsetDialog.
 */
package town.lea.sports.jchip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class OffsetTimeDialog extends DialogFragment {
    int scale = 10;
    int offset = 0;

    public static OffsetTimeDialog newInstance() {
        OffsetTimeDialog dialog = new OffsetTimeDialog();
        return dialog;
    }

    public int progressToOffset(int x) {
        return x * scale + offset;
    }

    public int offsetToProgress(int x) {
        return (x - offset) / scale;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_pc_time_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        SeekBar offsetTime = (SeekBar) view.findViewById(R.id.offsetTime);
        builder.setTitle(R.string.set_pc_time_dialog_title);
        builder.setMessage(R.string.set_pc_time_dialog_message);
        builder.setView(view);
        builder.setPositiveButton(R.string.set_pc_tim_dialog_ok, new OffsetSetListener(this, offsetTime));
        builder.setNegativeButton(R.string.set_pc_tim_dialog_cancel, new OffsetCancelListener(this));
        // This must run before offsetToProgress below. With a maximum of 200, offset is (200 -
        // 100) * 10 * -1 = -1000, so progress 0, 100 and 200 give -1000, 0 and 1000.
        offset = (offsetTime.getMax() - 100) * scale * -1;
        // Integer division drops the remainder: a device offset of 15 gives progress (15 + 1000) /
        // 10 = 101, which the label shows as 1010.
        offsetTime.setProgress(offsetToProgress(J2xxHyperTerm.device.getTimeOffset()));
        TextView value = (TextView) view.findViewById(R.id.valueOffsetTime);
        value.setText(Integer.toString(progressToOffset(offsetTime.getProgress())) + getString(R.string.offsetTimeUnit));
        offsetTime.setOnSeekBarChangeListener(new OffsetSeekListener(this, value));

        J2xxHyperTerm.offsetDialog = builder.create();

        return J2xxHyperTerm.offsetDialog;
    }
}
