package town.lea.sports.jchip;

import android.view.View;

/**
 * mainButtonStep selects the action: 0 opens the offset dialog, 1 takes the start time, 2 starts
 * or stops reading, 3 finishes. Any other value does nothing.
 */
class TagReadClickListener implements View.OnClickListener
{
    final J2xxHyperTerm term;

    TagReadClickListener( J2xxHyperTerm term )
    {
        this.term = term;
    }

    public void onClick( View view )
    {
        switch ( this.term.mainButtonStep )
        {
	        case 2: // start / stop tag reading
	        {
	            if ( DeviceState.DEV_CONFIG == this.term.checkDeviceStatus() )
	            {
	                // Connected means the click stops reading; otherwise the click starts it.
	                if ( J2xxHyperTerm.device.isPolling() )
	                {
	                    J2xxHyperTerm.device.setPolling( false );
	                    this.term.tagReading = false;
	                    this.term.tagReadStopped = true;
	                    this.term.setButtonState( true, this.term.getString( R.string.buttonStartTagRead ) );

	                    this.term.appendOutput( this.term.getString( R.string.notice_stop_read_tag ) + "\n" );
	                    J2xxHyperTerm.device.setStatus( 4 );
	                }
	                else
	                {
	                    J2xxHyperTerm.device.setPolling(true);
	                    this.term.tagReading = true;
	                    this.term.tagReadStopped = false;
	                    this.term.setButtonState( true, this.term.getString( R.string.buttonStopTagRead ) );
	
	                    this.term.appendOutput( this.term.getString( R.string.notice_start_read_tag ) + "\n" );
	                    // rewindPending is used once: it is passed to setEnabled and then cleared.
	                    J2xxHyperTerm.device.setEnabled(this.term.rewindPending);
	                    this.term.rewindPending = false;
	                }
	            }
	            else
	            {
	                this.term.appendOutput( this.term.getString( R.string.notice_need_connect ) + "\n" );
	
	                // Outside DEV_CONFIG the button is disabled and polling is turned off.
	                this.term.setButtonState( false, this.term.getString( R.string.buttonStartTagRead ) );
	                J2xxHyperTerm.device.setPolling(false);
	            }
	            break;
	        }
	        case 1: // start time
	        {
	            if ( DeviceState.DEV_CONFIG != this.term.checkDeviceStatus() ) break;
	            if ( DeviceState.DEV_CONFIG != this.term.checkDeviceStatus() ) break;
	            // Taking the start time needs both the DEV_CONFIG status and a chosen category.
	            if ( false == this.term.hasCategory() ) break;
	            J2xxHyperTerm.device.requestStartTime();
	            break;
	        }
	        case 0: // offset time dialog
	        {
	        	OffsetTimeDialog dialog = OffsetTimeDialog.newInstance();
	        	dialog.show( this.term.getFragmentManager(), "dialog" );
	        	break;
	        }
	        case 3:
	        {
	        	this.term.clearFlag();
	        	break;
	        }
        }
    }
}
