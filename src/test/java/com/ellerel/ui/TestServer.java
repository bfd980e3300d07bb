package com.ellerel.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Runs stubs/TrackingServer.java for the tests and drives the app's screens against it. */
final class TestServer {
	static final String USER = "YOUR_USERNAME", PASSWORD = "YOUR_PASSWORD";

	/** Starts the replacement once a test JVM, then resets its data file to the sample. */
	static synchronized Path start() throws Exception {
		if (System.getProperty("tracking.data") == null) {
			Path file = Files.createTempFile("tracking", ".txt");
			Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/TrackingServer.java", file.toString(), "0")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("tracking.server.url", line.substring(line.indexOf("http")));
			System.setProperty("tracking.data", file.toString());
		}
		Path data = Paths.get(System.getProperty("tracking.data"));
		Files.copy(Paths.get("stubs/tracking-data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		return data;
	}

	/** Runs the main looper until the condition holds, for 30 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Fills in the login screen, with the language at that spinner position, and presses Login. */
	static void typeLogin(Activity login, int language, String password, boolean rememberMe) {
		((Spinner) login.findViewById(R.id.spLanguages)).setSelection(language);
		((EditText) login.findViewById(R.id.edUsername)).setText(USER);
		((EditText) login.findViewById(R.id.edPassword)).setText(password);
		((CheckBox) login.findViewById(R.id.cbRememberMe)).setChecked(rememberMe);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** Hands the login screen's result back to the map screen, as the system does when it returns. */
	static void returnResult(ActivityController<AppActivity> app, Activity login) {
		Intent request = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		app.pause().stop();
		shadowOf(app.get()).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		app.restart().resume();
	}

	/**
	 * The launched map screen after a successful login in the language at that spinner position, once
	 * the first poll has put markers on the map.
	 */
	static ActivityController<AppActivity> loggedIn(int language, boolean rememberMe) throws Exception {
		start();
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		Intent request = shadowOf(app.get()).peekNextStartedActivityForResult().intent;
		final Activity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		typeLogin(login, language, PASSWORD, rememberMe);
		waitFor(login::isFinishing);
		returnResult(app, login);
		final GoogleMap map = map(app.get());
		waitFor(() -> map.getMarkers().size() == 4);
		return app;
	}

	static GoogleMap map(AppActivity app) {
		return ((SupportMapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}
}
