/*
 * Callbacks for a fetch: a result, an update carrying a first-update flag, a failure, and elapsed
 * seconds while waiting.
 */
package com.ellerel.ui;

import java.util.EventListener;

public interface IAsyncFetchListener extends EventListener
{
	void onComplete(String result);
	void onUpdated(String result, boolean firstUpdate);
	void onError(Throwable error);
	void onUpdateProgress(int secondsElapsed);
}
