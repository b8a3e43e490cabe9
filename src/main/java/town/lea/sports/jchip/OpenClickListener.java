/*
 * Forwards a click on the open button to onOpenButtonClick, but only once the terminal has a
 * category; otherwise the click is ignored.
 */
package town.lea.sports.jchip;

import android.view.View;

class OpenClickListener implements View.OnClickListener
{
    final J2xxHyperTerm term;

	OpenClickListener( J2xxHyperTerm term )
	{
		this.term = term;
	}
    public void onClick( View v )
    {
    	if ( false == this.term.hasCategory() ) return;
        this.term.onOpenButtonClick();
    }
}
