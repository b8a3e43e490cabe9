/*
 * Talks to a timing reader over a serial line: commands go out as tags or dispatched packets, and
 * onDataReceived splits the raw reads into reply lines and routes them. While neither connected
 * nor connecting, input is scanned as newline-terminated lines for a 15-char tag-reader
 * announcement. After connect, carriage-return-terminated lines starting with 'I', 'B', 'A', 'G'
 * or '*' go to the handlers, which carry the connect sequence on until a 'GL' reply with measuring
 * on, or a 'BM' reply, clears connecting. While currentCommand is 2, 40-char lines are read as tag
 * records and counted against expectedCount, and each full batch requests the next through
 * getTagData(1). A partial trailing line is kept in buffer and joined to the next read.
 */
package town.lea.sports.jchip;

import android.content.res.Resources;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JchipDevice extends ReaderDevice {
    /**
     * Set by startPolling, beginRunning and setOnline, and cleared by clearBusy; while true,
     * getTagData with a nonzero count starts a polling thread instead of sending a command.
     */
    boolean running = false;

    /**
     * Set when a 'BG' status is 0 or the trigger is found on during connect, cleared on status 1
     * or 2; while true, isValidCommand rejects every command except command 2.
     */
    boolean triggerWaiting = false;

    /**
     * Set only by setClock; the next 'BM' reply clears it and sends message 107.
     */
    boolean measureQueued = false;

    /**
     * Gate for getTagData: a count is sent only when this is true, and sending clears it. It is
     * set again by a finished batch, a non-40-char line in command 2, a '*' line, clearBusy or
     * startPolling.
     */
    boolean commandReady = true;

    /**
     * Filled, together with versionPrefix and deviceTime, from fixed columns of an 'I' line.
     */
    String versionSuffix;

    String versionPrefix;

    String deviceTime;

    /**
     * These four trigger fields come from a valid 'GG' reply and are reset to false or 0 if
     * parsing it throws.
     */
    boolean triggerAutoSync = false;

    boolean triggerOn = false;

    int triggerDuty = 0;

    int triggerLevel = 0;

    /**
     * These four measure fields come from a 'GL' reply and are all reset together if it fails to
     * parse or reports too little memory.
     */
    boolean measureOn = false;

    int logCounter = 0;

    int memoryAvail = 0;

    int memoryAll = 0;

    /**
     * Number of 40-char lines seen for the current tag request; when it reaches expectedCount, the
     * batch is done.
     */
    int responseCount = 0;

    /**
     * Set from the count passed to getTagData; it starts at 1 so a batch ends after one record.
     */
    int expectedCount = 1;

    /**
     * Sets the serial settings (9600 baud, 8 data bits, 1 stop bit) before any connection is
     * opened; clockOffset is later passed to timestamp in setClock.
     */
    JchipDevice(Handler handler) {
        super(handler);

        baudRate = 9600;
        stopBits = 1;
        dataBits = 8;
        parity = 0;
        flowControl = 0;
        deviceType = 2;
        type = "JCHIP";
        clockOffset = -920;
        commandReady = true;
        responseCount = 0;
    }

    @Override
    public void onCommand111() {
        sendTag("");
    }

    @Override
    public void onPacket112(char[] chars) {
        // Sends the numeric code of the first char, so char 0 gives "0"; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        sendTag("" + Integer.toString(chars[0]));
    }

    @Override
    public void onPacket102(char[] chars) {
        sendTag("" + Integer.toString(chars[0]));
    }

    @Override
    public void sendTime(char[] time) {
        // Only the eight chars starting at index 0 of the time are sent.
        sendTag("" + new String(copyRange(time, 0, 8)));
    }

    @Override
    public void startPolling() {
        // Clears the command gate and the response count so the first getTagData after polling
        // starts can send at once.
        commandReady = true;
        responseCount = 0;

        connected = true;
        running = true;
        setStatus(4);

        // A new listen thread is made only if none is alive, so repeated calls never run two at
        // once.
        if ((listenThread == null) || (!listenThread.isAlive())) {
            AppLog.debug("Create threadPolling wait just for 500ms");

            listenThread = new PollingThread(handler, 2004, 500, 1);
            listenThread.start();
        }
    }

    @Override
    public void connect() {
        // connecting true with connected false sends the next reads down the reply-line path
        // rather than the monitoring path.
        connecting = true;
        connected = false;

        setStatus(13);

        if ((listenThread == null) || (!listenThread.isAlive())) {
            AppLog.debug("Create threadPolling wait just for 500ms");

            listenThread = new PollingThread(handler, 2001, 500, 1);
            listenThread.start();
        }
    }

    @Override
    public void clearBusy() {
        commandReady = true;
        // Stops listening first; then any helper thread is asked to stop until it is no longer
        // alive, and the reference is dropped.
        stopListening();

        if (otherThread != null) {
            while (otherThread.isAlive()) {
                otherThread.requestStop();
            }

            otherThread = null;
        }

        // The tag below is sent only on the change from running to stopped, so extra calls send
        // nothing.
        if (!running) {
            return;
        }

        running = false;
        sendTag("");
    }

    @Override
    public void sendPing() {
        AppLog.debug("SEND COMMAND: " + "" + "\n");
        sendHex("".toCharArray());

        // lastSyncTime is the serial given to each recorded tag line, so after a ping, numbering
        // starts again at 1.
        lastSyncTime = 0;
    }

    /**
     * Example: "12:34:56.78" gives sec 45296 and milli 780; then second 56, min 754 % 60 = 34,
     * hour 45206 / 3600 = 12. The packed 123456 and the 780 are each formatted with the locale and
     * joined by a dot. A parse failure (-1) or an hour above 23 throws IllegalArgumentException.
     */
    public String convertTime(String startTime) {
        int sec = parseHmsSeconds(startTime);
        int milli = parseMillisField(startTime);

        if ((sec < 0) || (milli < 0)) {
            throw new IllegalArgumentException("time=" + startTime);
        } else {
            int second = sec % 60;
            int min = ((sec - second) / 60) % 60;
            int hour = (sec - min - second) / 3600;

            if (hour > 23) {
                throw new IllegalArgumentException("time=" + startTime);
            } else {
                return String.format(locale, "", hour * 10000 + min * 100 + second)
                        + "." + String.format(locale, "", milli);
            }
        }
    }

    public String currentDateString() {
        return new SimpleDateFormat("", locale).format(new Date(System.currentTimeMillis()));
    }

    /**
     * @return the two digits at positions 9..10 times ten, or -1 if they cannot be parsed
     */
    public int parseMillisField(String timeString) {
        try {
            // Chars 9 and 10 are read as hundredths and scaled, so "78" gives 780; a short string
            // or non-digits give -1.
            return Integer.valueOf(timeString.substring(9, 11)) * 10;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * @return the seconds of day of a "HH?MM?SS" prefix, or -1 if it cannot be parsed
     */
    public int parseHmsSeconds(String timeString) {
        try {
            // The chars at indexes 2 and 5 are skipped, so any separator is accepted; "12:34:56"
            // gives 45296.
            int hour = Integer.valueOf(timeString.substring(0, 2));
            int min = Integer.valueOf(timeString.substring(3, 5));
            int sec = Integer.valueOf(timeString.substring(6, 8));
            return hour * 3600 + min * 60 + sec;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void beginRunning() {
        // Idempotent: only the first call after a stop sends the tag.
        if (running) {
            return;
        }

        running = true;
        sendTag("");
    }

    @Override
    public void onCommand101() {
        sendTag("GG");
    }

    public void sendCurrentTimestamp() {
        // Sends the first 14 chars of the current date string.
        sendTag("" + new String(copyRange(currentDateString().toCharArray(), 0, 14)));
    }

    public void sendNullPacket() {
        // Both helpers dispatch code 112; this one carries a single zero char, the next one no
        // chars at all.
        dispatchPacket(112, new char[]{0});
    }

    public void sendEmptyPacket() {
        dispatchPacket(112, new char[]{});
    }

    @Override
    public void onCommand3() {
        // Clearing the gate blocks getTagData from sending until a reply sets it back.
        commandReady = false;
        responseCount = 0;
        sendTag("");
    }

    @Override
    public boolean isValidCommand(int howMany) {
        // Under command 2, only a count of 4 is accepted; any other command is refused while a
        // trigger reply is awaited.
        return (currentCommand == 2) ? (howMany == 4) : !triggerWaiting;
    }

    public void handleAutoCommand(char[] response) {
        boolean success = true;
        Resources res;

        // For 'D' and 'T', success needs validatePacket(response, 6) and a '0' at index 2; a
        // thrown exception counts as failure, and other second chars are ignored.
        switch (response[1]) {
            case 'D':
                try {
                    success = (validatePacket(response, 6) && copyRange(response, 2, 1)[0] == '0');
                } catch (Exception e2) {
                    e2.printStackTrace();
                    success = false;
                }

                sendMessage(100, 1, 0, (success ?
                        "SET RTC TIME: OK" : "") +
                        "\n");
                break;

            case 'T':
                res = resources;

                try {
                    success = (validatePacket(response, 6) && copyRange(response, 2, 1)[0] == '0');
                } catch (Exception e1) {
                    e1.printStackTrace();
                    success = false;
                }

                // The time shown on success is lastResult, the timestamp that setClock stores
                // before dispatching it.
                sendMessage(100, 0, 0, (success ?
                        (formatTime(lastResult) + res.getString(R.string.valid_time)) :
                        res.getString(R.string.invalid_time)) + "\n");
        }
    }

    public void handleStatusCommand(char[] response) {
        char statusType = response[1];
        boolean success = false;

        switch (statusType) {
            case 'G':
                int status;

                try {
                    if (validatePacket(response, 6)) {
                        // The status digit at index 2 becomes a number, e.g. '2' - '0' = 2. An
                        // invalid packet maps to 0 (keep waiting), and an exception maps to 1
                        // (failure).
                        status = copyRange(response, 2, 1)[0] - '0';
                    } else {
                        status = 0;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    status = 1;
                }

                // Values other than 0, 1 and 2 leave triggerWaiting unchanged.
                switch (status) {
                    case 0:
                        triggerWaiting = true;
                        break;

                    case 2:
                        sendMessage(112, 0, 0, resources.getString(R.string.trigger_auto_ok) + "\n");
                        triggerWaiting = false;
                        break;

                    case 1:
                        sendMessage(112, -1, 0, resources.getString(R.string.trigger_auto_ng) + "\n");
                        triggerWaiting = false;
                }

                if (connecting) {
                    setStatus(111);
                }
                break;

            case 'M':
                try {
                    success = (validatePacket(response, 6) && copyRange(response, 2, 1)[0] == '0');
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                sendMessage(100, 1, 0, success ?
                        "MEASURE ON: OK\n" : "MEASURE ON: FAIL\n");

                // A successful or failed 'BM' reply both end the connect sequence, and a setClock
                // request waiting on it is then signalled.
                if (connecting) {
                    connecting = false;
                    sendMessage(2005, 0, 0, "");
                }

                if (measureQueued) {
                    measureQueued = false;
                    sendMessage(107, 0, 0, "");
                }
                break;

            case 'T':
                try {
                    success = (validatePacket(response, 6) && copyRange(response, 2, 1)[0] == '0');
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }

                sendMessage(100, 1, 0,
                        success ?
                                (resources.getString(R.string.trigger_on_ok) + "\n") :
                                (resources.getString(R.string.trigger_on_ng) + "\n"));

                // During connect, a trigger-on reply starts waiting for the automatic trigger
                // result.
                if (connecting) {
                    sendMessage(111, 0, 0, resources.getString(R.string.trigger_auto_start) + "\n");
                    setStatus(103);
                    triggerWaiting = true;
                }
        }
    }

    public void handleGetCommand(char[] response) {
        char getType = response[1];

        switch (getType) {
            case 'G':
                try {
                    // Layout: auto-sync flag at index 2, trigger flag at 3, decimal duty at 4..5
                    // and hex level at 8..9, so "0A" gives 10. An invalid packet keeps the
                    // previous values.
                    if (validatePacket(response, 13)) {
                        triggerAutoSync = (copyRange(response, 2, 1)[0] == '1');
                        triggerOn = (copyRange(response, 3, 1)[0] == '1');
                        triggerDuty = Integer.parseInt(new String(copyRange(response, 4, 2)));
                        triggerLevel = Integer.parseInt(new String(copyRange(response, 8, 2)), 16);
                    }

                } catch (Exception e) {
                    triggerAutoSync = false;
                    triggerOn = false;
                    triggerDuty = 0;
                    triggerLevel = 0;
                    e.printStackTrace();
                }

                sendMessage(100, 1, 0,
                        (triggerOn ? "TRIGGER ON" : "TRIGGER OFF") + "\n"
                                + (triggerAutoSync ? "TRIGGER AUTO SYNC ON" : "TRIGGER AUTO SYNC OFF") + "\n"
                                + "TRIGGER DUTY: " + Integer.toString(triggerDuty) + "\n"
                                + "TRIGGER LEVEL: " + Integer.toString(triggerLevel) + "\n");

                if (connecting) {
                    if (triggerOn) {
                        sendMessage(111, 0, 0, resources.getString(R.string.trigger_auto_start) + "\n");
                        setStatus(103);
                        triggerWaiting = true;
                    } else {
                        // If the trigger is off during connect, a status request is dispatched
                        // next.
                        sendStatusRequest();
                    }
                }
                break;

            case 'L':
                try {
                    if (verifyChecksum(response)) {
                        // The text from index 12 up to, but not including, the final char must
                        // split into exactly two comma-separated values. The second loses its last
                        // three chars, so "2000,1500abc" gives all 2000 and avail 1500.
                        String[] values = new String(copyRange(response, 12, response.length - 13)).split(",");

                        if (values.length != 2) {
                            throw new IllegalArgumentException("DATA FORMAT ERROR");
                        }

                        measureOn = (copyRange(response, 2, 1)[0] == '1');
                        // Eight hex chars from index 3 form the log counter, e.g. "000000FF" gives
                        // 255.
                        logCounter = Integer.parseInt(new String(copyRange(response, 3, 8)), 16);
                        memoryAll = Integer.parseInt(values[0]);
                        memoryAvail = Integer.parseInt(values[1].substring(0, values[1].length() - 3));

                        // Below 10 available units, the reply is treated as a failure and all four
                        // fields are zeroed.
                        if (memoryAvail < 10) {
                            throw new IllegalArgumentException("REMAINED MEMORY IS TOO SHORT");
                        }
                    }
                } catch (Exception e) {
                    measureOn = false;
                    logCounter = 0;
                    memoryAll = 0;
                    memoryAvail = 0;
                    e.printStackTrace();
                }

                sendMessage(100, 1, 0,
                        (measureOn ? "MEASURE ON" : "MEASURE OFF") + "\n"
                                + "LOG COUNTER: " + Integer.toString(logCounter) + "\n"
                                + "MEMORY (AVAIL/ALL): " + Integer.toString(memoryAvail) + " / "
                                + Integer.toString(memoryAll) + "\n");
                // If measuring is on during connect, the sequence is done; otherwise an empty
                // packet is dispatched.
                if (connecting) {
                    if (measureOn) {
                        connecting = false;
                        sendMessage(2005, 0, 0, "");
                    } else {
                        sendEmptyPacket();
                    }
                }
                break;

            case 'T':
                // These parses sit outside any try block, so a NumberFormatException goes to the
                // caller.
                if (validatePacket(response, 16)) {

                    int localHour = Integer.parseInt(new String(copyRange(response, 3, 2)));
                    int localMin = Integer.parseInt(new String(copyRange(response, 5, 2)));
                    int localSec = Integer.parseInt(new String(copyRange(response, 7, 2)));

                    // two-digit fraction of a second, scaled to milliseconds
                    String sFract = new String(copyRange(response, 9, 2));
                    // Appending "0" scales hundredths to milliseconds, so "45" gives 450.
                    int localMil = Integer.parseInt(sFract + "0");

                    String sTime = String.format(locale, "", localHour * 10000 + localMin * 100 + localSec);
                    String sFraction = String.format(locale, "", localMil);

                    // started is cleared at once, so only the first 'GT' reply after it is set
                    // records a start, with a backup under the next deviceSerial.
                    if (started) {
                        started = false;
                        String startString = currentDate(localHour) + sTime + "." + sFraction;
                        sendBackup("START", "START", startString, ++deviceSerial, systemSerial);
                        postStartTime(startString);
                        sendMessage(
                                2006,
                                0,
                                0,
                                String.format(locale, "", localHour,
                                        localMin, localSec, localMil) + " " + resources.getString(R.string.ni) + " "
                                        + resources.getString(R.string.header_category) + " "
                                        + eventCategory + " "
                                        + resources.getString(R.string.notice_start) + "\n"
                        );
                    } else {
                        sendMessage(
                                100,
                                0,
                                0,
                                String.format(locale, "", localHour,
                                        localMin, localSec, localMil) + " " + resources.getString(R.string.ni) + " "
                                        + resources.getString(R.string.header_category) + " "
                                        + eventCategory + " "
                                        + resources.getString(R.string.notice_start) + "\n"
                        );
                    }
                }
        }
    }

    public void sendStatusRequest() {
        dispatchPacket(102, new char[0]);
    }

    @Override
    public String getSuffix(String command) {
        return String.format("", checksum(
                command.toCharArray())) + "\r";
    }

    @Override
    public void onDataReceived(byte[] buffer, int length) {
        int i;

        if (length > 0) {
            char[] newRead = new char[length];

            for (i = 0; i < length; ++i) {
                // Each byte is cast straight to a char; byte is signed, so values above 0x7F
                // become chars from 0xFF80 up.
                newRead[i] = (char) buffer[i];
            }

            // prepend what was left over from the previous read
            char[] column = concatChars(this.buffer,
                    newRead);

            // Scanning restarts at the first prepended char, so readIndex counts chars since
            // lineStart, terminator included.
            readIndex = 0;

            int lineStart = 0;

            AppLog.debug(((connected) ? "Device Reader" : "Device Checker"));
            AppLog.debug(((connecting) ? "Running Open Seq" : "Not Running Open Seq"));

            for (i = 0; i < column.length; ++i) {
                ++readIndex;

                //
                // Monitoring mode (connected is set when an 'I' line is received)
                //
                if (!connected && !connecting) {

                    if (column[i] == '\n') {
                        char[] contents = copyRange(column, lineStart, readIndex);

                        // a 15-char line ending in CR LF with a space at index 6 announces a tag reader
                        if (readIndex == 15 && column[i - 1] == '\r' && contents[6] == ' ') {
                            connected = false;
                            this.deviceType = 0;

                            sendMessage(1000, 0, 0, "");
                            postTagStatus(new String(copyRange(contents, 0, 6)),
                                    new String(copyRange(contents, 7, 6)));
                        }

                        // Moves past the finished line; other monitoring lines are dropped.
                        lineStart = lineStart + readIndex;
                        readIndex = 0;
                    }

                    continue;

                }

                // Outside monitoring, only a carriage return ends a line.
                if (column[i] != '\r') {
                    continue;
                }

                char[] line = copyRange(column, lineStart, readIndex);

                if (currentCommand == 2) {
                    // A tag record is exactly 40 chars with its CR; each one counts toward the
                    // batch even if its checksum fails.
                    if (readIndex == 40) {
                        ++responseCount;

                        if (verifyChecksum(line)) {

                            String sFlag = new String(copyRange(line, 0, 1));

                            // tag id; "SPTIME" on a '@' line marks the start time
                            String tId = new String(copyRange(line, 1, 6));

                            boolean isSpTime = false;
                            if (sFlag.equals("@")) {
                                isSpTime = tId.equals("SPTIME");
                                // Any '@' line gets tag id 000000, whether or not it carries
                                // SPTIME.
                                tId = "000000";
                            }

                            // The hex tag id becomes decimal, e.g. "00012C" gives "300"; this
                            // parse is outside the try, so bad hex goes to the caller.
                            String tagId = Integer.toString(Integer.parseInt(tId, 16));

                            String time = new String(copyRange(line, 8, 11));

                            // NumberFormatException is an IllegalArgumentException, so parse
                            // errors inside this block are also caught below.
                            try {
                                String runTime = convertTime(time);
                                String addData = new String(copyRange(line, 23, 1));
                                String reserved1 = new String(copyRange(line, 24, 3));
                                String rTime = new String(copyRange(line, 32, 5));
                                String date = currentDate(Integer.valueOf(runTime.substring(0, 2)));

                                if (!isSpTime) {
                                    ++lastSyncTime;
                                    // Five hex chars at index 32 become startTime; each record
                                    // takes the next lastSyncTime as its serial.
                                    startTime = (Integer.parseInt(rTime, 16));
                                    sendBackup(tagId, tId, date + runTime, lastSyncTime, startTime);

                                    if (J2xxHyperTerm.isRebuildMode()) {
                                        postTiming(tagId, date, runTime, lastSyncTime, startTime);
                                    }

                                    sendMessage(103, 0, 0,
                                            "Serial: " + Long.toString(lastSyncTime) + " ("
                                                    + Long.toString(startTime + 1L) + ")\n" +
                                                    "Tag: (" + sFlag + ") " + tId + " [" + tagId + "]\n" +
                                                    "Time:(" + addData + ") " + date + " " + runTime + "\n"
                                    );
                                } else {
                                    int lHour;
                                    int lMin;
                                    int lSec;
                                    int lMil;

                                    // An SPTIME record is stored as a start under the next
                                    // deviceSerial instead of as a tag time.
                                    sendBackup("START", "START", date + runTime, ++deviceSerial, systemSerial);
                                    postStartTime(date + runTime);

                                    lHour = Integer.parseInt(runTime.substring(0, 2));
                                    lMin = Integer.parseInt(runTime.substring(2, 4));
                                    lSec = Integer.parseInt(runTime.substring(4, 6));
                                    lMil = Integer.parseInt(runTime.substring(7, 10));

                                    sendMessage(
                                            103,
                                            0,
                                            0,
                                            String.format(locale,
                                                    "",
                                                    lHour,
                                                    lMin,
                                                    lSec,
                                                    lMil) +
                                                    " " + resources.getString(R.string.ni) + " " +
                                                    resources.getString(R.string.header_category) + " " +
                                                    eventCategory + " " +
                                                    resources.getString(R.string.notice_start) + "\n"
                                    );
                                }
                            } catch (IllegalArgumentException e1) {
                                // invalid time: the tag info is not recorded and the next line is read
                                sendMessage(103, -1, 0, "Invalid Time: " + time + "\n");
                                e1.printStackTrace();
                            }
                        }

                        // response end.
                        if (expectedCount == responseCount) {
                            responseCount = 0;
                            commandReady = true;
                            getTagData(1);
                        }
                    } else {
                        // Any CR-ended line of another length in command 2 also reopens the gate
                        // and requests the next record.
                        commandReady = true;
                        getTagData(1);
                    }
                } else {
                    switch (line[0]) {
                        case 'I':
                            connected = true;
                            AppLog.debug("ALIVE FLAG: ON");

                            // Version and device time come from fixed columns of the 'I' line; a
                            // line too short for them will not yield these values.
                            this.versionSuffix = new String(copyRange(line, 3, 15));
                            this.versionPrefix = new String(copyRange(line, 23, 6));
                            this.deviceTime = new String(copyRange(line, 30, 11));

                            sendMessage(1002, 0, 0, "Software Ver: " + versionPrefix + "" + versionSuffix + "\n" +
                                    "Time: " + deviceTime + "\n");

                            if (connecting) {
                                setStatus(101);
                            }
                            break;

                        case 'B':
                            handleStatusCommand(line);
                            break;

                        case 'A':
                            handleAutoCommand(line);
                            break;

                        case 'G':
                            handleGetCommand(line);
                            break;

                        // A '*' line reopens the gate and requests the next record, just as a
                        // finished batch does.
                        case '*':
                            commandReady = true;
                            getTagData(1);
                            break;
                    }
                }

                lineStart = lineStart + readIndex;
                readIndex = 0;
            }

            sendMessage(100, 1, 0, "* Read(" + Integer.toString(length) + "): " + new String(newRead).trim() + "\n");

            // A partial line left after the last terminator is kept for the next call; otherwise
            // the buffer is emptied.
            if (readIndex > 0) {
                this.buffer = copyRange(column, lineStart, readIndex);
            } else {
                this.buffer = new char[0];
            }
        }
    }

    @Override
    public void setOnline(boolean isOnline) {
        if (isOnline) {
            setStatus(2);
        }

        // Going offline clears running but sets no status.
        running = isOnline;
    }

    @Override
    public void onCommand103() {
        sendTag("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        setStatus(enabled ? 2 : 3);
    }

    @Override
    public void getTagData(Integer num) {
        AppLog.debug("issueCommandGetTagData in JCHIP\n");

        // Stored before branching, so a later batch in onDataReceived ends after num records; a
        // null num throws on the comparison below.
        expectedCount = num;

        if (num == 0) {
            // A count of 0 only enters running mode.
            beginRunning();
        } else {
            if (running) {
                // clearBusy clears running and leaves otherThread null, so the thread check below
                // always starts a new polling thread.
                clearBusy();

                if ((otherThread == null) || (!otherThread.isAlive())) {
                    AppLog.debug("Create threadPolling for 5000ms");

                    otherThread = new PollingThread(handler, 102, 5000, 0);
                    otherThread.start();
                }

            } else {
                if (commandReady) {
                    commandReady = false;
                    responseCount = 0;

                    // The count is sent as decimal text ended by CR, e.g. 1 gives "1\r".
                    String command = num.toString() + "\r";
                    AppLog.debug("SEND COMMAND: " + command + "\n");
                    sendHex(command.toCharArray());
                }
            }
        }
    }

    @Override
    public void close() {
        // Closing reuses startPolling, which marks the device connected and running again.
        startPolling();
    }

    @Override
    public void requestTime() {
        sendTag("");
    }

    @Override
    public void setClock() {
        // Marks a pending clock set so the next 'BM' reply sends message 107.
        measureQueued = true;

        sendMessage(106, 0, 0, "");
        sendNullPacket();
        // The offset timestamp is stored in lastResult before dispatch, so the 'AT' reply can show
        // it.
        dispatchPacket(6, (lastResult = timestamp(clockOffset)).toCharArray());
        sendCurrentTimestamp();
        sendEmptyPacket();
    }

    @Override
    public void requestVersion() {
        sendTag("");
    }
}
