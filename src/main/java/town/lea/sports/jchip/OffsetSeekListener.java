/*
 * Keeps the value label of OffsetTimeDialog matched to its seek bar while the progress changes.
 */
package town.lea.sports.jchip;

import android.widget.SeekBar;
import android.widget.TextView;

class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {
    final OffsetTimeDialog dialog;
    final TextView valueText;

    OffsetSeekListener(OffsetTimeDialog dialog, TextView t) {
        this.dialog = dialog;
        this.valueText = t;
    }

    /**
     * Reads the bar's progress, maps it with the dialog's progressToOffset (the same mapping used
     * for the first label) and appends the unit string.
     */
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        valueText.setText(Integer.toString(dialog.progressToOffset(bar.getProgress())) + dialog.getString(R.string.offsetTimeUnit));
    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    public void onStopTrackingTouch(SeekBar bar) {
    }
}
