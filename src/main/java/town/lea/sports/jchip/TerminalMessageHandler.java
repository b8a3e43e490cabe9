/*
 * Sends messages, chosen by their what code, to the J2xxHyperTerm activity and to its shared
 * static device. Device events change status and connection state. Upload results and errors go to
 * the output view, toasts and background colour. Authentication replies open the input, event-info
 * and category dialogs. The implicit Handler() constructor ties each message to the Looper of the
 * thread that built the handler, so every term call here runs on that thread. Several cases read
 * or write shared activity fields such as tagRead, tagReading and changeLogFile.
 */
package town.lea.sports.jchip;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージ・ハンドラー
 */
class TerminalMessageHandler extends Handler {
	final J2xxHyperTerm term;

	TerminalMessageHandler(J2xxHyperTerm term) {
		this.term=term;
	}
	@Override
	public void handleMessage(Message msg) {
		String str,S;
		// msg.obj must be a String or null for every code. Any other object throws
		// ClassCastException before the switch.
		str=(String)msg.obj;

		switch (msg.what) {
			case 0:
				// The data comes from the activity's shared receiveBuffer and lastReadCount fields, not
				// from msg.obj.
				J2xxHyperTerm.device.onDataReceived(term.receiveBuffer, term.lastReadCount);
				break;

			case 102:
				J2xxHyperTerm.device.setStatus(2);
				break;

			// Code 103 sets status 2 only for a polling device of type 1.
			case 103:
				// Status 2 is set only when the device type is 1 and the device is still polling;
				// the text is appended either way.
				if (J2xxHyperTerm.device.getDeviceType()==1) {
					if (J2xxHyperTerm.device.isPolling()) {
						J2xxHyperTerm.device.setStatus(2);
					}
				}
				term.appendOutput(str);
				break;

			case 106:
				term.setButtonEnabled(false);
				break;

			case 112:
				term.appendOutput(str);
				// An arg1 of -1 resets the device and hides the menu after the text has been
				// shown.
				if (msg.arg1==-1) {
					J2xxHyperTerm.device.reset();
					term.hideMenu();
				}
				break;

			case 107:
				// The button stays disabled once a tag has been read, because code 2006 sets
				// tagRead.
				term.setButtonEnabled(!(term.tagRead));
				break;

			// TAG IDを表示する
			case 108:
				// For example, arg1 255 shows as "FF [255]". term.locale decides the case mapping.
				S= Integer.toHexString(msg.arg1).toUpperCase(term.locale); // 16進表記
				String S2=Integer.toString(msg.arg1); // 10進表記
				String statusStr;
				// arg2 is the battery level code: 1 empty, 2 ok, 3 full, and any other value
				// unknown.
				switch (msg.arg2) {
					case 1:
						statusStr = term.getString(R.string.notice_battery_empty);
						break;
					case 2:
						statusStr = term.getString(R.string.notice_battery_ok);
						break;
					case 3:
						statusStr = term.getString(R.string.notice_battery_full);
						break;
					default:
						statusStr = term.getString(R.string.notice_battery_unknown);
						break;
				}
				String S3=term.getString(R.string.tagid);
				String S4=term.getString(R.string.status);
				term.showToast(S3 +":"+S+", "+S4 +":"+statusStr,  Toast.LENGTH_SHORT);

				term.printMessage(S+" ["+S2+"] "+ statusStr +" \n", 0, 0);
				// Any arg2 above 1 opens str as a URL. That covers ok, full and any higher unknown
				// code. An empty battery, 0 or a negative code does not open it.
				if (msg.arg2>1) { //充電残量判定
					term.openUrl(str);
				}
				break;


			case 2009:
				term.appendGarbageLog(str + "\n");
				break;
			case 100:
				term.printMessage(str, msg.arg1, msg.arg2);
				break;

			case 2006:
				term.printMessage(str, msg.arg1, msg.arg2);
				term.tagRead =true;
				term.nextButtonLabel();
				break;


			case 2008:
				// parseTabValue turns the tab-separated payload into the JSON text read below.
				String json = term.parseTabValue((String) msg.obj);
				try {
					JSONObject jsonObject = new JSONObject(json);
					String verifyCanonicalPolicies = (String) jsonObject.getString("backupDate");
					String uploadedSizeStr = jsonObject.getString("countReceivedData");
					String uploadedStSizeStr = jsonObject.getString("countStartData");
					String uploadedWrSizeStr = jsonObject.getString("countWriteReadData");
					// For example, countReceivedData 120 and countStartData 20 give 100, printed
					// as "<countWriteReadData> / 100".
					int uploadedRdSize = Integer.parseInt(uploadedSizeStr) - Integer.parseInt(uploadedStSizeStr);
					String uploadedRdSizeStr = Integer.toString(uploadedRdSize);
					term.resetBackground();
					term.appendOutput(term.getString(R.string.echo_uploaded)+ "\n");
					term.appendOutput(term.getString(R.string.echo_filename) +": "+verifyCanonicalPolicies+ "\n");
					term.appendOutput(term.getString(R.string.echo_datanumber)+": "+uploadedSizeStr + "\n");
					term.appendOutput(term.getString(R.string.echo_readdatanumber)+": "+ uploadedWrSizeStr+" / "+uploadedRdSizeStr + "\n");
					term.appendOutput(term.getString(R.string.echo_startdatanumber)+": "+uploadedStSizeStr + "\n");
					term.showToast(term.getString(R.string.message_uploaded), Toast.LENGTH_LONG);
					term.appendOutput(term.getString(R.string.echo_uploaded_end) + "\n");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			case 104:
				term.openUrl(str);
				break;
			case 111:
				term.appendOutput(str);
				term.setButtonEnabled(false);
				break;
			case -104:// プロトコルエラー
				S= term.getString(R.string.message_internet_protocol_error);
				term.showToast(term.getString(R.string.message_internet_protocol_error), Toast.LENGTH_LONG);
				term.setBackgroundRed();
				term.appendOutput(S+"\n");
				break;
			// Codes -502, -503 and -504 differ only in their notice, and each reopens the input
			// dialog with the current changeLogFile.
			case -502:
				term.showBottomToast(term.getString(R.string.message_ask_input_code), 1);
				term.showInputDialog(term.changeLogFile);
				break;
			case -503:
				term.showBottomToast(term.getString(R.string.message_fail_auth), 1);
				term.showInputDialog(term.changeLogFile);
				break;
			case -504:
				term.showBottomToast(term.getString(R.string.message_wrong_code), 1);
				term.showInputDialog(term.changeLogFile);
				break;
			// This matches code 2003 except for the toast and the false flag passed to
			// loadEventInfoJson.
			case -501:
				term.showToast(term.getString(R.string.message_auth_again), Toast.LENGTH_LONG);
				term.loadEventInfoJson(term.parseTabValue((String) msg.obj), false);
				term.showEventInfo();
				// changeLogFile is used up here: the category chooser opens once and the flag is
				// cleared before the device info is shown.
				if (term.changeLogFile) {
					term.showCategoryChooser();
					term.changeLogFile = false;
					term.showDeviceInfo();
				} else {
					term.showDeviceInfo();
				}
				break;
			case 1002:
				term.appendOutput(str);
				break;
			case 1000:
				// lastDeviceType is cleared here and set from the device type when case 2001
				// finds the device alive.
				J2xxHyperTerm.lastDeviceType=0;
				if (term.mainMenuShown) {
					term.hideMenu();
				}
				break;
			case 1001:
				term.appendOutput(str);
				break;

			case 2004:
				J2xxHyperTerm.device.connect();
				break;

			case 1003:
				term.appendOutput(str);
				break;

			case 2007:
				try {
					// Host JSON that fails to parse is only printed to the stack trace, and the
					// device keeps its previous host.
					J2xxHyperTerm.device.applyHost(term.parseTabValue((String) msg.obj));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			// arg1 carries the toast duration, such as Toast.LENGTH_SHORT or LENGTH_LONG.
			case 105://Toastメッセージ表示
				String message=(String)msg.obj;
				term.showToast(message, msg.arg1);
				break;

			case -601: // 送信データが空
				term.setBackgroundRed();
				term.appendOutput(term.getString(R.string.message_internet_empty) + "\n");
				term.appendOutput(str);
				// Polling is stopped and the button reset only while the device is polling. The
				// backup-and-retry notice is always appended.
				if (J2xxHyperTerm.device.isPolling()) {
					J2xxHyperTerm.device.setPolling(false);
					term.tagReading = false;
					term.setButtonState(true, term.getString(R.string.buttonStartTagRead));
					S = term.getString(R.string.notice_stop_read_tag);
					term.appendOutput(S+"\n");
					// Status 4 is set only on this path, after polling has stopped for empty send
					// data.
					J2xxHyperTerm.device.setStatus(4);
					term.showToast(term.getString(R.string.message_internet_empty), Toast.LENGTH_LONG);
				}
				S= term.getString(R.string.message_send_backup_and_retry);
			term.appendOutput(S+"\n");
				break;

			case -105:
				term.setBackgroundRed();
				S= term.getString(R.string.echo_internet_confirm);
				term.appendOutput(S+"\n");
				break;

			case -103: // IOエラー
				term.showToast(term.getString(R.string.message_internet_io_error), Toast.LENGTH_LONG);
				term.setBackgroundRed();
				S= term.getString(R.string.message_internet_io_error);
				term.appendOutput(S+"\n");
				break;

			case 201:
				S= term.getString(R.string.echo_uploaded_start);
				term.appendOutput(S+"\n" );
				break;
			// A connected device records its type in lastDeviceType and shows the menu. Otherwise
			// the device is reset and the menu hidden.
			case 2001:// 端末の生死更新
				if (J2xxHyperTerm.device.isConnected()) {
					AppLog.log("I AM ALIVE");
					J2xxHyperTerm.lastDeviceType=J2xxHyperTerm.device.getDeviceType();
					term.showMenu();
				} else {// reset device
					AppLog.log("I AM DEAD");
					term.appendOutput(term.getString(R.string.no_response)+"\n");
					J2xxHyperTerm.device.reset();
					term.hideMenu();
				}
				break;
			case 2002:// ログファイル更新を依頼
				term.appendLogFile(str + "\n");
				break;
			// A successful authentication loads the event info with a true flag, in contrast to
			// the false flag for code -501.
			case 2003:
				term.showToast(term.getString(R.string.message_ok), Toast.LENGTH_LONG);
				term.loadEventInfoJson(term.parseTabValue((String) msg.obj), true);
				term.showEventInfo();
				if (term.changeLogFile) {
					term.showCategoryChooser();
					term.changeLogFile = false;
					term.showDeviceInfo();
				} else {
					term.showDeviceInfo();
				}
				break;
			case 2005:
				// The device goes online exactly when tag reading is active, and the button is
				// enabled either way.
				J2xxHyperTerm.device.setOnline(term.tagReading);
				term.setButtonEnabled(true);
				break;
			case 101:
				term.sendHexData(str);
				break;
			// Any unlisted code shows the generic error, with str added in brackets when it is not
			// empty. For example, "timeout" gives message_error + " : (timeout)". A second toast
			// then asks the user to check the connection.
			default:
				if (str.length()!=0) {
					S= " : (" + str + ")";
				} else {
					S= "";
				}
				S = term.getString(R.string.message_error)+S;
				term.showToast(S, Toast.LENGTH_LONG);
				Toast.makeText(term.context, term.getString(R.string.message_internet_check_connect), Toast.LENGTH_LONG).show();
				break;
		}
	}
}
