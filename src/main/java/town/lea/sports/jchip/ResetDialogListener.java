/*
 * Dialog button handler that, on any button, asks the fragment's host activity, cast to
 * J2xxHyperTerm, to reconnect the device.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class ResetDialogListener implements DialogInterface.OnClickListener {
    final TerminalFragment fragment;

    ResetDialogListener(TerminalFragment fragment2) {
        this.fragment = fragment2;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        ((J2xxHyperTerm) this.fragment.getActivity()).reconnectDevice();
    }
}
