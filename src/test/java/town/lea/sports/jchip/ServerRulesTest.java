/*
 * Drives SenderThread, HttpPostTask and SessionFragment directly against the replacement server,
 * without the activity's screen. A Handler on the main looper records each message the client
 * sends as "what:obj". The post and upload helpers clear that list, run their task on the test
 * thread, idle the looper so the queued messages arrive, and return a copy of the list. The tests
 * compare the codes and texts produced for each server answer, the order in which a SenderThread
 * takes its queued batches, and how queries are form-encoded.
 */
package town.lea.sports.jchip;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/** How the client queues posts and reads the server's answers. */
public class ServerRulesTest extends AppTest {
    /**
     * Filled only when the main looper runs, so it stays empty until idle is called.
     */
    final List<String> messages = new ArrayList<>();
    final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // An answer with empty text shows as the code and a colon alone, as in "-503:".
            messages.add(msg.what + ":" + msg.obj);
        }
    };

    /**
     * buildUrl runs after setHost here, and is run again after setScriptName in
     * uploadAnswersBecomeMessages, so each task uses the host or script just set.
     */
    SenderThread sender(String host) {
        SenderThread sender = new SenderThread(recorder);
        sender.setHost(host);
        sender.buildUrl();
        return sender;
    }

    /**
     * Takes arguments in name, value order, so it needs an even count; form("a", "1", "b", "2")
     * gives two pairs.
     */
    static List form(String... namesAndValues) {
        List params = new ArrayList();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return params;
    }

    /**
     * school_id is always 1; the event, code and terminal vary so the tests can reach each
     * refusal.
     */
    static List activation(String event, String code, String terminal) {
        return form("mode", "activate", "school_id", "1", "event_id", event, "auth_code", code,
                "mac_address", terminal);
    }

    /** Posts the form as HttpPostTask does; gives the messages it sent as "what:text". */
    List<String> post(SenderThread sender, List params) {
        messages.clear();
        // Calling run directly finishes the post on this thread, so by the time of the idle every
        // message has been queued.
        new HttpPostTask(sender, params, new StringBuffer(), new StringBuffer()).run();
        t.idle();
        return new ArrayList<>(messages);
    }

    /** Uploads a one-line log with the form as SessionFragment does. */
    List<String> upload(SenderThread sender, List params) throws Exception {
        File log = new File(J2xxHyperTerm.baseDir + "upload.txt");
        try (FileOutputStream out = new FileOutputStream(log)) {
            // One START line, so the server should count one received and one start record.
            out.write("1,START,START,20261216100000.000,0\n".getBytes());
        }
        messages.clear();
        new SessionFragment(sender, params, log, new StringBuffer(), new StringBuffer()).run();
        t.idle();
        return new ArrayList<>(messages);
    }

    String server() {
        return "localhost:" + TestTerminal.serverPort;
    }

    @Test
    public void postAnswersBecomeMessages() {
        SenderThread s = sender(server());
        // The first activation of T1 gives 2003 with the event JSON, and a repeat gives -501.
        // Another terminal gives -503, an unknown event -502 and a wrong code -504.
        assertTrue(post(s, activation("2", "abc", "T1")).get(0).startsWith("2003:OK ACTIVATE\t{"));
        assertTrue(post(s, activation("2", "abc", "T1")).get(0).startsWith("-501:OK ACTIVATE ALREADY SET\t{"));
        assertEquals(Arrays.asList("-503:"), post(s, activation("2", "abc", "T2")));
        assertEquals(Arrays.asList("-502:"), post(s, activation("9", "abc", "T1")));
        assertEquals(Arrays.asList("-504:"), post(s, activation("2", "bad", "T1")));
        assertEquals(Arrays.asList("2007:OK GET HOST\t{\"host\":\"" + server() + "\"}"), post(s, form("mode", "host")));
        // A start post that carries full auth yields no message, while one without auth gives -101
        // with its text.
        assertEquals(Arrays.asList(), post(s, form("mode", "start", "school_id", "1", "event_id", "2",
                "auth_code", "abc", "mac_address", "T1")));
        assertEquals(Arrays.asList("-101:START AUTH"), post(s, form("mode", "start")));
        assertEquals(Arrays.asList("-601:"), post(s, form("mode", "none")));
        // The test expects no listener at this address, so the failure arrives as -601 with the IO
        // exception text.
        List<String> refused = post(sender("localhost:1"), form("mode", "host"));
        assertEquals(1, refused.size());
        assertTrue(refused.get(0).startsWith("-601:IO Exception: "));
    }

    @Test
    public void uploadAnswersBecomeMessages() throws Exception {
        SenderThread s = sender(server());
        assertEquals(Arrays.asList("-502:"), upload(s, activation("9", "abc", "T1")));
        assertEquals(Arrays.asList("-504:"), upload(s, activation("2", "bad", "T1")));
        // Activates T1 first, so that T2 is refused and the upload form for T1 is accepted.
        upload(s, activation("2", "abc", "T1"));
        assertEquals(Arrays.asList("-503:"), upload(s, activation("2", "abc", "T2")));
        List upload = form("mode", "upload", "school_id", "1", "event_id", "2", "auth_code", "abc", "mac_address", "T1");
        assertEquals(Arrays.asList("2008:OK UPLOAD\t{\"backupDate\":\"upload.txt\",\"countReceivedData\":\"1\","
                + "\"countStartData\":\"1\",\"countWriteReadData\":\"0\"}"), upload(s, upload));
        assertEquals(Arrays.asList(), upload(s, activation("2", "abc", "T1")));
        assertEquals(Arrays.asList("-101:UPLOAD AUTH"), upload(s, form("mode", "upload")));
        assertEquals(Arrays.asList("-601:"), upload(s, form("mode", "none")));
        // A missing script gives -102 and an unreachable host -103 for uploads, whereas posts
        // report connection failure as -601.
        s.setScriptName("missing.php");
        s.buildUrl();
        assertEquals(Arrays.asList("-102:"), upload(s, upload));
        assertEquals(Arrays.asList("-103:"), upload(sender("localhost:1"), upload));
    }

    @Test
    public void senderTakesOneBatchAtATimeFileFirst() throws Exception {
        List<String> order = new ArrayList<>();
        // The overrides record each call instead of sending. requestStop after the params batch
        // ends the run loop once both batches are taken.
        SenderThread s = new SenderThread(recorder) {
            @Override
            public void postParams(List params) {
                order.add("params " + params.size());
                requestStop();
            }

            @Override
            public void postFile(String path, List params) {
                order.add("file " + path + " " + params.size());
            }
        };
        // Each queue accepts one batch and refuses a second while the first is still waiting.
        assertTrue(s.queueParams(form("a", "1", "b", "2")));
        assertFalse(s.queueParams(form("c", "3")));
        assertTrue(s.queueFileParams(form("d", "4")));
        assertFalse(s.queueFileParams(form("e", "5")));
        assertTrue(s.queueFile("x.txt"));
        assertFalse(s.queueFile("y.txt"));
        s.start();
        s.join(5000);
        // The file goes first, carrying its one-pair form, even though the params were queued
        // earlier; the two-pair params batch follows.
        assertEquals(Arrays.asList("file x.txt 1", "params 2"), order);
    }

    @Test
    public void queryIsFormEncoded() throws Exception {
        SenderThread s = new SenderThread(recorder);
        // Spaces become "+", "&" becomes %26 and a non-ASCII char becomes its UTF-8 bytes in
        // percent form, while an empty list gives an empty string.
        assertEquals("a=x+y&b=1%262&c=%E6%97%A5", s.buildQuery(form("a", "x y", "b", "1&2", "c", "日")));
        assertEquals("", s.buildQuery(new ArrayList()));
    }
}
