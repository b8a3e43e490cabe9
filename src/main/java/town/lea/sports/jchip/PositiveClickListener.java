/*
 * Clears the screen with mode 3 when the dialog's positive button is clicked; a host activity that
 * is not J2xxHyperTerm throws ClassCastException.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final ClearDialogFragment fragment;

    PositiveClickListener(ClearDialogFragment aFragment) {
        this.fragment = aFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((J2xxHyperTerm) this.fragment.getActivity()).clearScreen(3);
    }
}
