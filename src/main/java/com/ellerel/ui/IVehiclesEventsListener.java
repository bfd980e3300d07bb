/*
 * Listener for vehicle-related events that offers a single error-message callback.
 */
package com.ellerel.ui;

import java.util.EventListener;

public interface IVehiclesEventsListener extends EventListener
{
	void onError(String errorMsg);
}
