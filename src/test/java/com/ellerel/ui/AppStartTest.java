/*
 * Robolectric tests of what happens before any server is used. They check that the launcher opens
 * the map screen, which builds its views and status bitmaps and then asks for a login. They also
 * check that the login spinner lists languages by name, and that the Play Services check needs
 * OpenGL ES 2 as well as the installed package.
 */
package com.ellerel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherCreatesMapScreenAndAsksForLogin() throws Exception {
		// The intent is resolved from the manifest's launcher entry. If there were none, launch
		// would be null and the next line would throw.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ellerel.ui");
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		AppActivity app = Robolectric.buildActivity(AppActivity.class, launch).setup().get();

		// The default shadow package manager has neither the gms package nor an OpenGL feature, so
		// the check fails. Setup still goes on to build the map and the views checked below.
		assertEquals("GooglePlayServices missing", ShadowToast.getTextOfLatestToast());
		assertNotNull(TestServer.map(app));
		for (int id : new int[] { R.id.imgIcon, R.id.loadingIcon, R.id.tfVehicles, R.id.btnBack, R.id.title }) {
			assertNotNull(app.findViewById(id));
		}
		// The extra-info panel stays hidden until a vehicle is selected. MapScreenTest waits for
		// it to become visible on selection.
		assertEquals(View.INVISIBLE, app.findViewById(R.id.vehicleExtraInfo).getVisibility());
		for (String bitmap : new String[] { "bIgnOn", "bIgnOff", "bIdle", "bGpsNoSignal", "bNoConnection" }) {
			// The status bitmaps are private fields, so they are read by reflection. A renamed
			// field makes getDeclaredField throw NoSuchFieldException.
			java.lang.reflect.Field field = AppActivity.class.getDeclaredField(bitmap);
			field.setAccessible(true);
			assertNotNull(bitmap, field.get(app));
		}
		// The login screen is started for a result with request code 0. TestServer.returnResult
		// reads this pending request to hand the result back.
		ShadowActivity.IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(0, login.requestCode);
	}

	@Test
	public void loginScreenListsLanguagesByName() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Spinner languages = (Spinner) login.findViewById(R.id.spLanguages);
		List<String> shown = new ArrayList<String>(), dropDown = new ArrayList<String>();
		// Both views are checked because SpinAdapter overrides getView and getDropDownView
		// separately.
		for (int i = 0; i < languages.getAdapter().getCount(); i++) {
			shown.add(((TextView) languages.getAdapter().getView(i, null, languages)).getText().toString());
			dropDown.add(((TextView) languages.getAdapter().getDropDownView(i, null, languages)).getText().toString());
		}
		// The order matters: the tests pick a language by spinner position, with 0 for "en", 1 for
		// Estonian and 3 for "fi".
		List<String> expected = Arrays.asList("English", "Estonian", "Russian", "Finnish");
		assertEquals(expected, shown);
		assertEquals(expected, dropDown);
	}

	@Test
	public void playServicesCheckNeedsOpenGlThenInstalledPackage() {
		Application context = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		// A FeatureInfo left at reqGlEsVersion 0 does not count as OpenGL ES 2. The check
		// therefore fails with the OpenGL toast even though the gms package is installed.
		packages.addSystemAvailableFeature(new FeatureInfo());
		packages.addPackage("com.google.android.gms");
		assertFalse(Utils.checkGooglePlayServices(context));
		assertEquals("OpenGL ES2 required to run Google Maps", ShadowToast.getTextOfLatestToast());
		// The version-0 feature is cleared first so that it does not stay listed beside the real
		// one.
		packages.clearSystemAvailableFeatures();
		FeatureInfo openGl = new FeatureInfo();
		// The upper 16 bits hold the major version and the lower 16 the minor, so this value means
		// OpenGL ES 2.0.
		openGl.reqGlEsVersion = 0x00020000;
		packages.addSystemAvailableFeature(openGl);
		assertTrue(Utils.checkGooglePlayServices(context));
	}
}
