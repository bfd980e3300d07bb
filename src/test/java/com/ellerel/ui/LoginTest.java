/*
 * Robolectric tests of the login screen against the local stub server, whose data is reset before
 * each test. They cover right and wrong passwords, what remember-me stores, and the back key,
 * which also ends the map screen. Two further tests call the command-line REST client against the
 * same server.
 */
package com.ellerel.ui;

import static com.ellerel.ui.TestServer.PASSWORD;
import static com.ellerel.ui.TestServer.USER;
import static com.ellerel.ui.TestServer.typeLogin;
import static com.ellerel.ui.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellerel.test.HttpTestExchange;
import com.ellerel.test.RestApiTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * TestServer.start launches the stub once per JVM and copies the sample data over the data
	 * file each time. This keeps edits made by one test, such as the appended account below, out
	 * of the others.
	 */
	@Before
	public void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Each call builds a new login screen. language is a spinner position, not a code.
	 */
	private static LoginActivity login(int language, String password, boolean rememberMe) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeLogin(login, language, password, rememberMe);
		return login;
	}

	@Test
	public void rightPasswordReturnsAccountVehicles() throws Exception {
		LoginActivity login = login(0, PASSWORD, false);
		// The login request runs in the background, and waitFor idles the main looper until the
		// screen finishes.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(USER, result.getStringExtra("username"));
		assertEquals(PASSWORD, result.getStringExtra("password"));
		// Position 0 gives the code "en". The result carries the code, not the shown name.
		assertEquals("en", result.getStringExtra("language"));
		// The extra holds the raw vehicles JSON. The sample account has four vehicles.
		assertEquals(4, new JSONObject(result.getStringExtra("vehicles")).getJSONArray("vehicles").length());
	}

	@Test
	public void wrongPasswordShowsFailureAndStays() throws Exception {
		LoginActivity login = login(0, "wrong", false);
		final TextView status = (TextView) login.findViewById(R.id.tvLoginStatus);
		// A rejected login has to leave the screen open, so the map screen never gets a result.
		waitFor(() -> status.getText().toString().equals("authenticate failed"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void checkedRememberMeKeepsCredentialsAndLanguage() throws Exception {
		// Position 3 is Finnish, stored with the code "fi".
		LoginActivity login = login(3, PASSWORD, true);
		waitFor(login::isFinishing);
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(USER, ((EditText) next.findViewById(R.id.edUsername)).getText().toString());
		assertEquals(PASSWORD, ((EditText) next.findViewById(R.id.edPassword)).getText().toString());
		assertEquals("fi", ((Language) ((Spinner) next.findViewById(R.id.spLanguages)).getSelectedItem()).getLanguageCode());
		assertEquals("fi", shadowOf(login).getResultIntent().getStringExtra("language"));
	}

	@Test
	public void uncheckedRememberMeKeepsNothing() throws Exception {
		waitFor(login(0, PASSWORD, false)::isFinishing);
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With remember-me off, the next login screen starts with both fields empty.
		assertEquals("", ((EditText) next.findViewById(R.id.edUsername)).getText().toString());
		assertEquals("", ((EditText) next.findViewById(R.id.edPassword)).getText().toString());
	}

	@Test
	public void backOnLoginFinishesLoginAndMapScreen() throws Exception {
		// The map screen is set up first so that a login request is pending for returnResult to
		// read.
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Back on the login screen finishes it with the "finish" extra set to "finish_app" instead
		// of login data.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertEquals("finish_app", shadowOf(login).getResultIntent().getStringExtra("finish"));
		// returnResult pauses and stops the map screen, delivers the result, and restarts it. The
		// map screen then finishes itself on that extra.
		TestServer.returnResult(app, login);
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void restApiTestPrintsVehicles() {
		// RestApiTest.main prints to System.out, so a capturing stream is swapped in. It is
		// restored in finally so that later tests print normally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RestApiTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("response code: 200"));
		assertTrue(printed.toString().contains("\"name\":\"Delivery van\""));
	}

	@Test
	public void restApiLoginKeepsReservedCharactersInCredentials() throws Exception {
		// The line adds account 1002 with username "fleet&co", password "pa+ss&x=1" and name
		// "Other fleet". The stub URL-decodes query parameters, so these match only if the client
		// percent-encodes them; a raw "&" would split a parameter and a raw "+" would decode to a
		// space.
		Files.write(TestServer.start(), "account 1002 fleet&co pa+ss&x=1 Other fleet\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		String answer = new HttpTestExchange().sendLoginRequest("fleet&co", "pa+ss&x=1");
		// The stub answers a successful authenticate with the account's id, so 1002 proves that
		// the credentials matched.
		assertTrue(answer, answer.contains("\"accountId\":1002"));
	}
}
