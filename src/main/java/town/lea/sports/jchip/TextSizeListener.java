package town.lea.sports.jchip;

import android.content.DialogInterface;

class TextSizeListener implements DialogInterface.OnClickListener
{
    final J2xxHyperTerm term;


    TextSizeListener( J2xxHyperTerm term )
    {
        this.term = term;
    }

    public void onClick( DialogInterface dialog, int which )
    {
        // which indexes fontSizes. Every entry must parse as an integer, or NumberFormatException
        // is thrown.
        this.term.fontSize = Integer.parseInt( this.term.fontSizes[which] );
        this.term.readValues.setTextSize( this.term.fontSize );
    }
}
