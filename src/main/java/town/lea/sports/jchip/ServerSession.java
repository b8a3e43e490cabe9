package town.lea.sports.jchip;

import android.content.res.Resources;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session with the timing server: the event info, the auth values and what is posted. It is
 * the device used when no reader type applies, and the base of the reader protocols, which
 * override the command hooks that setStatus runs.
 */
public class ServerSession implements SerialDevice {
    final Handler handler;
    final SenderThread sender;
    Locale locale = Locale.getDefault();
    Resources resources;
    String type = "";

    // Serial settings, read through the getters J2xxHyperTerm.selectDevice uses
    int baudRate = 9600;
    int stopBits = 0;
    int dataBits = 8;
    int parity = 0;
    int flowControl = 0;
    int deviceType = 0;

    boolean connecting = false;
    boolean connected = false;
    boolean reading = false;
    boolean busy = false;
    boolean wasBusy = false;
    boolean started = false;

    PollingThread listenThread;
    PollingThread otherThread;

    /** Start detections by tag id, waiting for their end detection. */
    final HashMap<String, String> cache = new HashMap<>();
    long deviceSerial = 0;
    long systemSerial = 0;
    long last = 0;
    long startTime = 0;

    char[] buffer = new char[0];
    int readIndex = 0;
    /** The clock offset in ms chosen in the time dialog. */
    int timeOffset = 0;
    String lastResult = "";

    String terminalId = "";
    JSONObject eventInfo = null;
    String eventCategory = "";

    ServerSession(Handler handler) {
        this.handler = handler;
        sender = new SenderThread(handler);
        // The server address setting: host or host:port, sports.example when unset
        String server = System.getProperty("jchip.server");
        if (null != server) {
            sender.setHost(server);
        }
        sender.start();
        // The server answers with the host that takes this terminal's posts.
        sender.queueParams(authParams("host"));
    }

    public char[] copyRange(char[] source, int start, int length) {
        char[] ret = new char[length];
        System.arraycopy(source, start, ret, 0, length);
        return ret;
    }

    public char[] concatChars(char[] first, char[] second) {
        char[] ret = new char[first.length + second.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        return ret;
    }

    /**
     * The yyyyMMdd date of a time read at the given hour: yesterday when that hour lies more than
     * twelve hours ahead of the phone's clock, as a time read just before midnight does after it.
     */
    public String currentDate(int hour) {
        Calendar calendar = Calendar.getInstance();
        if (hour - calendar.get(Calendar.HOUR_OF_DAY) > 12) {
            calendar.add(Calendar.DATE, -1);
        }
        return new SimpleDateFormat("yyyyMMdd", locale).format(calendar.getTime());
    }

    /** The phone's time plus offset ms, as HHmmssSSS. */
    public String timestamp(int offset) {
        return new SimpleDateFormat("HHmmssSSS", locale).format(new Date(System.currentTimeMillis() + offset));
    }

    void sendMessage(int what, int arg1, int arg2, String text) {
        handler.obtainMessage(what, arg1, arg2, text).sendToTarget();
    }

    /** Sends the chars to the reader: message 101 carries them as hex. */
    void sendHex(char[] chars) {
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            sb.append(String.format("%02X", c & 0xFF));
        }
        sendMessage(101, 0, 0, sb.toString());
    }

    static String logLine(String key, String tagText, String time, long serial, long start) {
        return serial + "," + key + "," + tagText + "," + time + "," + start;
    }

    /** One line of the day's read log. */
    void sendBackup(String key, String tagText, String time, long serial, long start) {
        sendMessage(2002, 0, 0, logLine(key, tagText, time, serial, start));
    }

    /** One line of the day's garbage log. */
    void sendGarbage(String key, String tagText, String time, long count, long start) {
        sendMessage(2009, 0, 0, logLine(key, tagText, time, count, start));
    }

    List formParams(String mode, String schoolId, String eventId, String authCode) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("mode", mode));
        params.add(new BasicNameValuePair("school_id", schoolId));
        params.add(new BasicNameValuePair("event_id", eventId));
        params.add(new BasicNameValuePair("auth_code", authCode));
        params.add(new BasicNameValuePair("mac_address", terminalId));
        return params;
    }

    /** The form of a post for the loaded event. */
    List authParams(String mode) {
        return formParams(mode, getAuthValue("schoolId"), getAuthValue("eventId"), getAuthValue("authCode"));
    }

    String getAuthValue(String name) {
        return null == eventInfo ? "" : eventInfo.optString(name);
    }

    /** Posts one timed result to the server. */
    void postTiming(String key, String date, String time, long serial, long start) {
        List params = authParams("result");
        params.add(new BasicNameValuePair("serial", getSerial()));
        params.add(new BasicNameValuePair("tag", key));
        params.add(new BasicNameValuePair("time", date + time));
        params.add(new BasicNameValuePair("number", Long.toString(serial)));
        params.add(new BasicNameValuePair("start", Long.toString(start)));
        sender.queueParams(params);
    }

    /** Posts the start time of the chosen category to the server. */
    void postStartTime(String time) {
        List params = authParams("start");
        params.add(new BasicNameValuePair("serial", getSerial()));
        params.add(new BasicNameValuePair("time", time));
        sender.queueParams(params);
    }

    /**
     * Reports a tag-check line: the tag id in hex and its battery state (1 empty, 2 ok, 3 full).
     */
    void postTagStatus(String tagId, String status) {
        try {
            int tag = Integer.parseInt(tagId.trim(), 16);
            int battery = Integer.parseInt(status.trim());
            String url = sender.buildUrl().appendQueryParameter("tag", Integer.toString(tag)).build().toString();
            sendMessage(108, tag, battery, url);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    void stopListening() {
        if (listenThread != null) {
            listenThread.requestStop();
            listenThread = null;
        }
    }

    // Command hooks run by setStatus; a reader protocol overrides the ones it knows.
    public void onCommand1() {
    }

    public void getTagData(Integer count) {
    }

    public void onCommand3() {
    }

    public void clearBusy() {
        stopListening();
        setPolling(false);
    }

    public void requestTime() {
    }

    public void sendTime(char[] packet) {
    }

    public void setClock() {
    }

    public void sendOffset(int offset) {
    }

    public void onCommand9() {
    }

    public void onCommand10() {
    }

    public void onCommand11() {
    }

    public void onCommand12() {
    }

    public void requestVersion() {
    }

    public void requestOffset() {
    }

    @Override
    public void setStatus(int newStatus) {
        switch (newStatus) {
            case 1:
                onCommand1();
                break;
            case 2:
                getTagData(1);
                break;
            case 3:
                onCommand3();
                break;
            case 4:
                clearBusy();
                break;
            case 5:
                requestTime();
                break;
            case 7:
                setClock();
                break;
            case 8:
                sendOffset(timeOffset);
                break;
            case 9:
                onCommand9();
                break;
            case 10:
                onCommand10();
                break;
            case 11:
                onCommand11();
                break;
            case 12:
                onCommand12();
                break;
            case 13:
                requestVersion();
                break;
            case 14:
                requestOffset();
                break;
        }
    }

    @Override
    public void setPolling(boolean polling) {
        reading = polling;
    }

    /** True while tag reading is on. */
    @Override
    public boolean isPolling() {
        return reading;
    }

    /** True once the reader has answered. */
    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void startPolling() {
    }

    @Override
    public void connect() {
    }

    /** Drops a partly received frame. */
    @Override
    public void clear() {
        buffer = new char[0];
        readIndex = 0;
    }

    /** Forgets the reader: it has to answer again before the menu shows. */
    @Override
    public void reset() {
        clear();
        connected = false;
        connecting = false;
        reading = false;
    }

    /** The start step: the reader's next time answer is taken as the start time. */
    @Override
    public void requestStartTime() {
        wasBusy = busy;
        started = true;
        setStatus(5);
    }

    @Override
    public void close() {
        setStatus(4);
    }

    @Override
    public void sendPing() {
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
    }

    @Override
    public void setOnline(boolean online) {
        busy = online;
    }

    @Override
    public void setEnabled(boolean enabled) {
        setStatus(enabled ? 2 : 3);
    }

    /** The clock offset in ms from the time dialog. */
    @Override
    public void setTimeOffset(int offset) {
        timeOffset = offset;
    }

    @Override
    public int getTimeOffset() {
        return timeOffset;
    }

    @Override
    public int getBaudRate() {
        return baudRate;
    }

    @Override
    public byte getStopBits() {
        return (byte) stopBits;
    }

    @Override
    public byte getDataBits() {
        return (byte) dataBits;
    }

    @Override
    public byte getParity() {
        return (byte) parity;
    }

    @Override
    public byte getFlowControl() {
        return (byte) flowControl;
    }

    /** The reader type, 0 once a tag-check line has come. */
    @Override
    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public void applyResources(Resources resourceSet) {
        resources = resourceSet;
    }

    /** Takes the terminal id. */
    @Override
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /** The terminal id, which names the log files. */
    @Override
    public String getTerminalId() {
        return terminalId;
    }

    /** Forgets the event info. */
    @Override
    public void clearEventInfo() {
        eventInfo = null;
        eventCategory = "";
    }

    /** True while no event is loaded. */
    @Override
    public boolean isEventUnset() {
        return null == eventInfo;
    }

    /** The event info as the one line kept in the event info file, or null when none is loaded. */
    @Override
    public String toJson() throws JSONException {
        return null == eventInfo ? null : eventInfo.toString();
    }

    @Override
    public void loadEventInfo(String json) throws JSONException {
        JSONObject info = new JSONObject(json);
        eventInfo = info;
        eventCategory = info.optString("category");
    }

    @Override
    public String getOrganizer() {
        return eventInfo.optString("organizer");
    }

    @Override
    public String getEventName() {
        return eventInfo.optString("event");
    }

    @Override
    public JSONArray getCategories() {
        return null == eventInfo ? null : eventInfo.optJSONArray("categories");
    }

    /** True once a category is chosen. */
    @Override
    public boolean isCategorySet() {
        return null != eventInfo && eventInfo.has("serial");
    }

    /** The chosen category's serial. */
    @Override
    public String getSerial() {
        return getAuthValue("serial");
    }

    @Override
    public void setSerial(String serial) {
        try {
            eventInfo.put("serial", serial);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The chosen category's name. */
    @Override
    public String getCategory() {
        return eventCategory;
    }

    @Override
    public void setCategory(String category) {
        eventCategory = category;
        try {
            eventInfo.put("category", category);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Asks the server to activate the event for this terminal. */
    @Override
    public void activate(String schoolId, String eventId, String authCode) {
        sender.queueParams(formParams("activate", schoolId, eventId, authCode));
    }

    /** Uploads a backup log file. */
    @Override
    public void uploadFile(String path) {
        sender.queueFileParams(authParams("upload"));
        sender.queueFile(path);
        sendMessage(201, 0, 0, "");
    }

    /** Applies the server's GET HOST answer. */
    @Override
    public void applyHost(String json) throws JSONException {
        JSONObject host = new JSONObject(json);
        sender.setHost(host.getString("host"));
    }

    @Override
    public void stopPolling() {
        stopListening();
        sender.requestStop();
    }
}
