package town.lea.sports.jchip;

import android.content.DialogInterface;
import android.view.MenuItem;

class EchoToggleListener implements DialogInterface.OnClickListener
{
    final J2xxHyperTerm term;

    EchoToggleListener( J2xxHyperTerm term )
    {
        this.term = term;
    }

    public void onClick( DialogInterface dialog, int which )
    {
        MenuItem item1 = this.term.optionsMenu.findItem( J2xxHyperTerm.menuCommandDisp );
        // Choice 0 turns echo on and choice 1 turns it off. Any other value changes neither the
        // flag nor the title of the menu item.
        if ( 0 == which )
        {
            this.term.verboseEcho = true;
            item1.setTitle( this.term.getString( R.string.echo_command_display ) + " - " + this.term.getString( R.string.echo_go ) );
        }
        else if ( 1 == which )
        {
            this.term.verboseEcho = false;
            item1.setTitle( this.term.getString( R.string.echo_command_display ) + " - " + this.term.getString( R.string.echo_no_go ) );
        }
    }
}
