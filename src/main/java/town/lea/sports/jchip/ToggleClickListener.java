/*
 * Handles an auth dialog click by calling submitAuth on the host J2xxHyperTerm activity, passing
 * true only when AuthDialogFragment.dialogType is positive.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class ToggleClickListener implements DialogInterface.OnClickListener {

    final AuthDialogFragment authDialogFragment;

    ToggleClickListener(AuthDialogFragment fragment) {
        authDialogFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((J2xxHyperTerm) authDialogFragment.getActivity()).submitAuth(AuthDialogFragment.dialogType > 0);
    }
}
