/*
 * Builds the confirmation dialog for clearing: its title is a string resource, and unless it is
 * opened for the timer it also shows a message and a display-only neutral button. Each button
 * hands this fragment to its own listener class.
 */
package town.lea.sports.jchip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ClearDialogFragment extends DialogFragment {

    /**
     * Set from the arguments bundle when the dialog is created, so a fragment recreated in a new
     * process shows what its newInstance call gave.
     */
    static boolean showFullOptions;
    static int titleRes;

    /**
     * Passing isTimer as true gives the short form, with only the title and the positive and
     * cancel buttons.
     */
    public static ClearDialogFragment newInstance(int resId, boolean isTimer) {
        showFullOptions = false;
        if (isTimer == false) {
            showFullOptions = true;
        }

        titleRes = resId;

        ClearDialogFragment frag = new ClearDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", resId);
        args.putBoolean("full", showFullOptions);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reloads the shared static fields from this instance's bundle, because another
        // newInstance call may have overwritten them after this fragment was made.
        titleRes = getArguments().getInt("title");
        showFullOptions = getArguments().getBoolean("full");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleRes);

        if (showFullOptions) {
            builder.setMessage(R.string.dialog_clear_message);
        }

        builder.setPositiveButton(R.string.dialog_clear_all_ok, new PositiveClickListener(this));

        if (showFullOptions) {
            builder.setNeutralButton(R.string.dialog_clear_display_only, new NeutralClickListener(this));
        }

        builder.setNegativeButton(R.string.dialog_clear_cancel, new CancelClickListener(this));

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
