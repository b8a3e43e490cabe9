/*
 * Runs a background loop that takes queued upload work and sends each batch over HTTP on a new
 * thread. Producers fill single-slot queues for a file path, the parameters that go with that
 * file, and plain parameters, and each queue method accepts a batch only while its slot is empty.
 * On each pass, run takes the lock, prefers a pending file (with any file parameters) over plain
 * parameters, empties the slots it uses, and starts a SessionFragment or an HttpPostTask.
 * SessionFragment reads its URL from the shared uriBuilder.
 */
package town.lea.sports.jchip;

import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SenderThread extends Thread
{
    Uri.Builder uriBuilder = new Uri.Builder();
    private List pendingParams = new ArrayList();
    private String pendingFile = null;
    private List pendingFileParams = new ArrayList();
    private String scheme = "https";
    private String host = "sports.example";
    private String path = "/etiming/";
    private String scriptName = "etiming.php";
    /**
     * It is volatile so that a requestStop call from another thread is seen by the run loop's next
     * check.
     */
    private volatile boolean stopped = false;
    final Handler handler;
    String user = "YOUR_USERNAME";
    String password = "YOUR_PASSWORD";

    public SenderThread( Handler handler )
    {
        this.handler = handler;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    
    /**
     * Joins the pairs as name=value separated by &, with each side URL-encoded in UTF-8. For pairs
     * (a, "x y") and (b, 1) the result is a=x+y&b=1. Every element must be a NameValuePair.
     */
    final String buildQuery( List params ) throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder( );
        boolean first = true;

        for ( Object obj : params )
        {
            NameValuePair pair = (NameValuePair)obj;

            if ( first ) first = false;
            else sb.append( "&" );

            String encodedName = URLEncoder.encode( pair.getName(), "UTF-8");
            String encodedValue = URLEncoder.encode( pair.getValue(), "UTF-8");

            sb.append( encodedName );
            sb.append( "=" );
            sb.append( encodedValue );
        }
        return sb.toString();
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks until read returns -1, then closes the
     * reader, which also closes the stream.
     */
    public String readStream( InputStream is ) throws IOException {
        String encoded = "UTF-8";
        BufferedReader reader = new BufferedReader( new InputStreamReader( is, encoded ) );
        StringBuilder builder = new StringBuilder();
        final int size = 1024;
        char[] buffer = new char[size];

        while ( true )
        {
            int bytesRead = reader.read(buffer);

            if ( 0 > bytesRead )
            {
                break;
            }

            builder.append( buffer, 0, bytesRead );
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Clearing the query first keeps parameters from an earlier send out of the URL. The path is
     * path plus scriptName, so with the defaults it is /etiming/etiming.php.
     */
    public Uri.Builder buildUrl( )
    {
        uriBuilder.clearQuery();
        uriBuilder.scheme(this.scheme);
        uriBuilder.encodedAuthority(this.host);
        uriBuilder.path(path + scriptName);

        return uriBuilder;
    }

    public void postParams( List params )
    {
        this.buildUrl();

        AppLog.debug(uriBuilder.build().toString());

        final StringBuffer statusCode = new StringBuffer();
        final StringBuffer statusMessage = new StringBuffer();
        new Thread( new HttpPostTask( this,  params, statusCode, statusMessage ) ).start();
    }

    /**
     * If no file exists at the path, it returns without starting an upload or sending any message.
     */
    public void postFile( String path, List params )
    {

        AppLog.debug( uriBuilder.build().toString() );

        this.buildUrl();

        final StringBuffer statusCode = new StringBuffer();
        final StringBuffer statusMessage = new StringBuffer();
        final File file = new File( path );

        if ( false == file.exists() )
        {
            return;
        }
        // Thread start
        new Thread( new SessionFragment( this, params, file, statusCode, statusMessage ) ).start();
    }

    public void setHost( String host )
    {
        this.host = host;
    }

    /**
     * Returns false while an earlier file is still waiting, so the caller must retry later.
     */
    public synchronized boolean queueFile( String path )
    {
        if ( this.pendingFile == null )
        {
            this.pendingFile = path;
            return true;
        }
        return false;
    }

    public void setScriptName( String scriptName )
    {
        this.scriptName = scriptName;
    }

    /**
     * The list is copied into the slot, so the caller may reuse its own list after true is
     * returned.
     */
    public synchronized boolean queueParams( List params )
    {
        if ( this.pendingParams.isEmpty() )
        {
            this.pendingParams.addAll( params );
            return true;
        }
        return false;
    }

    public synchronized boolean queueFileParams( List params )
    {
        if ( this.pendingFileParams.isEmpty() )
        {
            this.pendingFileParams.addAll( params );
            return true;
        }
        return false;
    }

    public void requestStop( )
    {
        this.stopped = true;
    }

	@Override
	public void run() {
        AppLog.log("Call run()");
		while ( false == this.stopped )
		{
			// The queue methods take the same lock, so a batch is never added while it is taken.
			synchronized ( this )
			{
				// When a file and plain parameters are both pending, the file goes first and the
				// parameters stay queued for a later pass.
				if ( false == this.pendingParams.isEmpty() || this.pendingFile != null  )
				{
					final List params = new ArrayList( );
					if ( this.pendingFile != null )
					{
						if ( false == this.pendingFileParams.isEmpty() )
						{
							params.addAll( this.pendingFileParams );
							this.pendingFileParams.clear();
						}
						String path = this.pendingFile;
						this.pendingFile = null;
					
						this.postFile( path, params );
					}
					else
					{
						if ( false == this.pendingParams.isEmpty() )
						{
							params.addAll( this.pendingParams );
							this.pendingParams.clear();
						}
						if ( false == params.isEmpty() )
						{
							postParams( params );
						}
					}
				}
			}
		}
	}
}
