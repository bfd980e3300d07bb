/*
 * Tests the map screen once it has logged in with the sample data. They cover status markers,
 * later polls that move markers, searching, selecting a vehicle from the list or a marker, the
 * back key, pause and resume, and recreation. Every test calls start first to fill the shared
 * fields, and the @After method pauses whatever screen start created.
 */
package com.ellerel.ui;

import static com.ellerel.ui.TestServer.map;
import static com.ellerel.ui.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
	/**
	 * All three fields are set by start; recreatedScreenKeepsVehiclesWithoutLogin replaces app and
	 * map after recreate.
	 */
	private ActivityController<AppActivity> controller;
	private AppActivity app;
	private GoogleMap map;

	private void start() throws Exception {
		// Position 0 is English, which the texts asserted below depend on.
		controller = TestServer.loggedIn(0, false);
		app = controller.get();
		map = map(app);
	}

	@After
	public void stopPolling() {
		// The controller is null when a test failed before start finished.
		if (controller != null) {
			controller.pause();
		}
	}

	private static int color(Marker marker) {
		// The pixel at 12,12 stands for the marker's colour, so the expected colours assume that
		// point lies in the icon's status fill.
		return marker.getIcon().getBitmap().getPixel(12, 12);
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private ListView vehicleList() {
		// This returns null while the list is closed, because the tagged list view is only added
		// to main_layout after the search field is clicked.
		return (ListView) app.findViewById(R.id.main_layout).findViewWithTag(AppActivity.VEHICLE_LIST_TAG);
	}

	/** Moves the delivery van in the replacement's data to 59.5, 24.9. */
	private static void moveVan(Path data) throws Exception {
		// If the file lacks that exact coordinate text, nothing changes, and the waits on 59.5
		// time out after 30 s.
		String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		Files.write(data, text.replace("59.437000 24.753600", "59.500000 24.900000").getBytes(StandardCharsets.UTF_8));
	}

	private void waitForSelected(final String name) throws Exception {
		// Selecting a vehicle shows the panel titled with its name and leaves only its own marker,
		// at zoom 15.
		waitFor(() -> app.findViewById(R.id.vehicleExtraInfo).getVisibility() == View.VISIBLE
				&& text(R.id.title).equals(name) && map.getMarkers().size() == 1);
		assertEquals(15f, map.getCameraZoom(), 0);
	}

	private void waitForAll() throws Exception {
		// Leaving selection brings back all four markers and hides the panel again.
		waitFor(() -> map.getMarkers().size() == 4);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.vehicleExtraInfo).getVisibility());
	}

	@Test
	public void vehiclesLoadAsStatusMarkers() throws Exception {
		start();
		// Clicking the search field opens the vehicle list.
		app.findViewById(R.id.tfVehicles).performClick();
		assertEquals(4, vehicleList().getAdapter().getCount());
		// Expected colours follow the map's marker order. Only the first three markers are
		// visible, and the fourth is hidden.
		int[] colors = { Color.rgb(0x00, 0xA0, 0x00), Color.rgb(0x15, 0x65, 0xC0), Color.rgb(0x80, 0x80, 0x80),
				Color.rgb(0xD0, 0x00, 0x00) };
		for (int i = 0; i < 4; i++) {
			assertEquals("marker " + i, colors[i], color(map.getMarkers().get(i)));
			assertEquals(i < 3, map.getMarkers().get(i).isVisible());
		}
		assertEquals(59.3835, map.getCameraTarget().latitude, 1e-9);
		assertEquals(24.732, map.getCameraTarget().longitude, 1e-9);
	}

	@Test
	public void laterPollMovesMarker() throws Exception {
		start();
		// start resets the data file and returns its path. The stub reads that file on every
		// request, so the next poll picks up the moved van.
		moveVan(TestServer.start());
		// An exact comparison works because "59.500000" parses to exactly 59.5.
		waitFor(() -> map.getMarkers().get(0).getPosition().latitude == 59.5);
		assertEquals(24.9, map.getMarkers().get(0).getPosition().longitude, 0);
	}

	@Test
	public void searchFiltersListByNameOrPlateIgnoringCase() throws Exception {
		start();
		assertNull(vehicleList());
		app.findViewById(R.id.tfVehicles).performClick();
		final ListView list = vehicleList();
		// Each pair is a query and the single vehicle it must leave. "TOW" matches the name "Tow
		// car" ignoring case, and "456def" matches the service truck's plate.
		String[][] searches = { { "TOW", "Tow car" }, { "456def", "Service truck" } };
		for (final String[] search : searches) {
			((EditText) app.findViewById(R.id.tfVehicles)).setText(search[0]);
			// Filtering may finish after setText returns, so the test polls until the list holds
			// exactly the expected vehicle.
			waitFor(() -> list.getAdapter().getCount() == 1
					&& ((Vehicle) list.getAdapter().getItem(0)).getName().equals(search[1]));
		}
	}

	@Test
	public void selectingFromListOrMarkerFollowsOneVehicle() throws Exception {
		start();
		app.findViewById(R.id.tfVehicles).performClick();
		ListView list = vehicleList();
		// Clicking row 0 selects the delivery van and closes the list.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitForSelected("Delivery van");
		assertNull(vehicleList());
		// The driver line shows the plate in parentheses.
		assertEquals("(123ABC)", text(R.id.driver));
		assertEquals("Speed: 42 km/h", text(R.id.snippet));
		assertEquals(59.437, map.getCameraTarget().latitude, 1e-9);

		app.findViewById(R.id.btnBack).performClick();
		waitForAll();
		Address address = new Address(Locale.ENGLISH);
		address.setAddressLine(0, "Narva mnt 7");
		address.setAddressLine(1, "10117 Tallinn");
		address.setLocality("Tallinn");
		address.setCountryName("Estonia");
		// geoCoder is private, so its shadow is reached by reflection. It is set to return this
		// address for reverse lookups, giving the snippet a fixed address.
		Field geocoder = AppActivity.class.getDeclaredField("geoCoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(app)).setFromLocation(Arrays.asList(address));
		map.clickMarker(map.getMarkers().get(1));
		waitForSelected("Service truck");
		// The expected time is formatted with the test machine's default time zone and locale, so
		// the string matches wherever the test runs.
		String parked = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(1765890000000L));
		// This vehicle's snippet shows its address and parking time instead of a speed. The
		// address joins the first address line, the locality and the country, so "10117 Tallinn"
		// does not appear.
		assertEquals("Address: Narva mnt 7, Tallinn, Estonia\nParked since: " + parked, text(R.id.snippet));
	}

	@Test
	public void backClosesListThenLeavesSingleVehicleMode() throws Exception {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		app.findViewById(R.id.tfVehicles).performClick();
		// The first back only closes the list, and the second one leaves single-vehicle mode.
		// Neither back finishes the screen.
		app.dispatchKeyEvent(back);
		assertNull(vehicleList());
		map.clickMarker(map.getMarkers().get(0));
		waitForSelected("Delivery van");
		app.dispatchKeyEvent(back);
		waitForAll();
		assertFalse(app.isFinishing());
	}

	@Test
	public void pollingGoesOnAfterPauseAndResume() throws Exception {
		start();
		// After a full stop and restart, the moved van proves that polling still reaches the
		// server.
		controller.pause().stop().restart().resume();
		moveVan(TestServer.start());
		waitFor(() -> map.getMarkers().size() == 4 && map.getMarkers().get(0).getPosition().latitude == 59.5);
	}

	@Test
	public void recreatedScreenKeepsVehiclesWithoutLogin() throws Exception {
		start();
		// Recreation builds a new activity, so app and map are read again. No new login request
		// may be started, yet all four markers have to come back.
		controller.recreate();
		app = controller.get();
		map = map(app);
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		waitFor(() -> map.getMarkers().size() == 4);
	}
}
