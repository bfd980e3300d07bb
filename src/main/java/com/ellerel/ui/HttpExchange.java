/*
 * Android client that sends tracking API requests on an AsyncTask and reports to an
 * IAsyncFetchListener. The constructor registers credentials for the server host with an Apache
 * DefaultHttpClient. sendRequest resets the attempt count, then starts a DownloadWebpageTask and a
 * ProgressReporter thread. The task's GET runs through that client. onPostExecute either passes a
 * non-empty body to the listener or retries the same URL, giving up with onError after the fourth
 * empty result. The shared downloadInProgress flag ties the two together: the reporter sends
 * once-per-second progress ticks until the task clears the flag.
 */
package com.ellerel.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpExchange 
{
	private static final String TAG = HttpExchange.class.getSimpleName();
	private static final String SERVER_URL = System.getProperty("tracking.server.url", "https://www.tracking.example/track-web/api/");

	/**
	 * Shared by every GET from this instance, so the constructor's credentials apply to all of
	 * them; postRequest opens its own HttpURLConnection instead.
	 */
	private DefaultHttpClient client;
	private IAsyncFetchListener fetchListener = null;	
	/**
	 * Reset to 1 by sendRequest and incremented in onPostExecute on each empty result.
	 */
	private int downloadingAttempts = 1;
	/**
	 * Written by sendRequest and onPostExecute and polled by the ProgressReporter thread; volatile
	 * makes each write visible to that loop.
	 */
	private volatile boolean downloadInProgress;
	/**
	 * Static, so every instance shares one value, which only the two accessors below touch.
	 */
	private static SSLContext context;
	
	public HttpExchange(String username, String password)
	{
		BasicCredentialsProvider credProvider = new BasicCredentialsProvider();
		 // The scope limits the credentials to the host parsed from SERVER_URL, on any port.
		 credProvider.setCredentials(
	                 new AuthScope(Uri.parse(SERVER_URL).getHost(), AuthScope.ANY_PORT), 
	                 new UsernamePasswordCredentials(username, password));
		

		client = new DefaultHttpClient();
		client.setCredentialsProvider(credProvider);
	}
	
	public void setListener(IAsyncFetchListener fetchListener)
	{
		this.fetchListener = fetchListener;
	}
	
	public void sendRequest(String action)
	{
		String url = SERVER_URL + action;
		downloadingAttempts = 1;
		new DownloadWebpageTask().execute(url);
		// Set before the reporter starts, so its loop runs until onPostExecute clears the flag.
		downloadInProgress = true;
		new ProgressReporter().start();
	}

	public static SSLContext getContext() {
		return context;
	}

	public static void setContext(SSLContext context) {
		HttpExchange.context = context;
	}

	private class DownloadWebpageTask extends AsyncTask<String, Void, String>
	{
		private String url;

		@Override
		protected String doInBackground(String... args)
        {
			// Kept so that onPostExecute can resubmit the same address on a retry.
			url = args[0];
			// Both sendRequest and the retry pass only the URL, so they take the GET path; a
			// second argument would be posted as the body.
			if (args.length == 1)
				return getRequest(url);
			else
				return postRequest(url, args[1]);
        }
        @Override
        protected void onPostExecute(String result)
        {
        	// Any non-empty body counts as success; getRequest returns "" on every caught failure,
        	// so a failed request and an empty body both lead to a retry.
        	if (result.compareToIgnoreCase("") != 0)
        	{	
        		downloadInProgress = false;
        		if (fetchListener != null)
        			fetchListener.onComplete(result);
        	} else {
        		downloadingAttempts++;
        		// The count starts at 1, so successive empty results raise it to 2, 3 and 4, each
        		// retried, then to 5, which stops after four attempts in all.
        		if (downloadingAttempts < 5)
        		{
        			Log.w(TAG, "JSON object is empty! Attempt to download content.. " + downloadingAttempts);
        			// A fresh task is needed because an AsyncTask instance can be executed only
        			// once.
        			DownloadWebpageTask task = new DownloadWebpageTask();
        			task.execute(url);
        		} else {
        			Log.e(TAG, "unable to download content!");
        			downloadInProgress = false;
            		if (fetchListener != null)
            		{
            			fetchListener.onError(new Throwable("unable to download content"));
            		}
        		}
        	}
        }

        private String getRequest(String urlStr)
    	{
    		String result = "";
    		try {
                HttpGet get = new HttpGet(urlStr);
                // The client supplies the registered credentials when the server challenges for
                // them.
                HttpResponse httpResponse = client.execute(get);
                HttpEntity entity = httpResponse.getEntity();
    			// The body is read whatever the status code, so any non-empty response text counts
    			// as a result.
    			result = convertStreamToString(entity.getContent());
    		} catch (MalformedURLException e) {
    			Log.e(TAG, String.valueOf(e.getMessage()));
    		} catch (Throwable e) {
    			Log.e(TAG, String.valueOf(e.getMessage()));
    		}
    		return result;
    	}
		
		private String postRequest(String urlStr, String params)
    	{
    		String result = "";
    		HttpURLConnection urlConnection = null;
    		try {
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Output and the POST method must be set before getOutputStream. A chunk length of
                // 0 selects the default chunk size, so the body length need not be known in
                // advance.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setChunkedStreamingMode(0);
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(params);
                // Closing the writer flushes the body before the response is read.
                out.close();
    			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
    			result = convertStreamToString(in);
    		} catch (MalformedURLException e) {
    			Log.e(TAG, String.valueOf(e.getMessage()));
    		} catch (IOException e) {
    			Log.e(TAG, String.valueOf(e.getMessage()));
    		} finally {
    			urlConnection.disconnect();
    		}
    		return result;
    	}
		
		private String convertStreamToString(InputStream stream) {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    		StringBuilder sb = new StringBuilder();
    		String line;
    		try {
    			while ((line = reader.readLine()) != null) {
    				// Line terminators are dropped, so the lines are concatenated.
    				sb.append(line);
    			}
    		} catch (IOException e) {
    			Log.e(TAG, "convertStreamToString error: " + e.getMessage());
    		} finally {
    			try {
    				stream.close();
    			} catch (IOException e) {
    				Log.e(TAG, "convertStreamToString error: " + e.getMessage());
    			}
    		}
    		return sb.toString();
    	}
    }
	
	private class ProgressReporter extends Thread
	{
		@Override
		public void run()
		{
			int counter = 0;
			while (downloadInProgress)
			{
				// The loop sleeps 100 ms per pass, so counter counts tenths of a second; the
				// listener is called at counter 0, 10, 20 with 0, 1 and 2 seconds elapsed.
				if ((counter % 10) == 0 && fetchListener != null)
				{
					final int timeElapsed = counter / 10;
					// Invoked on this background thread, so a listener that updates views must
					// post to the UI thread.
					fetchListener.onUpdateProgress(timeElapsed);
				}
				counter++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}
}
