/*
 * Handles the clear dialog's cancel button by casting the fragment's host activity to
 * J2xxHyperTerm and calling clearScreen with 0.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final ClearDialogFragment clearDialogFragment;

    CancelClickListener(ClearDialogFragment fragment) {
        clearDialogFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((J2xxHyperTerm) clearDialogFragment.getActivity()).clearScreen(0);
    }
}
