/*
 * Copies bytes from the serial port into the terminal's shared ring buffer on a maximum-priority
 * thread that wakes every readIntervalMs. The thread owns the write position while code elsewhere
 * moves ringHead, and after each copy it recomputes ringAvailable from the two. The loop runs
 * while term.running is true, and it sets that flag itself at start, so clearing the flag stops it
 * after the current pass.
 */
package town.lea.sports.jchip;

import android.os.Handler;

class ReadThread extends Thread
{
    final J2xxHyperTerm term;

    /**
     * The handler argument is not stored.
     */
    ReadThread( J2xxHyperTerm term,Handler handler )
    {
        super();

        this.term = term;
        this.setPriority( Thread.MAX_PRIORITY );
    }

    public void run( )
    {
        int i;
        int numBytes;
        byte[] rxBuffer = new byte[ 1024 * 8 ];
        // The write position is local to this thread; openPort starts no second ReadThread while
        // this one runs, so it stays in step with ringHead after a reopen.
        int ringInsert = 0;
        this.term.running = true;
        while ( true == this.term.running )
        {
            InterruptedException exception = null;
            boolean availIsLight;
            try
            {
                Thread.sleep( J2xxHyperTerm.readIntervalMs );
                availIsLight = true;
            }
            catch ( InterruptedException e )
            {
                exception = e;
                availIsLight = false;
            }

            while ( true )
            {
                // an interrupted sleep is reported and the check is repeated
                if ( false == availIsLight )
                {
                    exception.printStackTrace();
                    availIsLight = true;
                    continue;
                }
                // Waits in bufferFullDelayMs steps while more than 188416 bytes are unread. One
                // read takes at most 8192 bytes, and 188416 + 8192 = 196608 stays below the ring
                // length of 196609.
                if ( this.term.ringAvailable > 188416 )
                {
                    try
                    {
                        Thread.sleep( J2xxHyperTerm.bufferFullDelayMs );
                        availIsLight = true;
                    }
                    catch ( InterruptedException e )
                    {
                        availIsLight = false;
                        exception = e;
                    }
                    continue;
                }
                // getQueueStatus gives the number of bytes waiting. The read is capped at
                // rxBuffer's 8192, and the rest is left for the next pass.
                numBytes = this.term.port.getQueueStatus();
                if ( numBytes > 0 )
                {
                    if ( numBytes > rxBuffer.length ) numBytes = rxBuffer.length;
                    this.term.port.read( rxBuffer, numBytes );
                    this.term.totalRead += numBytes;
                    for ( i = 0 ; i < numBytes ; i++ )
                    {
                        this.term.ringBuffer[ringInsert] = rxBuffer[i];
                        // Because the modulus is 196609, ringBuffer must hold at least that many
                        // bytes.
                        ringInsert = ( ringInsert + 1 ) % 196609;
                    }
                    // Equal positions give 0, which means nothing is unread.
                    if ( ringInsert >= this.term.ringHead )
                    {
                        this.term.ringAvailable = ringInsert - this.term.ringHead;
                    }
                    else
                    {
                        // Unread count across the wrap. For example, ringHead 196600 and
                        // ringInsert 10 give 196609 - 196600 + 10 = 19.
                        this.term.ringAvailable = 196609 - this.term.ringHead + ringInsert;
                    }
                }
                break;
            }
        }
        AppLog.log("read thread terminate...");
    }
}
