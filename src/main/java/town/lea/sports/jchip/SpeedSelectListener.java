package town.lea.sports.jchip;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.Toast;

class SpeedSelectListener implements DialogInterface.OnClickListener
{
    final J2xxHyperTerm term;

    SpeedSelectListener( J2xxHyperTerm term )
    {
        this.term = term;
    }

    public void onClick( DialogInterface dialog, int which )
    {
        this.term.setSpeedLevel( which );
        // which is both the speed level and the index into speedLabels, so the labels must be in
        // level order. The speed menu item shows the chosen label.
        MenuItem item = this.term.optionsMenu.findItem( J2xxHyperTerm.menuSpeed );
        item.setTitle( this.term.getString( R.string.speed_set_title ) + " - " + this.term.speedLabels[which] );
        this.term.showToast( this.term.speedLabels[which], Toast.LENGTH_LONG );
    }
}
