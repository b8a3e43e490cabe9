/*
 * Builds the rewind confirmation dialog from a title resource and a result flag kept in the
 * fragment's arguments. A false flag gives a one-button message using RewindNgListener. A true
 * flag gives an OK button that starts the rewind through RewindOkListener, plus a cancel button.
 */
package town.lea.sports.jchip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class RewindDialog extends DialogFragment
{
    /**
     * Set from the arguments bundle when the dialog is created, so a fragment recreated in a new
     * process shows what its newInstance call gave.
     */
    static boolean isOk;
    static int titleRes ;

    /**
     * Writes both the statics and the arguments bundle, but only the bundle survives when the
     * fragment is recreated.
     */
    public static RewindDialog newInstance( int title, boolean result )
    {
        isOk = result;
        titleRes = title;
        RewindDialog f = new RewindDialog();
        Bundle args = new Bundle();
        args.putInt( "title", title );
        args.putBoolean( "result", result );
        f.setArguments( args );
        return f;
    }

    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // Reading back from the arguments overwrites whatever a later newInstance call left in the
        // shared statics.
        titleRes = getArguments().getInt( "title" );
        isOk = getArguments().getBoolean( "result" );
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( titleRes );

        if ( false == isOk )
        {
            builder.setMessage( R.string.dialog_rewind_message_ng );
            builder.setPositiveButton( R.string.dialog_rewind_cancel_ok, new RewindNgListener( this ) );
        }
        else
        {
            builder.setMessage( R.string.dialog_rewind_message_ok );
            builder.setPositiveButton( R.string.dialog_rewind_ok, new RewindOkListener( this ) );
            builder.setNegativeButton( R.string.dialog_rewind_cancel, new RewindCancelListener( this ) );
        }
        return builder.create();
    }
}
