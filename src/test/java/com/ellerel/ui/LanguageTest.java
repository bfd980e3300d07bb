/*
 * Checks that logging in with Estonian localizes the map screen's list rows and marker snippet. It
 * also checks that the choice is remembered, so a later login screen shows Estonian text and
 * preselects Estonian.
 */
package com.ellerel.ui;

import static com.ellerel.ui.TestServer.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@Test
	public void estonianLoginShowsEstonianStrings() throws Exception {
		// Spinner position 1 is Estonian. Remember-me is on so that the language is stored for the
		// login screen built at the end.
		ActivityController<AppActivity> controller = TestServer.loggedIn(1, true);
		final AppActivity app = controller.get();
		app.findViewById(R.id.tfVehicles).performClick();
		ListView list = (ListView) app.findViewById(R.id.main_layout).findViewWithTag(AppActivity.VEHICLE_LIST_TAG);
		// The row is built straight from the adapter without any layout pass. Row 0 is the
		// delivery van from the sample data, whose speed is 42 km/h.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Kiirus: 42 km/h", ((TextView) row.findViewById(R.id.tvSpeed)).getText().toString());
		assertEquals("Süüde: sees", ((TextView) row.findViewById(R.id.tvIgnition)).getText().toString());
		final GoogleMap map = TestServer.map(app);
		// Clicking the van's marker selects it. The panel's snippet then repeats the same
		// localized speed text.
		map.clickMarker(map.getMarkers().get(0));
		waitFor(() -> app.findViewById(R.id.vehicleExtraInfo).getVisibility() == View.VISIBLE);
		assertEquals("Kiirus: 42 km/h", ((TextView) app.findViewById(R.id.snippet)).getText().toString());
		// The map screen is paused before the test moves on, as MapScreenTest does after each of
		// its tests.
		controller.pause();

		// A fresh login screen reads the saved language, so its button text and spinner selection
		// are both Estonian.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("Logi sisse", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Estonian", ((Language) ((Spinner) login.findViewById(R.id.spLanguages)).getSelectedItem())
				.getLanguageName());
	}
}
