/*
 * Handles a pick from the category list: the chosen entry sets the device serial and category, the
 * device's JSON is saved, and showDeviceInfo runs when the serial changed or term.categoryPending
 * is set.
 */
package town.lea.sports.jchip;

import android.content.DialogInterface;

import org.json.JSONException;

class CategoryListener implements DialogInterface.OnClickListener
{
    final J2xxHyperTerm term;
    final String[] labels;
	final String[] fileNames;

	/**
	 * labels and filenames are parallel arrays, and the same which index reads both.
	 */
	CategoryListener( J2xxHyperTerm term, String[] labels, String[] filenames )
    {
        this.term = term;
        this.labels = labels;
        this.fileNames = filenames;
    }
    public void onClick( DialogInterface dialog, int which )
    {
    	boolean changed = false;
    	
    	// The old serial must be compared before setSerial overwrites it.
    	if ( false == J2xxHyperTerm.device.getSerial().equals( labels[which] ) ) changed = true;
    	J2xxHyperTerm.device.setSerial( labels[which] );
    	J2xxHyperTerm.device.setCategory( fileNames[which] );
        try {
			// A JSONException is only printed, and the new serial and category stay set in memory.
			this.term.saveEventInfoFile( J2xxHyperTerm.device.toJson() );
		} catch (JSONException e) {
			e.printStackTrace();
		}
        if ( true == changed )
        {
        	if ( false == this.term.categoryPending )
	         {
	             this.term.appendOutput( this.term.getString( R.string.notice_category_change ) + "\n" );
	         }
        	this.term.showDeviceInfo();
        }
        else
        {
        	if ( false == this.term.categoryPending ) return;
            this.term.showDeviceInfo();
        }    
    }
}
