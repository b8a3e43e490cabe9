package town.lea.sports.jchip;

import android.os.Handler;

public class Mx7Protocol extends ServerSession {
    // 24 selects the "g"/"r" status requests, anything else "G"/"R"
    int model = 24;

    char[] readBuffer = new char[64 * 1024 + 1];

    int startCount = 0;
    int endCount = 0;
    int garbageCount = 0;
    int tapeCount = 0;
    int recordCount = 0;

    boolean polling= false;

    Mx7Protocol(Handler handler) {
        super(handler);

        type = "MX7";
        baudRate = 19200;
        stopBits = 1;
        dataBits = 7;
        parity = 2;
        flowControl = 0;

        deviceType = 1;
    }

    @Override
    public void sendTime(char[] str) {
        sendHex(buildEncodedFrame("t", str));
    }

    @Override
    public void startPolling() {

        connecting = true;
        connected = false;

        setStatus(13);

        if (listenThread == null || listenThread.isAlive() == false) {
            AppLog.info("Create threadPolling wait just for " + Integer.toString(500) + "ms");
            listenThread = new PollingThread(handler, 2001, 500, 1);
            listenThread.start();
        }
    }

    @Override
    public void onCommand12() {
    }


    @Override
    public void clearBusy() {
        stopListening();
        setPolling(false);

        polling = false;

        if (otherThread != null) {
            while (otherThread.isAlive() == true) {
                otherThread.requestStop();
            }
            otherThread = null;
        }
    }

    @Override
    public void sendPing() {
        String sid = "0123412341234";
        sendHex(buildFrame("p", sid));
    }

    public boolean parseResponse(char[] str) {
        int len = str.length;
        if (len < 8) {
            if (len > 2 && (str[2] == 'G' || str[2] == 'R' || str[2] == 'g' || str[2] == 'r') && isPolling()) {
                polling = false;
                setStatus(2);
            }
            return false;
        }

        switch (str[2]) {
            case 'p': {
                deviceSerial = 0;

                startCount = 0;
                endCount = 0;
                garbageCount = 0;
                tapeCount = 0;
                recordCount = 0;
                last = 0;

                cache.clear();

                return true;
            }

            case 'G':
            case 'R':
            case 'g':
            case 'r': {
                // Record blocks between STX, "0", command, address 'A' and checksum, ETX
                int size = (str[2] == 'R' || str[2] == 'G') ? 9 : 10;
                int blk = size - 6;
                String message = "";

                if (len < 7 + size) {
                    return false;
                }

                if (str[0] != '\u0002') {
                    return false;
                }

                if (str[len - 1] != '\u0003') {
                    return false;
                }

                if (((len - 4) - 3) % size != 0) {
                    return false;
                }

                if (str[3] != 'A') {
                    return false;
                }

                int n = (len - 4 - 3) / size;
                for (int index = 0; index < n; index++) {
                    recordCount ++;

                    int offset = 3 + index * size + 1;

                    int command = (str[offset] & 0x1F) + 0x40;
                    offset += blk;

                    int hh = decodeValue(copyRange(str, offset + 1, 1));
                    int mm = decodeValue(copyRange(str, offset + 2, 1));
                    int ss = decodeValue(copyRange(str, offset + 3, 1));
                    int tt = decodeValue(copyRange(str, offset + 4, 2));

                    String tim = String.format(locale, "%06d", hh * 10000 + mm * 100 + ss);
                    String sub = String.format(locale, "%03d", tt);

                    char[] seg = new char[blk];
                    offset = 4 + index * size + 1;
                    Integer tag = decodeValue(copyRange(str, offset, blk));
                    String tagText = String.format("%08X", tag);

                    String testText = "End:     ";

                    switch (command) {
                        case 'E': {
                            String key = tag.toString();
                            String value = cache.get(key);
                            if (value != null) {
                                // Time is the middle of the start and end detections
                                String time = addTimes(value, tim + "." + sub);
                                String today = currentDate(Integer.valueOf(time.substring(0, 2)));

                                last++;
                                sendBackup(key, tagText, today + time, last, startTime);
                                if (J2xxHyperTerm.isRebuildMode() == true) {
                                    postTiming(key, today, time, last, startTime);
                                }

                                if (garbageCount == 0) {
                                    message = "#Serial: " + Long.toString(last) + "\nInetSend:" + today;
                                } else {
                                    message = "#Serial: " + Long.toString(last) + " (Garbage: " + garbageCount + ")\nInetSend:" + today;
                                }

                                message = message + time + "\nTag:     " + tagText + " [" + tag.toString() + "]\n";
                                cache.remove(tag.toString());
                            }
                            endCount++;
                            break;
                        }
                        case 'P':
                            tapeCount++;
                            testText = "Starter: ";
                            break;

                        case 'X': {
                            if (cache.get(tag.toString()) != null) {
                                cache.remove(tag.toString());
                            }

                            garbageCount ++;

                            String garbageTime = tim + "." + sub;
                            String garbageDate = currentDate(Integer.valueOf(garbageTime.substring(0, 2)));

                            sendGarbage(tag.toString(), tagText, garbageDate + garbageTime, garbageCount, startTime);

                            sendMessage(100, 0, 0, "#Garbage:" + garbageCount + "\nTime:    " + garbageDate + garbageTime + "\nTag:     " + tagText + " [" + tag.toString() + "]\n");

                            testText = "Garbage: ";
                            break;
                        }
                        case 'S':
                            // Keep the start time until the matching end arrives
                            cache.put(tag.toString(), tim + "." + sub);
                            startCount++;
                            testText = "Start:   ";
                            break;

                        case 'T':
                            tapeCount++;
                            testText = "TapeSw:  ";
                            break;

                        default:
                            tapeCount ++;
                            testText = "Unknown: ";
                            break;
                    }

                    sendMessage(100, 1, 0, testText + tagText + " - " + tim + "." + sub + "\n");

                    if (!message.equals("")) {
                        sendMessage(100, 0, 0, message);
                        message = "";
                    }

                }

                if (isPolling()) {
                    polling = false;
                    setStatus(2);
                }

                return true;
            }

            case 'T':
            case 't': {
                if (len != 12) {
                    return false;
                }

                char[] buf1 = copyRange(str, 4, 1);
                int hh = decodeValue(buf1);

                buf1 = copyRange(str, 5, 1);
                int mm = decodeValue(buf1);

                buf1 = copyRange(str, 6, 1);
                int ss = decodeValue(buf1);

                char[] retbuf = copyRange(str, 7, 2);
                int msec = decodeValue(retbuf);

                int tim = hh * 10000 + mm * 100 + ss;

                String t1 = String.format(locale, "%06d", tim);
                String s1 = String.format(locale, "%03d", msec);
                String message;

                if (started) {
                    started = false; // only the first time after start is taken

                    String startCurrentTime = currentDate(hh) + t1 + "." + s1;
                    sendBackup("START", "START", startCurrentTime, ++deviceSerial, systemSerial);

                    postStartTime(startCurrentTime);
                    busy = wasBusy;

                    message = String.format(locale, "%d:%02d:%02d.%03d", hh, mm, ss, msec)
                            + " " + resources.getString(R.string.ni)
                            + " " + resources.getString(R.string.header_category) + " " + eventCategory
                            + " " + resources.getString(R.string.notice_start) + "\n";

                    sendMessage(2006, 0, 0, message);
                }
                else {
                    if (str[2] != 't') {
                        break;
                    }

                    message = "";
                    message = message + String.format(locale, "%d:%02d:%02d.%03d", hh, mm, ss, msec);
                    message = message + resources.getString(R.string.valid_time) + "\n";

                    sendMessage(100, 0, 0, message);
                }


                return true;
            }

            case 'U': {
                // Offset
                if (len != 13) {
                    return false;
                }

                String sign = ((decodeValue(copyRange(str, 4, 1)) == 0) ? "-" : "+");
                int hr = decodeValue(copyRange(str, 5, 1));
                int mn = decodeValue(copyRange(str, 6, 1));
                int sc = decodeValue(copyRange(str, 7, 1));
                int ms = decodeValue(copyRange(str, 8, 2));

                String message = String.format(locale, sign + "%d:%02d:%02d.%03d", hr, mn, sc, ms);
                message = "Set Offset: " + message + "\n";

                sendMessage(100, 0, 0, message);
                return true;
            }

            case 'V': {
                // Version
                if (len != 15) {
                    return false;
                }

                int hrs = decodeValue(copyRange(str, 4, 4));
                int min = decodeValue(copyRange(str, 8, 4));

                String message = String.format(locale, "%d.%d", hrs, min);
                connected = true;

                if (connecting) {
                    sendMessage(2005, 0, 0, "");
                    connecting = false;
                }

                sendMessage(100, 0, R.string.connect_by_get_version, message + "\n");
                return true;
            }

            default:
                sendMessage(100, 0, 0, "Unknown return\n");
                break;
        }

        return true;
    }

    public char[] computeChecksum(char[] commandBuffer) {
        // Returns the XOR checksum as two characters.
        char[] buf = new char[2];

        char sum = commandBuffer[0];
        for (int index = 1; index < commandBuffer.length; index++) {
            sum = (char) (sum ^ commandBuffer[index]);
        }

        buf[0] = (char) ((sum >> 4) | 0x30);
        buf[1] = (char) ((sum & 0x0f) | 0x30);

        return buf;
    }

    public String addTimes(String beginTime, String endTime) {
        // Returns the middle of the two times
        int sec;
        long counter = 0;

        String hour = beginTime.substring(0, 2);
        if (hour.equals("23") == true) {
            hour = endTime.substring(0, 2);
            if (hour.equals("00") == true) {
                endTime = "24" + endTime.substring(2);
            }
        }

        int beginSec = parseSeconds(beginTime);
        int endSec = parseSeconds(endTime);
        int beginMsec = parseMillis(beginTime);
        int endMsec = parseMillis(endTime);

        if (beginSec > endSec) {
            int tempMsec = beginMsec;
            beginMsec = endMsec;
            endMsec = tempMsec;
        }
        else {
            int tempSec = beginSec;
            beginSec = endSec;
            endSec = tempSec;
        }

        counter = (beginSec - endSec) * 1000 - beginMsec + endMsec;
        counter = (counter / 2) + beginMsec;

        while (counter >= 1000) {
            counter -= 1000;

            // Add one more second
            endSec ++;
        }

        sec = endSec % 60;
        int min = (endSec - sec) / 60 % 60;
        int hor = (endSec - min - sec) / 3600;

        if (hor >= 24) {
            hor = hor - 24;
        }

        hour = String.format(locale, "%06d", hor * 10000 + min * 100 + sec);
        String mSec = String.format(locale, "%03d", (int)counter);
        return hour + "." + mSec;
    }

    public char[] encodeValue(int val, int len) {
        // 6 bits per character, most significant first
        char[] buf = new char[len];
        int index = len - 1;

        while (index >= 0) {
            buf[index] = (char) ((val & 0x3f) | 0x40);
            index--;
            val = val >> 6;
        }

        return buf;
    }

    public int decodeValue(char[] buf) {
        // Parses 6 bits per character to int
        int ret = 0;
        int len = buf.length;

        for (int i = 0; i < len; i++) {
            ret = (ret << 6) | (buf[i] & 0x3f);
        }

        return ret;
    }

    public char[] encodeTime(int no) {
        char[] ret = new char[5];

        lastResult = timestamp(no);

        // hh, mm, ss, msec
        int hh = Integer.parseInt(lastResult.substring(0, 2));
        int mm = Integer.parseInt(lastResult.substring(2, 4));
        int ss = Integer.parseInt(lastResult.substring(4, 6));
        int msec = Integer.parseInt(lastResult.substring(6, 9));

        char[] buf1 = encodeValue(hh, 1);
        char[] buf2 = encodeValue(mm, 1);
        char[] buf3 = encodeValue(ss, 1);
        char[] buf4 = encodeValue(msec, 2);


        System.arraycopy(buf1, 0, ret, 0, 1);
        System.arraycopy(buf2, 0, ret, 1, 1);
        System.arraycopy(buf3, 0, ret, 2, 1);
        System.arraycopy(buf4, 0, ret, 3, 2);

        return ret;
    }

    public int parseMillis(String s) {
        return Integer.valueOf(s.substring(7, 10));
    }

    public int parseSeconds(String s) {
        return (Integer.valueOf(s.substring(0, 2)) * 3600 + Integer.valueOf(s.substring(2, 4)) * 60
                + Integer.valueOf(s.substring(4, 6)));
    }

    public void requestStatusG() {
        // status request
        String s = "";
        sendHex(buildFrame("G", s));
    }

    public void requestStatusR() {
        sendHex(buildFrame("R", ""));
    }

    public void requestStatusg() {
        sendHex(buildFrame("g", ""));
    }

    public void requestStatusr() {
        sendHex(buildFrame("r", ""));
    }

    @Override
    public void getTagData(Integer count) {
        poll();
    }

    public void poll() {
        if (isPolling()) {
            AppLog.verbose("Polling");
        }

        if (polling == false) {
            polling = true;
            setPolling(true);

            if (isPolling()) {
                // Request based on model
                if (model == 24) {
                    requestStatusg();
                }
                else {
                    requestStatusG();
                }
            }
        }
    }

    public char[] buildFrame(String command, String payload1) {
        // STX, "0" + command + "0" + payload, two checksum characters, ETX
        String codes = "0" + command + "0";
        String data = codes + payload1;
        char[] buf1 = data.toCharArray();
        char[] buf2 = computeChecksum(buf1);
        char[] ret = new char[buf1.length + 4];

        System.arraycopy(buf1, 0, ret, 1, buf1.length);
        System.arraycopy(buf2, 0, ret, (buf1.length + 1), 2);

        ret[0] = '\u0002';
        ret[buf1.length + 3] = '\u0003';

        return ret;
    }

    public char[] buildEncodedFrame(String command, char[] encoded) {
        // Required to handle encoded data
        char[] buf1;
        String codes = "0" + command + "0";
        buf1 = concatChars(codes.toCharArray(), encoded);
        char[] buf2 = computeChecksum(buf1);
        char[] ret = new char[buf1.length + 4];

        System.arraycopy(buf1, 0, ret, 1, buf1.length);
        System.arraycopy(buf2, 0, ret, buf1.length + 1, 2);

        ret[0] = 2;
        ret[buf1.length + 3] = 3;

        return ret;
    }

    @Override
    public void onDataReceived(byte[] data, int len) {
        if (len <= 0) {
            return;
        }

        char[] buf = new char[len];
        for (int index = 0; index < len; index++) {
            buf[index] = (char) data[index];
        }

        char[] ret = concatChars(buffer, buf);
        readIndex = 0;

        int state = 0;
        int counter = 0;

        for (int index = 0; index < ret.length; index ++) {
            readBuffer[readIndex] = ret[index];
            readIndex ++;

            if (state == 0) {
                // Wait for STX
                if (ret[index] == 0x02) {
                    state = 1;
                    counter = index;
                    readIndex = 1;
                }
                else if (readBuffer[readIndex - 1] == 0x0a) {
                    // LF found
                    if (readIndex > 1 && readBuffer[readIndex - 2] == 0x0d) {
                        if (readIndex == 15) {
                            connected = false;
                            busy = false;
                            deviceType = 0;

                            sendMessage(1000, 0, 0, "");

                            postTagStatus(new String(copyRange(readBuffer, 0, 6)), new String(copyRange(readBuffer, 7, 6)));
                        }

                        readIndex = 0;
                        readBuffer[14] = 0;
                    }
                }

            }
            else {
                // Wait for ETX
                if (ret[index] == 0x03) {
                    // Found ETX
                    char[] copy = copyRange(ret, counter, readIndex);

                    readIndex = 0;
                    parseResponse(copy);

                    state = 0;
                }
            }
        }

        String message = "* Read(" + Integer.toString(len) + "): " + new String(buf).trim() + "\n";
        sendMessage(100, 1, 0, message);

        // Keep an incomplete frame for the next read
        if (readIndex > 0) {
            buffer = copyRange(ret, ret.length - readIndex, readIndex);
        }
        else {
            buffer = new char[0];
        }
    }

    @Override
    public void setOnline(boolean online) {
        busy = online;
    }

    @Override
    public void onCommand9() {
        sendHex(buildFrame("B", ""));
    }

    @Override
    public void requestOffset() {
        sendHex(buildFrame("U", ""));
    }

    @Override
    public void onCommand3() {
        if (model == 24) {
            requestStatusr();
        }
        else {
            requestStatusR();
        }
    }

    @Override
    public void requestTime() {
        sendHex(buildFrame("T", ""));
    }

    @Override
    public void onCommand11() {
        sendHex(buildFrame("D", ""));
    }

    @Override
    public void requestVersion() {
        sendHex(buildFrame("V", ""));
    }

    @Override
    public void onCommand1() {
        sendHex(buildFrame("Z", ""));
    }

    @Override
    public void onCommand10() {
    }

    @Override
    public void sendOffset(int offset) {
        boolean sign = (offset < 0);
        int msec = Math.abs(offset) % 1000;
        int totalSec = (Math.abs(offset) - msec) / 1000;
        int sec = totalSec % 60;
        int totalMin = (totalSec - sec) / 60;
        int min = totalMin % 60;
        int hour = (totalMin - min) / 60;

        // Sign, hour, minute and second in one 6-bit char each, msec in two, as the 'U' answer
        // reads them; 0 marks a negative offset.
        char[] buf = new char[6];
        System.arraycopy(encodeValue(sign == false ? 1 : 0, 1), 0, buf, 0, 1);
        System.arraycopy(encodeValue(hour, 1), 0, buf, 1, 1);
        System.arraycopy(encodeValue(min, 1), 0, buf, 2, 1);
        System.arraycopy(encodeValue(sec, 1), 0, buf, 3, 1);
        System.arraycopy(encodeValue(msec, 2), 0, buf, 4, 2);

        sendHex(buildEncodedFrame("U", buf));
    }

    @Override
    public void setClock() {
        // Set time
        sendTime(encodeTime(timeOffset));
    }

}
