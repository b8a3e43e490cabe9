/*
 * Contract for a reader on a serial line. It exposes the settings the port uses, connection and
 * polling control, clock offsets, and event, category and terminal data exchanged as JSON.
 */
package town.lea.sports.jchip;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;

public interface SerialDevice {
    /**
     * Turns polling the reader for tag data on or off; isPolling reports it.
     */
    public void setPolling(boolean polling);

    public void startPolling();

    public void clear();

    public void requestStartTime();

    public void setTimeOffset(int offset);

    public void activate(String schoolId, String eventId, String authCode);

    public void connect();

    public String toJson() throws JSONException;

    public String getOrganizer();

    /**
     * Line settings come back as bytes, while the baud rate is an int.
     */
    public byte getFlowControl();

    public void sendPing();

    public void close();

    public void uploadFile(String path);

    public int getBaudRate();

    public void setStatus(int newStatus);

    public boolean isPolling();

    public int getTimeOffset();

    /**
     * Takes the raw bytes read from the port. Mx7Protocol's override uses only the first length
     * bytes and returns at once when length is zero or negative.
     */
    public void onDataReceived(byte[] data, int length);

    public byte getStopBits();

    public void applyResources(Resources resourceSet);

    public boolean isEventUnset();

    public String getCategory();

    public void setOnline(boolean online);

    public String getTerminalId();

    /**
     * Callers must handle JSONException, which is declared for text that does not parse as the
     * expected JSON.
     */
    public void loadEventInfo(String json) throws JSONException;

    public void setTerminalId(String terminalId);

    public String getEventName();

    public byte getDataBits();

    public void setEnabled(boolean enabled);

    public byte getParity();

    public void reset();

    public void setCategory(String category);

    public boolean isCategorySet();

    public int getDeviceType();

    public boolean isConnected();

    public void applyHost(String json) throws JSONException;

    public String getSerial();

    public void stopPolling();

    public void setSerial(String serial);

    public JSONArray getCategories();

    public void clearEventInfo();
}
