/*
 * Confirms the rewind: a click calls rewind on the dialog's activity, which must be a
 * J2xxHyperTerm or the cast throws ClassCastException.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class RewindOkListener implements DialogInterface.OnClickListener
{
    final RewindDialog dialog;

    RewindOkListener( RewindDialog rewindDialog )
    {
        this.dialog = rewindDialog;
    }

    public void onClick( DialogInterface dialogInterface, int i )
    {
        ( (J2xxHyperTerm)this.dialog.getActivity() ).rewind();
    }
}
