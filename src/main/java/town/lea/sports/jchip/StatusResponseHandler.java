/*
 * Turns an Apache HttpClient response into a string by its status code: 200 yields the body
 * decoded as UTF-8, while 404, 401 and every other status yield a fixed error text. A 404 or an
 * unlisted status also posts a message through the fragment's sender handler, while 401 only logs.
 */
package town.lea.sports.jchip;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class StatusResponseHandler implements ResponseHandler {
    final SessionFragment fragment;

    StatusResponseHandler(SessionFragment fragment2) {
        this.fragment = fragment2;
    }

    public String parseResponse(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        if (status == 200) {
            AppLog.logResponse("Internet send: response OK");
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } else if (status == 404) {
            // Posts -102 with empty text, and the returned error string stands in place of a body
            // for the caller.
            this.fragment.sender.handler.obtainMessage(-102, 0, -1, "").sendToTarget();
            AppLog.logMessage("Sent Message [MESSAGE_INTERNET_NOT_FOUND]");
            return "INTERNET ACCESS ERROR: NOT FOUND";
        } else if (status == 401) {
            AppLog.logMessage("Sent Message [MESSAGE_INTERNET_ACCESS_ERROR]");
            return "INTERNET ACCESS ERROR: UNAUTHORIZED";
        } else {
            // Any other status, such as 500, posts -101 and logs the numeric code.
            this.fragment.sender.handler.obtainMessage(-101, 0, -1, "").sendToTarget();
            AppLog.logMessage("Sent Message [MESSAGE_INTERNET_ACCESS_ERROR]");
            AppLog.logMessage("Status Code = " + String.valueOf(status));
            return "INTERNET ACCESS ERROR: SOMETHING WRONG";
        }
    }

    @Override
    public Object handleResponse(HttpResponse response) throws IOException {
        // The raw ResponseHandler contract returns Object, but the value here is always one of
        // parseResponse's strings.
        return parseResponse(response);
    }
}
