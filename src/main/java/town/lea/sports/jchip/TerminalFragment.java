/*
 * Dialog fragment that shows a title from its arguments with OK and cancel buttons, handing the
 * clicks to QuitDialogListener and ResetDialogListener.
 */
package town.lea.sports.jchip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TerminalFragment extends DialogFragment
{
    /**
     * The title goes into the arguments bundle, so onCreateDialog still finds it when the fragment
     * is recreated.
     */
    public static TerminalFragment newInstance( int title )
    {
        final TerminalFragment f = new TerminalFragment();
        Bundle args = new Bundle();
        args.putInt( "title", title );
        f.setArguments( args );
        return f;
    }

    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        int title = getArguments().getInt( "title" );
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( title );
        builder.setPositiveButton( R.string.default_dialog_ok, new QuitDialogListener(this) );
        builder.setNegativeButton( R.string.default_dialog_cancel,new ResetDialogListener(this) );
        return builder.create();
    }
}
