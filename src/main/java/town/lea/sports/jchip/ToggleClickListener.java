package town.lea.sports.jchip;

import android.content.DialogInterface;

class ToggleClickListener implements DialogInterface.OnClickListener {

    final AuthDialogFragment clearDialogFragment;

    ToggleClickListener(AuthDialogFragment fragment) {
        clearDialogFragment = fragment;
    }

    /**
     * Passes true only when the dialog type is positive; the host activity must be J2xxHyperTerm.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((J2xxHyperTerm) clearDialogFragment.getActivity()).submitAuth(AuthDialogFragment.dialogType > 0);
    }
}
