package town.lea.sports.jchip;

import android.os.Handler;

/**
 * Reads the terminal's receive buffer every pollIntervalMs ms until interrupted. The handler
 * argument is not stored.
 */
class PollThread extends Thread
{
    final J2xxHyperTerm term;

    PollThread( J2xxHyperTerm term, Handler handler )
    {
        super();

        this.term = term;
    }

    public void run( )
    {
        int result = 0;

        while ( false == isInterrupted() )
        {
            try
            {
                Thread.sleep( J2xxHyperTerm.pollIntervalMs );
            }
            catch ( InterruptedException e )
            {
                return;
            }
            // While paused, the buffer is still read but nothing is passed to the device.
            if ( true == this.term.paused )
            {
                result = this.term.readBuffer( 1024 * 64, this.term.receiveBuffer );
                continue;
            }
            if ( 0 == this.term.waitCount )
            {
                result = this.term.readBuffer( 1024 * 64, this.term.receiveBuffer );
                // Data is handed to the device only when waitCount is 0 and readBuffer returns 0.
                // An extra writeIntervalMs pause follows.
                if ( 0 == result )
                {
                    J2xxHyperTerm.device.onDataReceived( this.term.receiveBuffer, this.term.lastReadCount );
                    try
                    {
                        Thread.sleep( J2xxHyperTerm.writeIntervalMs );
                    }
                    catch ( InterruptedException e )
                    {
                        return;
                    }
                }
            }
        }
    }
}
