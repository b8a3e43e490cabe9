/*
 * Runs a serial tag-reader terminal over USB through the D2xx library: it opens and configures a
 * port, hands the reader protocol to a SerialDevice picked by selectDevice, and shows progress in
 * a scrolling text view that keeps the last 50 entries. onCreate builds the labels, selects a
 * device, obtains the D2xxManager, registers product ids, inflates the views, allocates buffers
 * and starts a PollThread, then runs the permission check that loads the device id and event info.
 * onStart and onResume call checkConnection, openPort and configurePort in that order, and
 * checkDeviceStatus gates sending on the deviceConfigured flag that openPort clears and
 * configurePort sets. Under baseDir it keeps a device id file, a one-line event-info JSON file and
 * dated log files, which backupLogFile moves into numbered copies under backupDir. The static
 * instance, device and dialog fields are reachable through getInstance and the static accessors.
 */
package town.lea.sports.jchip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class J2xxHyperTerm extends Activity {
    /**
     * Root for every file this class writes; it ends in a slash so file names are appended
     * directly, and loadLogFiles strips that slash before listing the directory.
     */
    public static final String baseDir = Environment.getExternalStorageDirectory() + "/ltsports/";
    /**
     * backupLogFile creates this directory with a single mkdir, so baseDir itself must already
     * exist for backups to land here.
     */
    public static final String backupDir = baseDir + "bakup/";
    static final String eventInfoFileName = "runc_eventInfoFile.txt";
    /**
     * Message level for printMessage: messages at this level are shown only while verboseEcho is
     * on.
     */
    static final int RETURN = 1;
    /**
     * Option-menu item ids, used in onCreateOptionsMenu and matched in onOptionsItemSelected, so
     * they must stay distinct; setRebuildNo and setRebuildYes also look up menuRebuildFile to
     * retitle it.
     */
    static final int menuCategory = 1;
    static final int menuExit = 5;
    static final int menuClear = 3;
    static final int menuCommandDisp = 4;
    static final int menuFontSize = 2;
    static final int menuReset = 7;
    static final int menuSpeed = 8;
    static final int menuUploaded = 9;
    static final int menuSystemInfo = 10;
    static final int menuRebuildFile = 11;
    static final int menuAuth = 6;
    /**
     * A daily log path is baseDir + this prefix + terminal id with ':' turned into '-' + "_" +
     * yyyyMMdd + logFileExtension; for terminal id "AA:BB" the prefix part becomes
     * "runc_readLogFile_AA-BB_".
     */
    static final String logFilePrefix = "runc_readLogFile_";
    static final String garbageLogPrefix = "runc_garbageLogFile_";
    /**
     * Values of mainButtonStep used as switch cases in nextButtonLabel; rewind sets the step to
     * buttonStateSend.
     */
    static final int buttonStateZero = 0;
    static final int buttonStateSend = 2;
    static final int oneSecondMs = 1000;
    static final String colon = ":";
    static final String logFileExtension = ".txt";
    static String deviceIdFileName = "device_id.dat";
    public Context context;
    FT_Device port;
    boolean mainMenuShown = false;
    boolean exitPending = false;
    boolean changeLogFile = false;
    boolean categoryPending = false;
    /**
     * portCount is -1 while no device is listed and otherwise the count from createDeviceInfoList;
     * lastPortIndex is -1 until a port opens; portIndex is the index handed to openByIndex.
     */
    int portCount = -1;
    int lastPortIndex = -1;
    int portIndex = -1;
    /**
     * Handed to PollThread and ReadThread, and copied into handler in onCreate before selectDevice
     * so every device driver is built with it.
     */
    @SuppressLint("HandlerLeak")
    final Handler uiHandler = new TerminalMessageHandler(this);
    TextView statusText;
    /**
     * Visibility of this layout drives onOpenButtonClick: GONE means the menu is hidden, any other
     * value advances the button label.
     */
    static LinearLayout mainMenuLayout;
    ScrollView readScroll;
    TextView readValues;
    Button openButton;
    Button mainMenuButton;
    String[] openLabels;
    String[] readLabels;
    String[] speedLabels;
    String[] echoLabels;
    /**
     * Items of the font size dialog, in the order shown to the user.
     */
    final String[] fontSizes = {"8", "10", "12", "14", "16", "18", "20", "24", "28", "32"};
    int waitCount = 0;
    int totalRead = 0;
    /**
     * mainMenuStep indexes openLabels and is set to 1 by showMenu; mainButtonStep cycles 0 to 3
     * through readLabels in nextButtonLabel.
     */
    int mainMenuStep = 0;
    int mainButtonStep = 0;
    boolean tagReading = false;
    boolean running = false;
    Menu optionsMenu;
    /**
     * Started once in onCreate and interrupted in onDestroy; readerThread is created by openPort
     * instead.
     */
    PollThread writerThread;
    ReadThread readerThread;
    /**
     * Cached so setBackgroundColor touches the view only when the colour really changes.
     */
    static int backgroundColor = Color.BLACK;
    /**
     * Read state over ringBuffer: ringHead is the next index to read, ringAvailable the bytes
     * waiting, lastReadCount what the latest readBuffer call copied.
     */
    int lastReadCount;
    int ringHead;
    int ringAvailable;
    /**
     * Allocated with 512 bytes in onCreate; sendHexData decodes hex text into it before
     * writeBytes.
     */
    byte[] sendBuffer;
    byte[] receiveBuffer;
    private File[] logFiles;
    /**
     * deviceType picks the driver in selectDevice (1, 2, or anything else); lastDeviceType
     * remembers the last positive choice for openDefaultDevice.
     */
    static int deviceType = 1;
    /**
     * The single active driver; selectDevice replaces it and carries the old one's state across
     * through toJson.
     */
    static SerialDevice device;
    static int lastDeviceType = -1;
    /**
     * Line settings copied from the driver in selectDevice and passed to configurePort by onStart
     * and onResume.
     */
    int baudRate;
    byte stopBits;
    byte dataBits;
    byte parity;
    byte flowControl;
    int fontSize = 16;
    boolean verboseEcho = false;
    /**
     * Counts appendOutput calls, not newline characters; appendOutput trims the oldest entry once
     * this passes 50.
     */
    int outputLines = 0;
    boolean rewindPending = false;
    Locale locale = Locale.getDefault();
    boolean deviceConfigured = false;
    boolean tagRead = false;
    /**
     * Empty until initDeviceId fills it; resetDeviceId empties it again so the next initDeviceId
     * picks a new value.
     */
    static String deviceId = "";
    /**
     * setRebuildNo sets this to true and setRebuildYes sets it to false; isRebuildMode exposes it.
     */
    static boolean rebuildMode = true;
    /**
     * Allocated with 196609 bytes in onCreate; readBuffer wraps ringHead with the same literal, so
     * the two sizes must change together.
     */
    byte[] ringBuffer;
    boolean tagReadStopped = false;
    boolean paused = false;
    boolean reopenNeeded = false;
    Handler handler = null;
    /**
     * All set together by setSpeedLevel; onCreate applies the static speedLevel, which starts at 0
     * and so selects the standard timings.
     */
    static int speedLevel;
    static int bufferFullDelayMs = 10;
    static int readIntervalMs = 10;
    static int writeIntervalMs = 10;
    static int pollIntervalMs = 10;
    static int openDelayMs = 50;
    static int closeDelayMs = 50;
    static int rewindDelayMs = 1 * oneSecondMs;
    /**
     * Parallel lists filled by loadLogFiles, so entry i of logNames names the file at entry i of
     * logPaths.
     */
    static List logNames = new ArrayList();
    static List logPaths = new ArrayList();
    /**
     * submitAuth reads its three input fields from schoolDialog, so that dialog must be showing
     * its layout when it runs.
     */
    static AlertDialog schoolDialog;
    static AlertDialog offsetDialog;
    /**
     * Stays null when D2xxManager.getInstance fails; checkConnection then treats the device count
     * as 0.
     */
    public static D2xxManager manager = null;
    /**
     * Set in onCreate and returned by getInstance.
     */
    static J2xxHyperTerm instance;

    /**
     * fileId is a position in logPaths as last filled by loadLogFiles, newest match first; an
     * index outside the list throws IndexOutOfBoundsException.
     */
    public static void selectLogFile(int fileId) {
        device.uploadFile((String) logPaths.get(fileId));
    }

    /**
     * A missing source counts as success because there is nothing to copy, and an existing target
     * counts as failure so backupLogFile can try the next numbered name.
     */
    public static boolean copyFile(String oldPathName, String newPathName) {
        File oldFile = new File(oldPathName);
        File newFile = new File(newPathName);

        if (!oldFile.exists()) {
            return true;
        }

        if (newFile.exists()) {
            return false;
        }

        // A copy that fails is refused too, so backupLogFile keeps the log; a partial target is
        // removed.
        try (FileInputStream in = new FileInputStream(oldFile);
             FileOutputStream out = new FileOutputStream(newFile, true)) {
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[4096];
            while (true) {
                int n = in.read(buffer);
                if (-1 == n) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            newFile.delete();
            return false;
        }
        return true;
    }

    /**
     * Returns null when the path is not a readable directory; otherwise the files sorted in place
     * by FileModifiedComparator.
     */
    static File[] listSortedFiles(String path) {
        File dir = new File(path);
        File[] fileList = dir.listFiles();

        if (null == fileList) {
            return null;
        }

        Arrays.sort(fileList, new FileModifiedComparator());
        return fileList;
    }

    public static J2xxHyperTerm getInstance() {
        return instance;
    }

    /**
     * Maps one hex digit to 0 to 15, so 'b' gives 11 and '7' gives 7; any other character throws
     * IllegalArgumentException, which sendHexData turns into a toast.
     */
    static int hexCharToInt(char ch) {
        if (('a' <= ch) && (ch <= 'f')) {
            return ch - 'a' + 10;
        } else if (('A' <= ch) && (ch <= 'F')) {
            return ch - 'A' + 10;
        } else if (('0' <= ch) && (ch <= '9')) {
            return ch - '0';
        } else {
            throw new IllegalArgumentException(String.valueOf(ch));
        }

    }

    public static boolean isRebuildMode() {
        return rebuildMode;
    }

    /**
     * Returns DEV_CONFIG only when port exists, port.isOpen() is true and configurePort has run.
     * When not connected, it also offers the safe-exit dialog if the device was polling, clears
     * the device and hides the menu.
     */
    DeviceState checkDeviceStatus() {
        if (port == null || true != port.isOpen()) {
            showToast(getString(R.string.message_need_connect), Toast.LENGTH_LONG);
            if (mainMenuShown) {
                // While the menu is shown, onOpenButtonClick takes its branch that advances the
                // main button label.
                onOpenButtonClick();
            }
            if (device.isPolling()) {
                device.setPolling(false);
                appendOutput(getString(R.string.echo_notice_disconnect) + "\n");
                showSafeExitDialog();
            }
            // The driver is cleared and the menu hidden on every disconnected call, whether or not
            // it was polling.
            device.clear();

            hideMenu();
            return DeviceState.DEV_NOT_CONNECT;
        }
        if (false == deviceConfigured) {
            showToast(getString(R.string.message_need_config_UART), Toast.LENGTH_LONG);
            return DeviceState.DEV_NOT_CONFIG;
        } else {
            return DeviceState.DEV_CONFIG;
        }
    }

    /**
     * Despite the name, this checks only whether event info is unset; it prompts on screen and in
     * the output, then returns false.
     */
    boolean hasCategory() {
        if (device.isEventUnset()) {
            showToast(getString(R.string.ask_input_category), Toast.LENGTH_LONG);
            appendOutput(getString(R.string.ask_input_category) + "\n");
            return false;
        }
        return true;
    }

    /**
     * Writes nothing when length is 0. When port.isOpen() is not true, it shows a toast instead.
     */
    void writeBytes(int length, byte[] data) {
        // sendHexData calls this only after checkDeviceStatus reported DEV_CONFIG, which also
        // means port is non-null.
        if (port.isOpen() != true) {
            AppLog.log("SendData: device not open");
            Toast.makeText(context, "Device not open!", Toast.LENGTH_LONG).show();
            return;
        }
        if (length > 0) {
            port.write(data, length);
        }
    }

    /**
     * On API 22 and below permissions are granted at install, so initialisation runs at once;
     * otherwise all three are requested with code 101 and onRequestPermissionsResult finishes the
     * job. initDeviceId must come before showDeviceInfo, which prints deviceId.
     */
    public void checkPermissionsAndInit() {
        int build_version = Build.VERSION.SDK_INT;
        AppLog.log("Build Version: " + build_version);
        if (build_version <= 22) {
            initDeviceId();
            loadEventInfo();
            showEventInfo();
            showDeviceInfo();
        } else {
            int canread = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int canwrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int canphonestate = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (canread == PackageManager.PERMISSION_GRANTED &&
                    canwrite == PackageManager.PERMISSION_GRANTED &&
                    canphonestate == PackageManager.PERMISSION_GRANTED) {
                initDeviceId();
                loadEventInfo();
                showEventInfo();
                showDeviceInfo();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 101);
            }
        }
    }

    /**
     * Returns the number of bytes written, or 0 when the port is not ready, the text is empty or
     * odd-length, or a character is not hex; "0A1b" sends two bytes, 0x0A and 0x1B.
     */
    public int sendHexData(String sndText) {

        int i;
        int lengthInHex;

        if (DeviceState.DEV_CONFIG != checkDeviceStatus()) {
            return 0;
        }
        if ((sndText == null) || (sndText.length() == 0)) {
            AppLog.log("Call sendDataToReader, but no send data is set");
            return 0;
        }
        // hexToString reads characters in pairs, so an odd length would run past the end of the
        // text.
        if (sndText.length() % 2 != 0) {
            showToast("Incorrect input for HEX format.\nIt should be 2 bytes for each HEX word.", Toast.LENGTH_LONG);
            return 0;
        }

        try {
            String escData = hexToString(sndText);

            lengthInHex = escData.length();

            for (i = 0; i < lengthInHex; i++) {
                // Each decoded char holds 0 to 255; the byte cast keeps its low eight bits.
                sendBuffer[i] = (byte) escData.charAt(i);
            }
            writeBytes(lengthInHex, sendBuffer);
        } catch (IllegalArgumentException iae) {
            showToast("Incorrect input for HEX format.\nAllowed charater: 0~9, a~f and A~F", Toast.LENGTH_LONG);
            return 0;
        }

        if (true == verboseEcho) {
            String showStr = sndText + "(hex)\n";
            // The echo turns a literal backslash-n typed into the text into a real newline.
            appendOutput(showStr.replace("\\n", "\n"));
        }
        return lengthInHex;
    }

    /**
     * Also resets the open button label, which showMenu changes.
     */
    void hideMenu() {
        mainMenuShown = false;
        mainMenuLayout.setVisibility(View.GONE);
        openButton.setText(R.string.buttonOpen);
    }

    void resetBackground() {
        setBackgroundColor(Color.BLACK);
    }

    void startDevice() {
        device.startPolling();
    }

    /**
     * Skips the view call when the colour is unchanged, using the static backgroundColor cache.
     */
    void setBackgroundColor(int color) {
        if (color != backgroundColor) {
            readScroll.setBackgroundColor(color);
            backgroundColor = color;
        }
    }

    /**
     * Wraps portIndex to 0 once it is past the listed ports; with portCount 1 and portIndex 1 the
     * port at index 0 is opened.
     */
    public void openPort() {
        if (portIndex + 1 > portCount) {
            portIndex = 0;
        }
        // lastPortIndex is set only after a successful port.isOpen() check below, so the same index
        // is not reopened while that still holds.
        if (lastPortIndex == portIndex) {
            if (port != null && true == port.isOpen()) {
                return;
            }
        }
        // The flag is cleared before the pause, so a failed open does not wait again on the next
        // try.
        if (true == reopenNeeded) {
            reopenNeeded = false;
            try {
                Thread.sleep(openDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The new port starts unconfigured, so deviceConfigured drops to false until configurePort
        // runs.
        port = manager.openByIndex(context, portIndex);
        deviceConfigured = false;

        if (port == null) {
            showToast("Open port(" + portIndex + ") NG!", Toast.LENGTH_LONG);
            return;
        }

        if (true == port.isOpen()) {
            lastPortIndex = portIndex;
            // One ReadThread serves every port opened here: it reads the current port, so a
            // reopen keeps it and its write position.
            if (false == reopenNeeded && (null == readerThread || false == readerThread.isAlive())) {
                readerThread = new ReadThread(this, uiHandler);
                readerThread.start();
            }
        } else {
            showToast("Open port(" + portIndex + ") NG!", Toast.LENGTH_LONG);
        }
    }

    void setBackgroundRed() {
        setBackgroundColor(Color.RED);
    }

    /**
     * Normalises the settings: any data bits other than 7 become 8, stop bits other than 2 become
     * 0, parity 1 to 4 is passed on and anything else becomes 0, and flow control 1, 2 or 3 picks
     * one mask while other values give no flow control.
     */
    void configurePort(int iBaud, byte dataBits, byte iStopBits, byte iParity, byte iFlowControl) {
        // openPort leaves port null when the open fails; there is nothing to configure then.
        if (null == port) {
            return;
        }
        // Clears any bit mode on the chip before the UART settings below are applied.
        port.setBitMode((byte) 0, (byte) 0);
        port.setBaudRate(iBaud);

        byte iDataBit = 8;
        if (dataBits == 7)
            iDataBit = 7;

        byte iStopBit = 0;
        if (iStopBits == 2)
            iStopBit = 2;

        byte iParityMode = 0;
        if (iParity == 1)
            iParityMode = 1;
        else if (iParity == 2)
            iParityMode = 2;
        else if (iParity == 3)
            iParityMode = 3;
        else if (iParity == 4)
            iParityMode = 4;

        port.setDataCharacteristics(iDataBit, iStopBit, iParityMode);

        short iFlow = 0;

        if (iFlowControl == 1)
            iFlow = 0x0100; //set RTS CTS
        else if (iFlowControl == 2)
            iFlow = 0x0200; //set DTR DSR
        else if (iFlowControl == 3)
            iFlow = 0x0400; //set XOFF XON

        // The two bytes are the start and stop characters used when software flow control is
        // selected.
        port.setFlowControl(iFlow, (byte) 0x11, (byte) 0x13);
        // checkDeviceStatus reports DEV_CONFIG only after this runs. openPort clears the flag, so
        // each newly opened port must be configured again before sendHexData or setTimeOffset will
        // act.
        deviceConfigured = true;
    }

    /**
     * Shows the connect notice only when the count changes, so repeated calls with one device stay
     * quiet; with no device both indices drop to -1, so the next openPort really opens again.
     */
    public void checkConnection() {
        int devicecount = (null == manager) ? 0 : manager.createDeviceInfoList(context);
        if (devicecount > 0) {
            if (portCount != devicecount) {
                portCount = devicecount;
                showConnectNotice();
            }
        } else {
            portCount = -1;
            lastPortIndex = -1;
        }
    }

    void setButtonState(boolean stat, String showStr) {
        setButtonEnabled(stat);
        mainMenuButton.setText(showStr);
    }

    /**
     * Returns true whether or not the file existed or was deleted.
     */
    public boolean deleteDeviceIdFile() {
        String path = baseDir + deviceIdFileName;
        AppLog.log("Delete deviceId to File:" + path);
        File f = new File(path);
        f.delete();
        return true;
    }

    void setButtonEnabled(boolean stat) {
        mainMenuButton.setEnabled(stat);
        if (true == stat) {
            mainMenuButton.setBackgroundResource(R.drawable.button_pattern);
        } else {
            mainMenuButton.setBackgroundResource(R.drawable.button_pattern_false);
        }
    }

    public void deleteEventInfoFile() {
        String path = baseDir + eventInfoFileName;
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * The flag is stored on the activity and also passed to the dialog as 1 or 0, so submitAuth
     * can reopen the dialog with the same choice.
     */
    void showInputDialog(boolean changeLogFile) {
        this.changeLogFile = changeLogFile;
        DialogFragment dialog = AuthDialogFragment.newInstance(changeLogFile ? 1 : 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * categoryPending records whether the output asked for a category, so later code can tell a
     * prompt is outstanding.
     */
    public void showDeviceInfo() {
        appendOutput(getString(R.string.header_device) + "\n" + deviceId
                + "\n");
        if (device.isCategorySet()) {
            appendOutput(getString(R.string.header_category) + "\n"
                    + device.getCategory() + "\n");
            categoryPending = false;
        } else {
            appendOutput(getString(R.string.ask_category) + "\n");
            categoryPending = true;
        }
    }

    /**
     * Resets the port bookkeeping as checkConnection does when no device is found, waits
     * closeDelayMs, then closes only when port.isOpen() is true.
     */
    public void closeDevice() {
        // Reset before the wait, so a checkConnection or openPort running meanwhile sees no open
        // port recorded.
        portCount = -1;
        lastPortIndex = -1;
        reopenNeeded = false;
        try {
            Thread.sleep(closeDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (null != port) {
            if (true == port.isOpen()) {
                port.close();
            }
        }
    }

    /**
     * The boolean picks the dialog title and is also passed on to the dialog.
     */
    void showClearDialog(boolean stillRunning) {
        DialogFragment dialog = ClearDialogFragment.newInstance(stillRunning ? R.string.clear_dialog_title2
                : R.string.clear_dialog_title, stillRunning);
        dialog.show(getFragmentManager(), "dialog");
    }

    // mode 1 clears the output; mode 3 also resets the event data and device id first
    public void clearScreen(int mode) {
        // Any mode other than 1 or 3 does nothing.
        if (mode != 1) {
            if (mode != 3) {
                return;
            }
            // Mode 3 wipes event info and the device id, then checkPermissionsAndInit builds a
            // fresh id; the text it appends is cleared below and replaced by a new showDeviceInfo.
            outputLines = 0;
            device.clearEventInfo();
            deleteEventInfoFile();
            showEventInfo();
            resetDeviceId();
            hideMenu();
            checkPermissionsAndInit();
        }
        outputLines = 0;
        readValues.setText("");
        readValues.getText();
        showDeviceInfo();
        resetBackground();
    }

    /**
     * The title choice is the reverse of showClearDialog's: a running session gets
     * rewind_dialog_title.
     */
    void showRewindDialog(boolean stillRunning) {
        int resourceId;
        if (stillRunning) {
            resourceId = R.string.rewind_dialog_title;
        } else {
            resourceId = R.string.rewind_dialog_title2;
        }
        DialogFragment dialog = RewindDialog.newInstance(resourceId, stillRunning);
        dialog.show(getFragmentManager(), "dialog");
    }

    public void clearFlag() {
        changeLogFile = false;
    }

    /**
     * With no event loaded the status line shows a fixed placeholder; otherwise organizer and
     * event name on separate lines.
     */
    public void showEventInfo() {
        String showStr;
        if (device.isEventUnset()) {
            showStr = "未設定";
        } else {
            showStr = device.getOrganizer()
                    + "\n" + device.getEventName() + "\n";
        }
        statusText.setText(showStr);
    }

    // Only a positive school id, a positive event id and a non-empty auth code are accepted
    public void submitAuth(boolean changeLogFile) {
        // Rejects a school or event id of 0 or below, a non-numeric id and an empty auth code; any
        // rejection reopens the input dialog with the same changeLogFile flag.
        String schoolText = ((EditText) schoolDialog.findViewById(R.id.editSchoolId)).getText().toString();
        String eventText = ((EditText) schoolDialog.findViewById(R.id.editEventId)).getText().toString();
        String authCode = ((EditText) schoolDialog.findViewById(R.id.editAuthCode)).getText().toString();
        boolean invalid = true;
        int schoolId = 0;
        int eventId = 0;
        try {
            schoolId = Integer.parseInt(schoolText);
            eventId = Integer.parseInt(eventText);
            if (schoolId > 0 && eventId > 0 && authCode.length() != 0) {
                invalid = false;
            }
        } catch (NumberFormatException e) {
            invalid = true;
        }
        if (false == invalid) {
            // Passing the parsed ints back through Integer.toString normalises the ids, so "007"
            // is sent as "7".
            device.activate(Integer.toString(schoolId), Integer.toString(eventId), authCode);
        } else {
            showInputDialog(changeLogFile);
        }
    }

    /**
     * Clears exitPending so reconnectDevice ignores a later reconnect; showSafeExitDialog sets it
     * instead.
     */
    void showExitDialog() {
        exitPending = false;
        DialogFragment dialog = TerminalFragment.newInstance(R.string.exit_dialog_title);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Acts only after showSafeExitDialog set exitPending and the device reports connected: polling
     * restarts and the menu and device info come back.
     */
    public void reconnectDevice() {
        if (exitPending) {
            if (null != device && true == device.isConnected()) {
                device.setPolling(true);
                showMenu();
                showDeviceInfo();
            }
        }
    }

    void showSafeExitDialog() {
        exitPending = true;
        DialogFragment dialog = TerminalFragment.newInstance(R.string.exit_dialog_for_safe_title);
        dialog.show(getFragmentManager(), "dialog");
    }

    public void exitApp() {
        finish();
    }

    void showRebuildDialog() {
        DialogFragment dialog = RebuildDialog.newInstance(R.string.bkfile_rebuild_dialog_title
        );
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * optionsMenu must already be built by onCreateOptionsMenu, since the rebuild item is looked
     * up and retitled here.
     */
    public void setRebuildNo() {
        rebuildMode = true;
        MenuItem item = optionsMenu.findItem(menuRebuildFile);
        item.setTitle(getString(R.string.echo_uploaded_file) + " - " + getString(R.string.bkfile_rebuild_mode_no));
        String showStr = getString(R.string.bkfile_rebuild_message_no) + "\n";
        appendOutput(showStr);
        showToast(getString(R.string.bkfile_rebuild_no), Toast.LENGTH_LONG);
    }

    /**
     * The chooser opens only when event info is set; otherwise hasCategory prompts for it instead.
     */
    void showSendDialog() {
        if (hasCategory()) {
            DialogFragment dialog = ChoiceDialog.newInstance(R.string.bkfile_send_dialog_title);
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    public void setRebuildYes() {
        rebuildMode = false;
        MenuItem item = optionsMenu.findItem(menuRebuildFile);
        item.setTitle(getString(R.string.echo_uploaded_file) + " - " + getString(R.string.bkfile_rebuild_mode_yes));
        String showStr = getString(R.string.bkfile_rebuild_message_yes) + "\n";
        appendOutput(showStr);
        showToast(getString(R.string.bkfile_rebuild_yes), Toast.LENGTH_LONG);
    }

    void showSystemInfo() {
        DialogFragment dialog = SystemInfoDialog.newInstance(R.string.dialog_system_info_title);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Backs up today's log before stopping, so the rewound session starts a new file;
     * mainButtonStep is set to buttonStateSend, so the next nextButtonLabel moves to step 3. The
     * calling thread then sleeps rewindDelayMs (1000 ms) before the ping.
     */
    public void rewind() {
        backupLogFile();
        device.setPolling(false);
        tagRead = false;
        setButtonState(true, getString(R.string.buttonStartTagRead));
        appendOutput(getString(R.string.notice_stop_read_tag) + "\n");
        device.setStatus(4);
        mainButtonStep = buttonStateSend;

        rewindPending = true;
        try {
            Thread.sleep(rewindDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        device.sendPing();
        appendOutput(getString(R.string.message_rewind_done) + "\n");
    }

    public void showConnectNotice() {
        String showStr = portCount + getString(R.string.notice_connect);
        showToast(showStr, Toast.LENGTH_LONG);
    }

    public void onTagEvent() {
    }

    /**
     * Does nothing unless the port is open and configured; after the offset the two status calls
     * go out in this order, 7 then 8.
     */
    public void setTimeOffset(int offset) {
        if (DeviceState.DEV_CONFIG != checkDeviceStatus()) {
            return;
        }
        device.setTimeOffset(offset);
        device.setStatus(7);
        device.setStatus(8);
    }

    /**
     * A positive msgId puts that string resource before msg; 0 or less shows msg alone.
     */
    void printMessage(String msg, int msgLevel, int msgId) {
        if (msgLevel == RETURN) {
            if (false == verboseEcho) {
                return;
            }
        }
        String dispMsg = msgId > 0 ? getString(msgId) + msg : msg;
        appendOutput(dispMsg);
    }

    /**
     * The lists are cleared only after the directory listing succeeds, so a null listing keeps the
     * previous entries.
     */
    public void loadLogFiles() {
        String dirname = stripTrailingSlash(baseDir);
        logFiles = listSortedFiles(dirname);
        if (null == logFiles) {
            return;
        }
        logNames.clear();
        logPaths.clear();
        String logPrefix = logFilePrefix
                + device.getTerminalId().replaceAll(colon, "-") + "_";

        int count = 0;
        // Walks the sorted array from its last element backward and keeps files whose names carry
        // this terminal's prefix and the .txt extension; "runc_readLogFile_AA-BB_X.txt" is listed
        // as "X".
        for (int i = logFiles.length - 1; i >= 0; i--) {
            if (logFiles[i].isFile()) {
                if (logFiles[i].getName().endsWith(logFileExtension) &&
                        logFiles[i].getName().startsWith(logPrefix)) {
                    count++;
                    logNames.add(logFiles[i].getName().replace(logPrefix, "").replace(logFileExtension, ""));
                    logPaths.add(dirname + "/" + logFiles[i].getName());
                }
            }
            // Checked after every file, so the walk stops as soon as the tenth match is added.
            if (count >= 10) {
                break;
            }
        }
    }

    /**
     * With force true the DeviceIdentity value is returned as it is; otherwise an invalid one is
     * replaced by the saved file's id, or failing that by a random UUID with its dashes removed,
     * 32 hex characters.
     */
    public String getDeviceId(boolean force) {
        String ret = "";
        ret = DeviceIdentity.getDeviceId();
        if (false == force &&
                true == DeviceIdentity.isInvalidId(ret)) {
            String fileId = readDeviceIdFile();

            if (false == DeviceIdentity.isInvalidId(fileId)) {
                return fileId;
            }
            ret = UUID.randomUUID().toString();
            ret = ret.replace("-", "");
        }
        return ret;
    }

    /**
     * Returns only the first line of the file, or null when it is missing or cannot be read.
     */
    public String readDeviceIdFile() {
        FileInputStream fin;
        String data;
        String path = baseDir + deviceIdFileName;
        AppLog.log("Get deviceId From File :" + path);
        File f = new File(path);
        if (f.exists()) {
            try {
                fin = new FileInputStream(f);
                InputStreamReader inputstreamreader = new InputStreamReader(fin, "UTF-8");
                BufferedReader br = new BufferedReader(inputstreamreader);
                data = br.readLine();
                br.close();
                AppLog.log("Read deviceId: " + data);
                return data;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            AppLog.log("File does not Exist");
            return null;
        }
    }

    /**
     * Keeps an already valid deviceId, saves it to the file every time and gives it to the driver
     * as its terminal id.
     */
    public void initDeviceId() {
        if (DeviceIdentity.isInvalidId(deviceId)) {
            deviceId = getDeviceId(false);
        }
        saveDeviceIdFile(deviceId);
        device.setTerminalId(deviceId);
    }

    /**
     * Packs each pair of hex digits into one char, so "4142" becomes "AB"; callers must pass an
     * even length, as sendHexData ensures.
     */
    String hexToString(String data) {
        int length = data.length();
        StringBuilder sb = new StringBuilder(length / 2);
        for (int i = 0; i < length; i += 2) {
            char ch1 = data.charAt(i);
            char ch2 = data.charAt(i + 1);
            int value = (hexCharToInt(ch1) << 4) | hexCharToInt(ch2);
            sb.append((char) value);
        }
        return sb.toString();
    }

    /**
     * Calls getDeviceId with force true, so only the DeviceIdentity value is tested and the saved
     * file is not consulted.
     */
    public boolean hasSavedDeviceId() {
        return (false == DeviceIdentity.isInvalidId(getDeviceId(true)));
    }

    /**
     * Reads only the first line, as saveEventInfoFile writes it, and passes false so the content
     * is not written back.
     */
    public void loadEventInfo() {
        String path = baseDir + eventInfoFileName;
        String fileContent = null;
        File f = new File(path);
        if (f.exists()) {
            try {
                FileInputStream fin = new FileInputStream(f);
                InputStreamReader inputstreamreader = new InputStreamReader(fin, "UTF-8");
                BufferedReader br = new BufferedReader(inputstreamreader);
                fileContent = br.readLine();
                br.close();
                loadEventInfoJson(fileContent, false);
                return;
            } catch (FileNotFoundException e) {
                // falls through to the reset below
            } catch (IOException e) {
                device.clearEventInfo();
                e.printStackTrace();
                return;
            }
        }
        // A missing file ends in device.clearEventInfo(), the same reset used after a read error.
        device.clearEventInfo();
    }

    /**
     * Centred, with a dark grey background and yellow text; the second argument is the Toast
     * duration.
     */
    void showToast(String showStr, int lengthLong) {
        Toast toast = Toast.makeText(context, showStr, lengthLong);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View tv = toast.getView();
        tv.setBackgroundColor(Color.DKGRAY);
        TextView msgTextView = (TextView) tv.findViewById(android.R.id.message);
        msgTextView.setTextColor(Color.YELLOW);
        toast.show();
    }

    /**
     * Tries today's log against backup names _1, _2 and so on up to _9999, and deletes the source
     * after the first copy that succeeds; when today's log is missing, copyFile succeeds at _1 and
     * the delete has nothing to remove.
     */
    public void backupLogFile() {
        String path = "";
        String bakPath = "";
        long currentTime = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", locale);
        String dateNow = sdf.format(new Date(currentTime));
        path = baseDir + logFilePrefix
                + device.getTerminalId().replaceAll(colon, "-") + "_" + dateNow
                + logFileExtension;

        for (Integer i = 1; i < 10000; i++) {
            bakPath = backupDir + logFilePrefix
                    + device.getTerminalId().replaceAll(colon, "-") + "_" + dateNow
                    + "_" + i.toString() + logFileExtension;
            if (1 == i) {
                // Only the last directory level is created, and only on the first attempt.
                new File(bakPath).getParentFile().mkdir();
            }

            if (true == copyFile(path, bakPath)) {
                new File(path).delete();
                break;
            }
        }

    }

    /**
     * Cycles mainButtonStep 0, 1, 2, 3, 0; from 3 the step becomes 4, which wraps to 0. Step 0 is
     * enabled only while no tag read is running, done or stopped, step 2 is always enabled with a
     * start or stop label from tagRead, and steps 1 and 3 are enabled only while tagRead is false.
     */
    void nextButtonLabel() {

        String lable;
        mainButtonStep++;

        if (mainButtonStep >= readLabels.length) {
            mainButtonStep = 0;
        }

        switch (mainButtonStep) {
            case buttonStateZero:
                lable = readLabels[mainButtonStep];
                if (false == tagReading && false == tagRead && false == tagReadStopped) {
                    setButtonState(true, lable);
                } else {
                    setButtonState(false, lable);
                }
                return;

            case buttonStateSend:
                lable = true == tagRead ?
                        getString(R.string.buttonStopTagRead) :
                        getString(R.string.buttonStartTagRead);
                setButtonState(true, lable);
                return;

            default:
                lable = readLabels[mainButtonStep];
                setButtonState(false == tagRead, lable);
                return;
        }
    }

    void stopDevice() {
        device.close();
    }

    /**
     * Sets the open button to openLabels[1] while the menu is visible.
     */
    void showMenu() {
        mainMenuShown = true;
        mainMenuStep = 1;
        mainMenuLayout.setVisibility(View.VISIBLE);
        openButton.setText(openLabels[mainMenuStep]);
    }

    /**
     * With the menu hidden, a connected device shows the menu and then calls stopDevice, while an
     * unconnected one goes through openDefaultDevice; with the menu visible, the main button label
     * advances.
     */
    void onOpenButtonClick() {
        if (View.GONE == mainMenuLayout.getVisibility()) {
            if (device.isConnected()) {
                showMenu();
                stopDevice();
            } else {
                openDefaultDevice();
            }
        } else {
            nextButtonLabel();
        }
    }

    /**
     * The flags start the viewer in a new task and clear activities above it.
     */
    void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    /**
     * Returns the part after the tab only when the text splits into exactly two parts: "a\tb"
     * gives "b", while "a", "a\tb\tc" and "a\t" give "" because split drops trailing empty
     * strings.
     */
    public String parseTabValue(String fileName) {
        String ret = "";
        String[] splitString = fileName.split("\t");
        if (splitString.length == 2) {
            ret = splitString[1];
        }
        return ret;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * instance and handler are set first because selectDevice builds the driver with handler; the
     * views are looked up only after setContentView, and checkPermissionsAndInit runs last because
     * it writes to statusText and readValues.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        handler = uiHandler;
        openLabels = new String[2];
        openLabels[0] = getString(R.string.echo_open);
        openLabels[1] = getString(R.string.echo_next_menu);
        readLabels = new String[4];
        readLabels[0] = getString(R.string.echo_adjust_time);
        readLabels[1] = getString(R.string.echo_ready_go);
        readLabels[2] = getString(R.string.echo_begin_read);
        readLabels[3] = getString(R.string.echo_close);
        speedLabels = new String[4];
        speedLabels[0] = getString(R.string.speed_standard);
        speedLabels[1] = getString(R.string.speed_middle);
        speedLabels[2] = getString(R.string.speed_high);
        speedLabels[3] = getString(R.string.speed_super);
        echoLabels = new String[2];
        echoLabels[0] = getString(R.string.echo_setting_yes);
        echoLabels[1] = getString(R.string.echo_setting_no);

        lastDeviceType = deviceType;
        selectDevice(lastDeviceType);
        device.clearEventInfo();
        setSpeedLevel(speedLevel);
        try {
            manager = D2xxManager.getInstance(this);
        } catch (D2xxManager.D2xxException ex) {
            AppLog.log("getInstance fail!!");
        }

        // Product ids registered with the driver for one vendor id; the loop below stops at the
        // 0xFFFF entry.
        final int[] pid = {
                0xB020,
                0xB02F,
                0xB03B,
                0xFFFF // END
        };
        if (manager != null) {
            for (int i = 0; pid[i] != 0xFFFF; i++) {
                if (manager.setVIDPID(0x0584, pid[i]) == false) {
                    AppLog.error("setVIDPID Error");
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        mainMenuLayout = (LinearLayout) findViewById(R.id.mainMenu);
        mainMenuLayout.setVisibility(View.GONE);
        statusText = (TextView) findViewById(R.id.eventInformation);
        readScroll = (ScrollView) findViewById(R.id.ReadField);
        readValues = (TextView) findViewById(R.id.ReadValues);
        openButton = (Button) findViewById(R.id.openMenuButton);
        mainMenuButton = (Button) findViewById(R.id.mainMenuButton);
        sendBuffer = new byte[512];
        receiveBuffer = new byte[65536 + 1];
        // Must equal the modulus readBuffer uses when it wraps ringHead.
        ringBuffer = new byte[196609];
        lastReadCount = 0;

        writerThread = new PollThread(this, uiHandler);
        writerThread.start();
        portIndex = 0;
        openButton.setOnClickListener(new OpenClickListener(this));
        mainMenuButton.setOnClickListener(new TagReadClickListener(this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        checkPermissionsAndInit();
    }

    /**
     * Items are added in display order; their ids are the menu constants matched in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu omenu) {
        optionsMenu = omenu;
        optionsMenu.add(0, menuCategory, 0, R.string.echo_select_category);
        optionsMenu.add(0, menuAuth, 0, R.string.echo_auth);
        optionsMenu.add(0, menuFontSize, 0, R.string.echo_select_fontsize);
        optionsMenu.add(0, menuClear, 0, R.string.echo_clear);
        optionsMenu.add(0, menuCommandDisp, 0, R.string.echo_command_display_first);
        optionsMenu.add(0, menuReset, 0, R.string.echo_rewind);
        optionsMenu.add(0, menuUploaded, 0, R.string.echo_uploaded);
        optionsMenu.add(0, menuRebuildFile, 0, R.string.echo_uploaded_file_first);
        optionsMenu.add(0, menuSpeed, 0, R.string.echo_speed);
        optionsMenu.add(0, menuSystemInfo, 0, R.string.dialog_system_info_title);
        optionsMenu.add(0, menuExit, 0, R.string.echo_finish);
        return (super.onCreateOptionsMenu(optionsMenu));
    }

    /**
     * The writer thread is interrupted and the port closed before the process is ended.
     */
    @Override
    protected void onDestroy() {
        writerThread.interrupt();
        closeDevice();
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();

    }

    /**
     * Category opens the auth dialog with the change-log flag while no event is set, clear passes
     * isEventUnset as its running flag, rewind passes isConnected, and uploaded refreshes logNames
     * and logPaths before the send dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder dialog;
        switch (item.getItemId()) {
            case menuCategory:
                if (device.isEventUnset()) {
                    showInputDialog(true);
                } else {
                    showCategoryChooser();
                }
                break;

            case menuAuth:
                showInputDialog(false);
                break;

            case menuFontSize:
                dialog = new AlertDialog.Builder(context).setTitle("Font Size").setItems(fontSizes,
                        new TextSizeListener(this));
                dialog.show();
                break;

            case menuClear:
                showClearDialog(device.isEventUnset());
                break;

            case menuRebuildFile:
                showRebuildDialog();
                break;

            case menuCommandDisp:
                dialog = new AlertDialog.Builder(context).setTitle(
                        getString(R.string.echo_command_display)).setItems(
                        echoLabels, new EchoToggleListener(this));
                dialog.show();
                break;

            case menuExit:
                showExitDialog();
                break;

            case menuReset:
                showRewindDialog(device.isConnected());
                break;

            case menuSpeed:
                dialog = new AlertDialog.Builder(context).setTitle(
                        getString(R.string.speed_set_title)).setItems(
                        speedLabels, new SpeedSelectListener(this));
                dialog.show();
                break;

            case menuUploaded:
                loadLogFiles();
                showSendDialog();
                break;

            case menuSystemInfo:
                showSystemInfo();
                break;
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 matches the request code in checkPermissionsAndInit. grantResults are read in the
        // order the three permissions were requested; a cancelled request gives none.
        if (requestCode != 101 || grantResults.length == 0) {
            return;
        }
        // All three granted runs the same start-up steps as checkPermissionsAndInit.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            initDeviceId();
            loadEventInfo();
            showEventInfo();
            showDeviceInfo();
            return;
        }
        // Each denied permission that still allows a rationale gets a toast and a new request
        // under 101; the phone-state case also resets the device id first.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showToast(getString(R.string.permission_message_1), Toast.LENGTH_LONG);
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 101);
            return;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showToast(getString(R.string.permission_message_1), Toast.LENGTH_LONG);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 101);
            return;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            resetDeviceId();
            showToast(getString(R.string.permission_message_1), Toast.LENGTH_LONG);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 101);
            return;
        }
        // With no rationale left to show, the app details settings screen opens so the user can
        // grant the permissions there.
        showToast(getString(R.string.permission_message_2), Toast.LENGTH_LONG);
        String packageUri = "package:" + getPackageName();
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse(packageUri)));
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 101);
    }

    /**
     * Reconnects only when no port is open, then reopens and reconfigures with the current
     * driver's settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (port == null || false == port.isOpen()) {
            AppLog.log("onResume - reconnect");
            checkConnection();
            if (portCount > 0) {
                openPort();
                configurePort(baudRate, dataBits, stopBits, parity, flowControl);
            }
        }
    }

    /**
     * Same connect sequence as onResume but without checking the port first; openPort itself
     * returns early when the recorded port is still open.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkConnection();
        if (portCount > 0) {
            openPort();
            configurePort(baudRate, dataBits, stopBits, parity, flowControl);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Copies up to maxLength bytes out of the ring buffer; returns 1 when nothing was available
    byte readBuffer(int maxLength, byte[] data) {
        // With ringAvailable 5 and maxLength 3 it copies 3 bytes, leaves 2 and sets lastReadCount
        // to 3; ringHead wraps from 196608 back to 0.
        if (maxLength < 1 || ringAvailable == 0) {
            lastReadCount = 0;
            return 1;
        }
        int count = maxLength > ringAvailable ? ringAvailable : maxLength;
        ringAvailable -= count;
        lastReadCount = count;
        for (int i = 0; i < count; ++i) {
            data[i] = ringBuffer[ringHead];
            ringHead = (ringHead + 1) % 196609;
        }
        return 0;
    }

    /**
     * Deletes the file only when hasSavedDeviceId says an id exists.
     */
    public void resetDeviceId() {
        deviceId = "";
        if (hasSavedDeviceId()) {
            deleteDeviceIdFile();
        }
    }

    /**
     * Removes one trailing slash only, so "a//" becomes "a/".
     */
    public String stripTrailingSlash(String input) {
        String output = "";

        if (input.endsWith("/")) {
            output = input.substring(0, input.length() - 1);
        } else {
            output = input;
        }

        return output;
    }

    /**
     * Despite the parameter name, appends the given text unchanged, with no newline added, to
     * today's log, the same path backupLogFile moves; write errors are printed and dropped.
     */
    public void appendLogFile(String DeviceId) {
        String path = "";
        long currentTime = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", locale);
        String dateNow = sdf.format(new Date(currentTime));

        path = baseDir + logFilePrefix
                + device.getTerminalId().replaceAll(colon, "-") + "_" + dateNow + logFileExtension;
        File f = new File(path);
        f.getParentFile().mkdir();

        try {
            boolean append = true;
            OutputStreamWriter out;
            FileOutputStream fileout = new FileOutputStream(f, append);
            out = new OutputStreamWriter(fileout, "UTF-8");
            BufferedWriter bw = new BufferedWriter(out);
            bw.write(DeviceId);
            bw.flush();
            bw.close();

            try {
                fileout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Overwrites the file with the id and returns false on any failure; readDeviceIdFile reads
     * back only its first line.
     */
    public boolean saveDeviceIdFile(String DeviceId) {
        OutputStreamWriter fout;
        String path = baseDir + deviceIdFileName;
        AppLog.log("Save deviceId to File:" + path);
        File f = new File(path);
        f.getParentFile().mkdir();
        try {
            f.createNewFile();
            FileOutputStream fileout = new FileOutputStream(f);
            fout =
                    new OutputStreamWriter(fileout);
            fout.write(DeviceId);
            fout.close();
            fileout.close();
            AppLog.log("Saved deviceId: " + DeviceId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites rather than appends; loadEventInfo reads back only the first line, so the content
     * must be a single line of JSON.
     */
    public void saveEventInfoFile(String DeviceId) {
        OutputStreamWriter out;
        String path = baseDir + eventInfoFileName;
        File f = new File(path);
        f.getParentFile().mkdir();
        try {
            boolean append = false;
            FileOutputStream fileout = new FileOutputStream(f, append);
            out = new OutputStreamWriter(fileout, "UTF-8");
            BufferedWriter bw = new BufferedWriter(out);
            bw.write(DeviceId);
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Appends to a separate daily file named with the garbage prefix, built the same way as the
     * read log path.
     */
    public void appendGarbageLog(String logStr) {
        String path = "";
        long currentTime = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", locale);
        String dateNow = sdf.format(new Date(currentTime));

        path = baseDir + garbageLogPrefix
                + device.getTerminalId().replaceAll(colon, "-") + "_" + dateNow + logFileExtension;
        File f = new File(path);
        f.getParentFile().mkdir();
        try {
            boolean append = true;
            OutputStreamWriter out;
            FileOutputStream fileout = new FileOutputStream(f, append);
            out = new OutputStreamWriter(fileout, "UTF-8");
            BufferedWriter bw = new BufferedWriter(out);
            bw.write(logStr);
            bw.flush();
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds parallel arrays from the driver's category JSON, names from "category" and ids from
     * "serial", so a tapped position matches both; nothing is shown when the array is null or
     * empty.
     */
    public void showCategoryChooser() {
        String[] cates;
        String[] cateIds;
        JSONObject jo = null;
        JSONArray ja = device.getCategories();
        if (null == ja) {
            return;
        }
        int cateNum = ja.length();
        if (0 == cateNum) {
            return;
        }
        cates = new String[cateNum];
        cateIds = new String[cateNum];
        for (int i = 0; i < cateNum; i++) {
            jo = null;
            try {
                jo = ja.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                cateIds[i] = jo.getString("serial");
            } catch (
                    JSONException e) {
                e.printStackTrace();
            }
            try {
                cates[i] = jo.getString("category");
            } catch (
                    JSONException e) {
                e.printStackTrace();
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.echo_select_category)
                .setItems(cates, new CategoryListener(this, cateIds, cates));
        dialog.show();
    }

    /**
     * Parse failures from device.loadEventInfo are logged and dropped. The file is written only
     * when saveToDatabase is true and parsing succeeded.
     */
    public void loadEventInfoJson(String loadStr, boolean saveToDatabase) {
        String fileContent = loadStr;
        try {
            device.loadEventInfo(loadStr);
            if (saveToDatabase) {
                saveEventInfoFile(fileContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * A positive deviceType is used and remembered; otherwise the last remembered type is used,
     * and when neither is positive a device selection dialog opens and nothing starts.
     */
    void openDefaultDevice() {
        int type = deviceType;
        if (type > 0) {
            lastDeviceType = type;
        } else {
            type = lastDeviceType;
            if (type <= 0) {
                DialogFragment dialog = DeviceSelectDialog.newInstance();
                dialog.show(getFragmentManager(), "dialog");
                return;
            }
        }
        selectDevice(type);
        startDevice();
    }

    /**
     * Each non-empty call counts as one entry, ended by '\r' however many newlines it holds;
     * outputLines is never lowered, so once past 50 every later call drops the oldest entry.
     */
    void appendOutput(String appendString) {
        if (appendString.length() == 0) {
            return;
        }

        readValues.append(appendString + "\r");
        outputLines++;
        CharSequence sequence = readValues.getText();
        if (outputLines > 50) {
            // drop the oldest line, which ends at the first '\r'
            int charCount = -1;
            // A '\r' was just appended, so the scan always finds one inside the text.
            while (charCount < sequence.length()) {
                charCount++;
                if (sequence.charAt(charCount) == '\r') {
                    break;
                }
            }
            if (charCount < sequence.length()) {
                readValues.setText(sequence.toString().substring(charCount + 1));
            }
        }
        readScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Builds the driver for type 1 or 2, or a ServerSession for any other value. The old device's
     * state is carried over through toJson and loadEventInfo.
     */
    public void selectDevice(int type) {
        // Returns early when the connected driver already has this type; type 1 builds
        // Mx7Protocol, 2 builds JchipDevice and anything else, 0 included, builds ServerSession.
        if (null != device && true == device.isConnected() && device.getDeviceType() == type) {
            return;
        }

        String devState = null;
        String showStr;

        if (null != device) {
            try {
                devState = device.toJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The old driver's state is taken before polling stops and is loaded into the new
            // driver further down.
            device.stopPolling();
        }

        int stringID;
        switch (type) {
            case 1:
                stringID = R.string.mx7;
                device = new Mx7Protocol(handler);
                break;

            case 2:
                stringID = R.string.jchip;
                device = new JchipDevice(handler);
                break;

            default:
                stringID = R.string.no_device;
                device = new ServerSession(handler);
                break;
        }
        showStr = getString(stringID);
        baudRate = device.getBaudRate();
        stopBits = device.getStopBits();
        dataBits = device.getDataBits();
        parity = device.getParity();
        flowControl = device.getFlowControl();
        // The port is configured and the choice announced only while a device is listed; otherwise
        // the settings wait for onStart or onResume.
        if (portCount > 0) {
            configurePort(baudRate, dataBits, stopBits, parity, flowControl);
            showStr += getString(R.string.selected) + "\n";
            appendOutput(showStr);
            if (true == verboseEcho) {
                appendOutput("baud rate:" + Integer.toString(baudRate) + "\n" +
                        "data bit:" + Integer.toString(dataBits) + "\n" +
                        "stop bit:" + Integer.toString(stopBits) + "\n" +
                        "parity:" + Integer.toString(parity) + "\n" +
                        "flow control:" + Integer.toString(flowControl) + "\n");
            }
        }
        if (null != devState) {
            try {
                device.loadEventInfo(devState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Terminal id and resources are applied last, after any carried-over state, so they are
        // the final values on the new driver.
        device.setTerminalId(deviceId);
        device.applyResources(getResources());
    }

    /**
     * Same styling as showToast, but anchored at the bottom centre.
     */
    void showBottomToast(String showStr, int lenghLong) {
        Toast toast = Toast.makeText(context, showStr, lenghLong);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        View tv = toast.getView();
        tv.setBackgroundColor(Color.DKGRAY);
        TextView msgTextView = (TextView) tv.findViewById(android.R.id.message);
        msgTextView.setTextColor(Color.YELLOW);
        toast.show();
    }

    /**
     * Levels 1 to 3 set their own intervals; any other value, 5 for example, stores level 0 and
     * the slowest timings of 200, 100 and 400 ms, while bufferFullDelayMs is 10 at every level.
     */
    public void setSpeedLevel(int level) {
        switch (level) {

            case 1:
                speedLevel = level;
                bufferFullDelayMs = 10;
                readIntervalMs = 100;
                writeIntervalMs = 50;
                pollIntervalMs = 200;
                break;

            case 2:
                speedLevel = level;
                bufferFullDelayMs = 10;
                readIntervalMs = 50;
                writeIntervalMs = 25;
                pollIntervalMs = 100;
                break;

            case 3:
                speedLevel = level;
                bufferFullDelayMs = 10;
                readIntervalMs = 10;
                writeIntervalMs = 20;
                pollIntervalMs = 50;
                break;

            default:
                speedLevel = 0;
                bufferFullDelayMs = 10;
                readIntervalMs = 200;
                writeIntervalMs = 100;
                pollIntervalMs = 400;
                break;
        }
    }
}
