/*
 * Handles the cancel button of the log-file choice dialog by passing 0 to clearScreen on the
 * J2xxHyperTerm activity that hosts the dialog.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class ChoiceCancelListener implements DialogInterface.OnClickListener {
    final ChoiceDialog dialog;

    ChoiceCancelListener(ChoiceDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Cancel calls clearScreen with 0, which does nothing.
     */
    public void onClick(DialogInterface d, int arg) {
        J2xxHyperTerm term = (J2xxHyperTerm) dialog.getActivity();
        term.clearScreen(0);
    }
}
