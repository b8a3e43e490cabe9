package town.lea.sports.jchip;

import android.content.DialogInterface;

class ChoiceItemListener implements DialogInterface.OnClickListener {
    /**
     * The dialog argument is ignored; the choice goes to the static selectLogFile.
     */
    ChoiceItemListener(ChoiceDialog dialog) {
    }

    /**
     * idx is the position in logNames as listed by ChoiceDialog.
     */
    public void onClick(DialogInterface d, int idx) {
        J2xxHyperTerm.selectLogFile(idx);
    }
}
