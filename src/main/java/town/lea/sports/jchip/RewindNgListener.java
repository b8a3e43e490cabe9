/*
 * Button listener for the rewind dialog's false-result case. Its onClick body is empty and it
 * keeps no reference to the dialog.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

class RewindNgListener implements DialogInterface.OnClickListener
{
    RewindNgListener( RewindDialog rewindDialog )
    {
    }

    public void onClick( DialogInterface dialogInterface, int i )
    {

    }
}
