/*
 * Posts a message with a fixed what code to a Handler, sleeping for the given delay before each
 * one. It does this a set number of times, or until requestStop is called when repeats is zero.
 */
package town.lea.sports.jchip;

import android.os.Handler;
import android.os.StrictMode;

public class PollingThread extends Thread {
    // Procedure to send polling message every n millisecond
    Handler handler;
    int delayMs = 0;
    int messageId = 0;
    int repeatCount = 0;
    boolean stopped = false;


    public PollingThread(Handler h, int what, int delay, int repeats) {
        handler = h;
        delayMs = delay;
        messageId = what;
        repeatCount = repeats;

        // setThreadPolicy acts on the thread that runs this constructor, not on the new thread,
        // and allows all operations there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public void requestStop() {
        stopped = true;
    }

    @Override
    public void run() {
        AppLog.info("Call run () for messageId=" + Integer.toString(messageId));

        int count = 0;
        while (repeatCount == 0 || count < repeatCount) {
            try {
                count++;

                // The stop flag is checked before sleeping, so a stop requested during the sleep
                // still lets that one message go out.
                if (stopped) {
                    break;
                }

                if (delayMs > 0)
                    Thread.sleep(delayMs);

                handler.obtainMessage(messageId, 0, 0, "").sendToTarget();
                AppLog.debug("Sent Message=" + Integer.toString(messageId));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
