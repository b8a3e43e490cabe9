/*
 * Handles the yes button of RebuildDialog by calling setRebuildYes on the hosting J2xxHyperTerm
 * activity.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class RebuildYesListener implements DialogInterface.OnClickListener {
    final RebuildDialog dialog;

    RebuildYesListener(RebuildDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface d, int arg) {
        J2xxHyperTerm term = (J2xxHyperTerm) dialog.getActivity();
        term.setRebuildYes();
    }
}
