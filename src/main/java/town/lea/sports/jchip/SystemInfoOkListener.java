/*
 * Handles the OK button of SystemInfoDialog by calling reconnectDevice on the hosting
 * J2xxHyperTerm activity, so closing the info reconnects the device.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class SystemInfoOkListener implements DialogInterface.OnClickListener {
    final SystemInfoDialog dialog;

    SystemInfoOkListener(SystemInfoDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface d, int arg) {
        J2xxHyperTerm term = (J2xxHyperTerm) dialog.getActivity();
        term.reconnectDevice();
    }
}
