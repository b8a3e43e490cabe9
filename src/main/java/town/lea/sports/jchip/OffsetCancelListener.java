/*
 * Handles the cancel button of OffsetTimeDialog by calling onTagEvent on the hosting J2xxHyperTerm
 * activity, and does not read the seek bar value.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class OffsetCancelListener implements DialogInterface.OnClickListener {
    final OffsetTimeDialog dialog;

    OffsetCancelListener(OffsetTimeDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface d, int arg) {
        J2xxHyperTerm term = (J2xxHyperTerm) dialog.getActivity();
        term.onTagEvent();
    }
}
