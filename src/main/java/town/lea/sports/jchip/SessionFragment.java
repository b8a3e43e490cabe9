/*
 * Uploads one file as a multipart POST to the URL currently held in the sender's uriBuilder. It
 * uses the sender's user and password as credentials and sends each parameter as a text part. It
 * turns the reply into a what code posted to the sender's handler: the first two characters are a
 * status, and the text from index 3 on is the message. Replies it does not recognise send nothing,
 * while protocol and I/O errors send their own codes.
 */
package town.lea.sports.jchip;

import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

class SessionFragment implements Runnable
{
    final List params;
    final File file;
    final SenderThread sender;
    final StringBuffer statusCode;
    final StringBuffer statusMessage;

    SessionFragment( SenderThread sender, List params, File file, StringBuffer statusCode, StringBuffer statusMessage )
    {
        this.sender = sender;
        this.params = params;
        this.file = file;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    @Override
	public void run()
    {
        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        DefaultHttpClient client = new DefaultHttpClient();
        
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
        // Only https on port 443 is registered, so the client built on this registry handles only
        // https URLs. The code after the client is built also sets the same verifier as the
        // process-wide default for HttpsURLConnection.
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());
        // Set verifier     
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        
        // The URL is read when the task runs, so it reflects the latest buildUrl call on the
        // sender.
        HttpPost httpPost = new HttpPost( sender.uriBuilder.build().toString() );
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(sender.user, sender.password);
        // The credentials apply only to the request's host and port. A URL without an explicit
        // port makes getPort return -1, which AuthScope treats as any port.
        AuthScope scope = new org.apache.http.auth.AuthScope( httpPost.getURI().getHost(), httpPost.getURI().getPort() );
        httpClient.getCredentialsProvider().setCredentials(scope, credentials);
        
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.setCharset(Charset.forName("UTF-8"));

        // Parameters become text/plain parts in list order, each named by its pair name. The file
        // part named bkfile is added after them.
        for ( int i = 0 ; i < params.size(); i++ )
        {
            NameValuePair param = (NameValuePair)params.get(i);
            entityBuilder.addPart( param.getName(), new StringBody( param.getValue(), ContentType.TEXT_PLAIN ) );
        }

        entityBuilder.addPart( "bkfile", new FileBody(file) );
        
        httpPost.setEntity( entityBuilder.build() );
        try
        {
            String responseString;
            responseString = (String)httpClient.execute( httpPost, new StatusResponseHandler(this) );
            Message msg;
            this.statusCode.setLength(0);
            // For the reply "NG ACTIVATE PARAMS", statusCode becomes NG and statusMessage becomes
            // ACTIVATE PARAMS, so -504 is sent. A reply shorter than two characters leaves
            // statusCode empty and sends -601.
            if ( 2 <= responseString.length() ) this.statusCode.append( responseString.substring( 0, 2 ) );
            if ( 0 == this.statusCode.length() )
            {
                AppLog.log( "Sent Message [MESSAGE_NO_INTERNET_ACCESS_RESPONSE]" );
                msg = this.sender.handler.obtainMessage( -601, 0, -1, "" );
            }
            else
            {
                this.statusMessage.setLength(0);
                // Index 2 is skipped as the separator, so a reply of exactly two characters such
                // as OK leaves the message empty.
                if ( 3 <= responseString.length() ) this.statusMessage.append( responseString.substring( 3, responseString.length() ) );
                // OK counts only when the message starts with UPLOAD; then 2008 carries the whole
                // reply. Otherwise the method returns without sending a message.
                if ( true == this.statusCode.toString().equals( "OK" ) )
                {
                    if ( true == this.statusMessage.toString().startsWith( "UPLOAD" ) )
                    {
                        msg = this.sender.handler.obtainMessage( 2008, 0, -1, responseString );
                    }
                    else return;
                }
                else if ( true == this.statusCode.toString().equals( "NG" ) )
                {
                    if ( true == this.statusMessage.toString().equals( "ACTIVATE NO DATA" ) ) msg = this.sender.handler.obtainMessage( -502, 0, -1, "" );
                    else if ( true == this.statusMessage.toString().equals( "ACTIVATE MAC ADDRESS" ) ) msg = this.sender.handler.obtainMessage( -503, 0, -1, "" );
                    else if ( true == this.statusMessage.toString().equals( "ACTIVATE PARAMS" ) ) msg = this.sender.handler.obtainMessage( -504, 0, -1, "" );
                    else msg = this.sender.handler.obtainMessage( -101, 0, -1, this.statusMessage.toString() );
                }
                else return;
            } 
            // Reached only when a branch above chose msg, because each unrecognised reply returns
            // before this.
            msg.sendToTarget();
        }
        catch ( ClientProtocolException e )
        {
            // ClientProtocolException is a subclass of IOException, so it is caught first to get
            // its own code, -104. Any other I/O failure sends -103, and both handlers shut down
            // the connection manager.
            AppLog.log( "Sent Message [MESSAGE_INTERNET_CLIENT_PROTOCOL_EXCEPTION]" );
            e.printStackTrace();
            this.sender.handler.obtainMessage( -104, 0, -1, "" ).sendToTarget();
            httpClient.getConnectionManager().shutdown();
        }
        catch ( IOException e )
        {
            AppLog.log( "Sent Message [MESSAGE_INTERNET_IO_EXCEPTION]" );
            e.printStackTrace();
            this.sender.handler.obtainMessage( -103, 0, -1, "" ).sendToTarget();
            httpClient.getConnectionManager().shutdown();
        }
    }
}
