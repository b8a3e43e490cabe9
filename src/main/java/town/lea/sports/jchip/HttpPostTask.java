/*
 * Sends one POST request from a background runnable and turns the two-letter reply into a handler
 * message. The owning SenderThread supplies the URL, builds the form body and reads the reply. The
 * caller's two StringBuffers receive the parsed code and message text, so they can be read after
 * run() returns. A failure posts -601 from its catch block, and the finally block then parses
 * whatever reply text was stored.
 */
package town.lea.sports.jchip;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

class HttpPostTask implements Runnable {
    final SenderThread server;
    /**
     * Passed unchanged to server.buildQuery to form the request body.
     */
    final List params;
    /**
     * Shared with the caller, and cleared and refilled on every run.
     */
    final StringBuffer statusCode;
    final StringBuffer statusMessage;
    /**
     * Starts as an empty string so the finally block can take its length even when no reply was
     * read.
     */
    String response;

    HttpPostTask(SenderThread sender, List nameValuePairs, StringBuffer s, StringBuffer m) {
        this.server = sender;
        this.params = nameValuePairs;
        this.statusCode = s;
        this.statusMessage = m;
        this.response = "";
    }

    @Override
    public void run() {
        // Set only after the reply has been read and closed. It separates an empty or
        // one-character answer, which posts -601 here, from a failed request, whose catch block
        // has already posted -601.
        boolean answered = false;
        try {
            // Installs the authenticator for the whole process, so any later connection that asks
            // for credentials also goes through this task's ProxyAuthenticator.
            Authenticator.setDefault(new ProxyAuthenticator(this));
            HttpURLConnection connection = (HttpURLConnection) new URL(this.server.uriBuilder.build().toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Waits up to 60 seconds to connect and up to 5 minutes for the reply.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(300000);
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(this.server.buildQuery(this.params));
            bufferedWriter.flush();
            // Closing the writer ends the body before getInputStream reads the status.
            // HttpURLConnection throws an IOException there for error statuses such as 404, so
            // those land in the IOException catch.
            bufferedWriter.close();
            outputStream.close();
            InputStream inputStream = connection.getInputStream();
            this.response = this.server.readStream(inputStream);
            inputStream.close();
            answered = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AppLog.logMessage("Sent Message [MESSAGE_NO_INTERNET_ACCESS_RESPONSE]");
            this.server.handler.obtainMessage(-601, 0, -1, "MalformedURL Exception: " + e.getMessage()).sendToTarget();
            return;
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
            AppLog.logMessage("Sent Message [MESSAGE_NO_INTERNET_ACCESS_RESPONSE]");
            this.server.handler.obtainMessage(-601, 0, -1, "UnknownHost Exception: " + e2.getMessage()).sendToTarget();
            return;
        } catch (SSLHandshakeException e3) {
            e3.printStackTrace();
            AppLog.logMessage("Sent Message [MESSAGE_NO_INTERNET_ACCESS_RESPONSE]");
            this.server.handler.obtainMessage(-601, 0, -1, "SSLHandshake Exception: " + e3.getMessage()).sendToTarget();
            return;
        } catch (IOException e4) {
            e4.printStackTrace();
            AppLog.logMessage("Sent Message [MESSAGE_NO_INTERNET_ACCESS_RESPONSE]");
            this.server.handler.obtainMessage(-601, 0, -1, "IO Exception: " + e4.getMessage()).sendToTarget();
            return;
        } catch (Exception e5) {
            e5.printStackTrace();
            AppLog.logMessage("Sent Message [MESSAGE_NO_INTERNET_ACCESS_RESPONSE]");
            this.server.handler.obtainMessage(-601, 0, -1, "Other Exception: " + e5.getMessage()).sendToTarget();
            return;
        } finally {
            // The response is evaluated after every attempt, whether or not the request failed
            AppLog.logResponse("HTTP Response: " + this.response.toString());
            this.statusCode.setLength(0);
            // The reply has the form "XX rest": a two-character code, one separator, then the
            // message. For example, "OK GET HOST x" gives code "OK" and message "GET HOST x". An
            // answer shorter than two characters sends -601 with empty text; a catch block has
            // already sent -601 with the exception.
            if (this.response.length() >= 2) {
                this.statusCode.append(this.response.substring(0, 2));
            }
            if (this.statusCode.length() == 0 && answered) {
                AppLog.logMessage("Sent Message [MESSAGE_NO_INTERNET_ACCESS_RESPONSE]");
                this.server.handler.obtainMessage(-601, 0, -1, "").sendToTarget();
            } else {
                // Also reached after a failure: an empty code matches neither OK nor NG, so
                // nothing more is posted.
                this.statusMessage.setLength(0);
                if (this.response.length() >= 3) {
                    this.statusMessage.append(this.response.substring(3, this.response.length()));
                }
                if (this.statusCode.toString().equals("OK")) {
                    // ACTIVATE ALREADY SET must be tested before the plain ACTIVATE prefix, or "OK
                    // ACTIVATE ALREADY SET" would post 2003 instead of -501. Any other OK message
                    // posts nothing.
                    if (this.statusMessage.toString().startsWith("ACTIVATE ALREADY SET")) {
                        this.server.handler.obtainMessage(-501, 0, -1, this.response).sendToTarget();
                    } else if (this.statusMessage.toString().startsWith("ACTIVATE")) {
                        this.server.handler.obtainMessage(2003, 0, -1, this.response).sendToTarget();
                    } else if (this.statusMessage.toString().startsWith("GET HOST")) {
                        this.server.handler.obtainMessage(2007, 0, -1, this.response).sendToTarget();
                    }
                } else if (this.statusCode.toString().equals("NG")) {
                    int messageCode;
                    String messageText = "";
                    // NG messages are matched exactly, not by prefix. Only unrecognised text is
                    // passed on, with -101; for example, "NG BAD KEY" posts -101 with "BAD KEY".
                    if (this.statusMessage.toString().equals("ACTIVATE NO DATA")) {
                        messageCode = -502;
                    } else if (this.statusMessage.toString().equals("ACTIVATE MAC ADDRESS")) {
                        messageCode = -503;
                    } else if (this.statusMessage.toString().equals("ACTIVATE PARAMS")) {
                        messageCode = -504;
                    } else {
                        messageCode = -101;
                        messageText = this.statusMessage.toString();
                    }
                    this.server.handler.obtainMessage(messageCode, 0, -1, messageText).sendToTarget();
                }
            }
        }
    }
}
