package town.lea.sports.jchip;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.junit.Test;

/** The rules the reader and screen jobs rest on. */
public class RulesTest extends AppTest {

    Mx7Protocol mx7() {
        Mx7Protocol mx7 = new Mx7Protocol(new Handler(Looper.getMainLooper()));
        mx7.stopPolling();
        mx7.applyResources(t.term.getResources());
        return mx7;
    }

    @Test
    public void mx7FramesCarryXorChecksum() {
        Mx7Protocol mx7 = mx7();
        assertEquals("\u00020V056\u0003", new String(mx7.buildFrame("V", "")));
        assertEquals(Mx7Frames.frame("t", "ABCDE"), new String(mx7.buildEncodedFrame("t", "ABCDE".toCharArray())));
        assertEquals(1000, mx7.decodeValue(mx7.encodeValue(1000, 2)));
    }

    @Test
    public void mx7FrameSplitAcrossReadsIsParsedOnce() {
        Mx7Protocol mx7 = mx7();
        byte[] frame = Mx7Frames.frame("V", Mx7Frames.value(3, 4) + Mx7Frames.value(4, 4)).getBytes();
        mx7.onDataReceived(frame, 6);
        assertFalse(mx7.isConnected());
        byte[] rest = new byte[frame.length - 6];
        System.arraycopy(frame, 6, rest, 0, rest.length);
        mx7.onDataReceived(rest, rest.length);
        assertTrue(mx7.isConnected());
        // A stray byte after a frame does not spoil the next one.
        byte[] stray = (Mx7Frames.frame("V", Mx7Frames.value(3, 4) + Mx7Frames.value(4, 4)) + "x").getBytes();
        mx7.onDataReceived(stray, stray.length);
        byte[] next = Mx7Frames.records(Mx7Frames.record('S', 5, 10, 0, 0, 0)).getBytes();
        mx7.onDataReceived(next, next.length);
        assertEquals(1, mx7.recordCount);
    }

    @Test
    public void mx7RejectsMalformedRecordFrames() {
        Mx7Protocol mx7 = mx7();
        String good = Mx7Frames.records(Mx7Frames.record('S', 5, 10, 0, 0, 0));
        assertTrue(mx7.parseResponse(good.toCharArray()));
        assertEquals(1, mx7.recordCount);
        assertFalse(mx7.parseResponse(good.replace("0rA", "0rB").toCharArray()));
        assertFalse(mx7.parseResponse(good.replace("\u0003", "X\u0003").toCharArray()));
        assertFalse(mx7.parseResponse(("X" + good.substring(1)).toCharArray()));
        assertFalse(mx7.parseResponse("\u0002\u0003".toCharArray()));
        assertEquals(1, mx7.recordCount);
    }

    @Test
    public void jchipLineWithBadTimeIsSkipped() {
        JchipDevice jchip = new JchipDevice(new Handler(Looper.getMainLooper()));
        jchip.stopPolling();
        jchip.connected = true;
        jchip.currentCommand = 2;
        String body = "A0000FF xx:xx:xx.xx    0000     00000";
        String line = body + String.format("%02X", jchip.checksum(body.toCharArray())) + "\r";
        byte[] read = (line + line).getBytes();
        jchip.onDataReceived(read, read.length);
        assertEquals(0, jchip.buffer.length);
    }

    @Test
    public void midpointTimeCrossesMidnight() {
        Mx7Protocol mx7 = mx7();
        assertEquals("103001.250", mx7.addTimes("103000.000", "103002.500"));
        assertEquals("000000.000", mx7.addTimes("235959.000", "000001.000"));
        assertEquals("235959.750", mx7.addTimes("235959.000", "000000.500"));
    }

    @Test
    public void hexSendingWritesPairsAndRejectsBadText() {
        t.sent();
        assertEquals(2, t.term.sendHexData("4142"));
        assertEquals("AB", t.sent());
        assertEquals(0, t.term.sendHexData("414"));
        assertEquals(0, t.term.sendHexData("4G"));
        assertEquals(0, t.term.sendHexData(""));
        assertEquals("", t.sent());
        assertEquals(200, t.term.sendHexData("41".repeat(200)));
        assertEquals("A".repeat(200), t.sent());
        t.port.close();
        assertEquals(0, t.term.sendHexData("41"));
        assertEquals("", t.sent());
    }

    @Test
    public void ringBufferWrapsAtItsEnd() {
        t.term.waitCount = 1; // the poll thread waits
        t.term.ringHead = 196607;
        t.term.ringAvailable = 5;
        t.term.ringBuffer[196607] = 1;
        t.term.ringBuffer[196608] = 2;
        t.term.ringBuffer[0] = 3;
        byte[] data = new byte[3];
        assertEquals(0, t.term.readBuffer(3, data));
        assertArrayEquals(new byte[]{1, 2, 3}, data);
        assertEquals(1, t.term.ringHead);
        assertEquals(2, t.term.ringAvailable);
        assertEquals(0, t.term.readBuffer(8, new byte[8]));
        assertEquals(2, t.term.lastReadCount);
        assertEquals(1, t.term.readBuffer(8, new byte[8]));
        assertEquals(0, t.term.lastReadCount);
    }

    @Test
    public void logListHoldsTenNewestOfThisTerminal() throws Exception {
        String prefix = J2xxHyperTerm.baseDir + J2xxHyperTerm.logFilePrefix + J2xxHyperTerm.deviceId + "_";
        for (int day = 1; day <= 12; day++) {
            File f = new File(prefix + String.format("202612%02d.txt", day));
            f.createNewFile();
            f.setLastModified(1_000_000_000_000L + day * 86_400_000L);
        }
        new File(J2xxHyperTerm.baseDir + J2xxHyperTerm.logFilePrefix + "other_20261213.txt").createNewFile();
        new File(J2xxHyperTerm.baseDir + J2xxHyperTerm.garbageLogPrefix + J2xxHyperTerm.deviceId
                + "_20261214.txt").createNewFile();
        t.term.loadLogFiles();
        assertEquals(10, J2xxHyperTerm.logNames.size());
        assertEquals("20261212", J2xxHyperTerm.logNames.get(0));
        assertEquals("20261203", J2xxHyperTerm.logNames.get(9));
        assertEquals(prefix + "20261212.txt", J2xxHyperTerm.logPaths.get(0));
        File sameTime = new File(prefix + "20261201.txt");
        assertEquals(0, new FileModifiedComparator().compare(sameTime, sameTime));
    }

    @Test
    public void backupNeverOverwritesAnEarlierOne() throws Exception {
        File log = new File(J2xxHyperTerm.baseDir + "a.txt");
        File backup = new File(J2xxHyperTerm.baseDir + "b.txt");
        backup.createNewFile();
        log.createNewFile();
        assertFalse(J2xxHyperTerm.copyFile(log.getPath(), backup.getPath()));
        assertTrue(J2xxHyperTerm.copyFile(J2xxHyperTerm.baseDir + "missing.txt", backup.getPath()));
        // A copy that cannot be written is refused, so the log is kept.
        assertFalse(J2xxHyperTerm.copyFile(log.getPath(), J2xxHyperTerm.baseDir + "missing/b.txt"));
    }

    @Test
    public void authInputMustBePositiveNumbersAndACode() {
        String[][] bad = {{"x", "2", "abc"}, {"1", "0", "abc"}, {"1", "2", ""}, {"", "2", "abc"}};
        for (String[] input : bad) {
            AlertDialog before = J2xxHyperTerm.schoolDialog;
            t.menu(J2xxHyperTerm.menuAuth);
            AlertDialog after = t.enterAuth(input[0], input[1], input[2]);
            assertNotSame(String.join(",", input), before, after);
            assertTrue(after.isShowing());
            after.dismiss();
        }
    }
}
