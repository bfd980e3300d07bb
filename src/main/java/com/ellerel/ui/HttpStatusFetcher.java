/*
 * Background thread that requests locations/json through its own HttpExchange, then sleeps
 * fetchInterval milliseconds (5000 unless changed) before the next request, until stopFetcher
 * clears running. Each result reaches the outer listener as onComplete and then onUpdated. The
 * firstUpdate flag is true for the first result after construction or after setAccountID. Errors
 * are only logged.
 */
package com.ellerel.ui;

import android.util.Log;

public class HttpStatusFetcher  extends Thread
{
	private static final String TAG = HttpStatusFetcher.class.getSimpleName();
	private IAsyncFetchListener fetchListener = null;
	private HttpExchange httpExchange;
	private volatile long fetchInterval;
	private boolean firstUpdate;
	private int accountID;
	private volatile boolean running;
	
	public HttpStatusFetcher(String username, String password)
	{
		httpExchange = new HttpExchange(username, password);
		httpExchange.setListener(new IAsyncFetchListener(){

			@Override
			public void onComplete(String result) {
				if (fetchListener != null)
				{
					fetchListener.onComplete(result);
					fetchListener.onUpdated(result, firstUpdate);
				}
				// Cleared even when no listener is set, so a listener attached later sees true
				// only after setAccountID raises the flag again.
				firstUpdate = false;
			}

			@Override
			public void onUpdated(String item, boolean firstUpdate) {
			}

			@Override
			public void onError(Throwable error) {
				Log.e(TAG, error.getMessage());
			}

			@Override
			public void onUpdateProgress(int secondsElapsed) {
			}
		});
		fetchInterval = 5000;
		running = true;
		firstUpdate = true;
	}
	
	@Override
	public void run()
	{
		while (running)
		{
			String action = "locations/json";
			// sendRequest returns at once, so the next request goes out after the sleep whether or
			// not this one has finished.
			httpExchange.sendRequest(action);
			try {
				Thread.sleep(fetchInterval);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public void setListener(IAsyncFetchListener listener)
	{
		fetchListener = listener;
	}
	
	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
		firstUpdate = true;
	}

	public synchronized void setFetchInterval(long interval)
	{
		fetchInterval = interval;
	}
	
	public synchronized void stopFetcher()
	{
		running = false;
	}
}
