package town.lea.sports.jchip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

/**
 * Asks for the school id, event id and auth code. OK hands them to submitAuth.
 */
public class AuthDialogFragment extends DialogFragment {
    /**
     * Set from the arguments bundle when the dialog is created, so a fragment recreated in a new
     * process keeps it; 1 offers the category list after the auth.
     */
    static int dialogType;

    public static AuthDialogFragment newInstance(int type) {
        AuthDialogFragment frag = new AuthDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogType = getArguments().getInt("type");
        View view = getActivity().getLayoutInflater().inflate(R.layout.auth_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.echo_auth);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_system_info_ok, new ToggleClickListener(this));
        builder.setNegativeButton(R.string.echo_cancel, null);

        J2xxHyperTerm.schoolDialog = builder.create();

        return J2xxHyperTerm.schoolDialog;
    }
}
