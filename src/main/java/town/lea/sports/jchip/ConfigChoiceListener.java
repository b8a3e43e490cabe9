/*
 * Handles a pick in the device selection dialog by selecting device idx + 1 and then starting it
 * on the hosting J2xxHyperTerm activity, so the first item picks device 1.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class ConfigChoiceListener implements DialogInterface.OnClickListener {
    final DeviceSelectDialog dialog;

    ConfigChoiceListener(DeviceSelectDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(DialogInterface d, int idx) {
        ((J2xxHyperTerm) dialog.getActivity()).selectDevice(idx + 1);
        ((J2xxHyperTerm) dialog.getActivity()).startDevice();
    }
}
