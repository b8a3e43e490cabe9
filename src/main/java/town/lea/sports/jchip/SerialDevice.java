package town.lea.sports.jchip;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Operations the app calls on a connected device, whatever its wire protocol.
 */
public interface SerialDevice {
    /**
     * Marks whether a status request is outstanding, so a new poll is not sent before the reply.
     */
    public void setPolling(boolean polling);

    public void startPolling();

    public void clear();

    public void clearRecords();

    public void setMode(int scanMode);

    public void saveRecord(String times, String pass, String id);

    public void connect();

    public String toJson() throws JSONException;

    public String getStatusText();

    public byte getByteStatus();

    public void sendPing();

    public void close();

    public void write(String msg);

    public int getCurrentTime();

    public void setStatus(int newStatus);

    public boolean isConnected();

    public int getState();

    /**
     * Bytes arrive as read, so one frame may span several calls and must be buffered between them.
     */
    public void onDataReceived(byte[] data, int length);

    public byte getDeviceId();

    public void applyResources(Resources resourceSet);

    public boolean isReady();

    public String getName();

    public void setOnline(boolean online);

    public String getVersion();

    public void loadSettings(String fileName) throws JSONException;

    public void showMessage(String message);

    public String getFileName();

    public byte getDeviceType();

    public void setEnabled(boolean enabled);

    public byte getFlags();

    public void reset();

    public void setFileName(String newFileName);

    public boolean isRunning();

    public int getErrorCount();

    public boolean hasData();

    public void restoreState(String jsonString) throws JSONException;

    public String getHeader();

    public void stopPolling();

    public void setLabel(String newLabel);

    public JSONArray getRecords();

    public void open();
}
