/*
 * Cancel button listener for the rewind dialog. Its onClick has an empty body, so the click only
 * closes the dialog.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class RewindCancelListener implements DialogInterface.OnClickListener
{
    RewindCancelListener( RewindDialog rewindDialog )
    {
    }

    public void onClick( DialogInterface dialogInterface, int i )
    {

    }
}
