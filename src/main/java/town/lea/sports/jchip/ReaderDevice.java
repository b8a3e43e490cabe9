package town.lea.sports.jchip;

import android.os.Handler;

/**
 * The base of a reader that speaks CR-ended text lines, each ending in a two-digit hex checksum.
 */
public class ReaderDevice extends ServerSession {
    /** The status last set, so an answer can be read as the reply to it. */
    int currentCommand = 0;
    /** The clock offset in ms used when the reader's clock is set. */
    int clockOffset = 0;
    long lastSyncTime = 0;

    ReaderDevice(Handler handler) {
        super(handler);
    }

    /** The sum of the chars, modulo 256. */
    public int checksum(char[] chars) {
        int sum = 0;
        for (char c : chars) {
            sum += c;
        }
        return sum & 0xFF;
    }

    /** True when a line ends in the hex checksum of what comes before it, then CR. */
    public boolean verifyChecksum(char[] line) {
        int length = line.length - 3;
        if (length < 0) {
            return false;
        }
        String expected = String.format("%02X", checksum(copyRange(line, 0, length)));
        return expected.equalsIgnoreCase(new String(copyRange(line, length, 2)));
    }

    /** True when a line has the length given and a good checksum. */
    public boolean validatePacket(char[] line, int length) {
        return line.length == length && verifyChecksum(line);
    }

    /** What ends a command; the protocol sets it. */
    public String getSuffix(String command) {
        return "\r";
    }

    /** Sends one command line. */
    public void sendTag(String command) {
        sendHex((command + getSuffix(command)).toCharArray());
    }

    /**
     * Runs the hook for a command with a payload. An empty payload runs none, since each hook
     * sends its payload's first char.
     */
    public void dispatchPacket(int command, char[] payload) {
        if (payload.length == 0) {
            return;
        }
        switch (command) {
            case 6:
                sendTime(payload);
                break;
            case 102:
                onPacket102(payload);
                break;
            case 112:
                onPacket112(payload);
                break;
        }
    }

    /** HHmmssSSS as H:mm:ss.SSS. */
    public String formatTime(String time) {
        return Integer.parseInt(time.substring(0, 2)) + ":" + time.substring(2, 4) + ":"
                + time.substring(4, 6) + "." + time.substring(6, 9);
    }

    public boolean isValidCommand(int howMany) {
        return true;
    }

    public void onPacket102(char[] packet) {
    }

    public void onPacket112(char[] packet) {
    }

    public void onCommand101() {
    }

    public void onCommand103() {
    }

    public void onCommand111() {
    }

    @Override
    public void setStatus(int newStatus) {
        currentCommand = newStatus;
        switch (newStatus) {
            case 101:
                onCommand101();
                break;
            case 103:
                onCommand103();
                break;
            case 111:
                onCommand111();
                break;
            default:
                super.setStatus(newStatus);
                break;
        }
    }
}
