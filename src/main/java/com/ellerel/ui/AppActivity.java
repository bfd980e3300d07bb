/*
 * Shows a live map and searchable list of vehicles. onResume either opens LoginActivity or loads
 * the saved vehicle table and requests the locations/json feed. A successful response fills the
 * Vehicles model and the list adapter, then starts an HttpStatusFetcher that polls every few
 * seconds. Each poll result, like a back press or a vehicle selection, starts an
 * UpdateVehiclesThread. That thread parses the data, places markers and moves the camera from a
 * background thread, posting every view and map change to the UI thread through runOnUiThread.
 * selectedVehicleID is the shared switch between showing one vehicle and showing all of them.
 */
package com.ellerel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppActivity extends FragmentActivity {

	private static final String				TAG						= AppActivity.class.getSimpleName();
	/**
	 * Seconds between status polls; startVehicleUpdater multiplies it by 1000L, so the fetcher
	 * gets 5000 ms.
	 */
	private static final int				UPDATE_INTERVAL			= 5;	// sec
	static final int						VEHICLE_LIST_TAG		= 100;

	/**
	 * Static, so the vehicle table from the login result outlives this activity instance and is
	 * reloaded in every later onResume.
	 */
	private static String					vehicleTableContent = null;
	
	private GoogleMap						map;
	/**
	 * Markers in the same order as the vehicles passed to updateVehiclesOnMap; updateVehicle
	 * reaches a vehicle's marker by that index on non-first updates.
	 */
	private List<Marker>					vehicleMarkers;
	private ImageView						imgIcon;
	private ProgressBar						loadingIcon;
	private Bitmap							bIgnOff, bIgnOn, bIdle, bNoConnection, bGpsNoSignal;
	private ListView						vehicleList;
	private EditText						tfVehicles;			
	private Button							btnBack;
	private RelativeLayout					mainLayout;
	private RelativeLayout					vehicleExtraInfo;
	private View							vehicleExtraInfoShadow;
	private TextView						tvInfoTitle, tvInfoDriver, tvInfoSnippet;
	private InputMethodManager				inputMethodManager;
	private Vehicles						vehiclesClass;
	private VehicleListAdapter				vlAdapter;
	private Geocoder						geoCoder;
	private HttpStatusFetcher				httpStatusFetcher;
	private String							username, password, language;
	/**
	 * selectedVehicleID is 0 when all vehicles are shown and a vehicle ID while one is selected;
	 * every path compares it with > 0.
	 */
	private int								selectedVehicleID,
											accountID,
											currentVehicleGroupID;
	private int								outOfBoundVehicles,
											unknownBitmapReferences;
	private boolean							isLoadingData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_layout);
		
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Credentials written by onSaveInstanceState come back here when the activity is
		// recreated; otherwise they start empty, and onResume then sends the user to the login
		// screen.
		if (savedInstanceState != null) {
			username = savedInstanceState.getString("username");
			password = savedInstanceState.getString("password");
		} else {
			username = "";
			password = "";			
		}
		language = "en";
		vehiclesClass = new Vehicles();
		vehiclesClass.setVehiclesListener(new IVehiclesEventsListener() {
			@Override
			public void onError(String errorMessage) {
				handleCommunicationError(errorMessage);
			}
		});
		vehicleMarkers = new ArrayList<Marker>();		

		Utils.checkGooglePlayServices(this);
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		
		map.getUiSettings().setZoomControlsEnabled(false);
		// A marker is mapped back to its vehicle by its coordinates, since markers carry no
		// vehicle ID. Returning false keeps the map's default click handling.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				Vehicle vehicle = vehiclesClass.getVehicleByPosition(
						marker.getPosition().latitude,
						marker.getPosition().longitude);
				Log.v(TAG, "marker click event");
				if (vehicle != null) {
					Log.v(TAG, "vehicle selected");
					selectVehicle(vehicle);
				}
				return false;
			}
		});
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.447169,
				24.751511), 9));

		// Ignition-on and idle use the same green drawable, so those two states look the same on
		// the map.
		bIgnOn = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.marker_green);
		bIgnOff = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.marker_blue);
		bIdle = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.marker_green);
		bGpsNoSignal = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.marker_gray);
		bNoConnection = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.marker_red);

		loadingIcon = (ProgressBar) findViewById(R.id.loadingIcon);
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		imgIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});		
		
		vlAdapter = new VehicleListAdapter(this, R.layout.vehicle_item,
				this.vehiclesClass.getVehicleObjects());
		vehicleList = new ListView(getApplicationContext());
		vehicleList.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		vehicleList.setDivider(new ColorDrawable(Color.LTGRAY));
		vehicleList.setDividerHeight(1);
		vehicleList.setAdapter(vlAdapter);
		// Items at 0.0 latitude or longitude are ignored, because that value is treated as having
		// no position, matching how markers are hidden in updateVehicle.
		vehicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Vehicle vehicle = (Vehicle) vehicleList
						.getItemAtPosition(position);
				if (vehicle.getLatitude() != 0.0
						&& vehicle.getLongitude() != 0.0) {
					selectVehicle(vehicle);
				}
			}
		});
		vehicleList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll of the list hides the soft keyboard if it is showing.
				if (inputMethodManager.isAcceptingText()) {
					Log.v(TAG, "keyboard active..");
					inputMethodManager.hideSoftInputFromWindow(
							tfVehicles.getWindowToken(), 0);
				}
			}
		});

		// The list is found by this tag in openVehicleList and onKeyDown.
		vehicleList.setTag(VEHICLE_LIST_TAG);

		tfVehicles = (EditText) findViewById(R.id.tfVehicles);
		tfVehicles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openVehicleList();
			}
		});
		tfVehicles.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// Every keystroke in the search field filters the adapter. Setting the text to ""
				// elsewhere therefore also clears the filter.
				vlAdapter.getFilter().filter(cs.toString());
			}

			public void afterTextChanged(Editable arg0) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
		});

		btnBack = (Button) findViewById(R.id.btnBack);
		// Leaves single-vehicle mode: clearing the map and the ID, then a first-update pass with
		// an empty result, rebuilds every marker from the vehicles already loaded and fits the
		// camera to them. onKeyDown repeats the same steps for the back key.
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				tfVehicles.setText("");
				map.clear();
				selectedVehicleID = 0;
				displayVehicleExtraInfo(false);
				new UpdateVehiclesThread("", true, false).start();
			}
		});

		vehicleExtraInfo = (RelativeLayout) findViewById(R.id.vehicleExtraInfo);
		vehicleExtraInfo.setVisibility(View.INVISIBLE);
		vehicleExtraInfoShadow = findViewById(R.id.vehicleExtraInfoShadow);
		vehicleExtraInfoShadow.setVisibility(View.INVISIBLE);
		tvInfoTitle = (TextView) findViewById(R.id.title);
		tvInfoDriver = (TextView) findViewById(R.id.driver);
		tvInfoSnippet = (TextView) findViewById(R.id.snippet);

		selectedVehicleID = 0;
		outOfBoundVehicles = 0;
		unknownBitmapReferences = 0;
		geoCoder = new Geocoder(this.getApplicationContext());
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "AppActivity Pause...");
		// The fetcher is stopped and dropped so polling ends while the activity is paused.
		// startVehicleUpdater then builds a new one after the next successful locations request.
		if (httpStatusFetcher != null) {
			httpStatusFetcher.stopFetcher();
			httpStatusFetcher = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "AppActivity Resume...");
		isLoadingData = false;
		// Android delivers onActivityResult before onResume, so credentials and the vehicle table
		// returned by login are already set when these branches run.
		if ("".equals(username)) {
			Intent intent = new Intent(this.getApplicationContext(),
					LoginActivity.class);
			startActivityForResult(intent, 0);
		} else if (vehicleTableContent == null) {
			requestLocations();
		} else {
			// The saved table is loaded before requesting locations, so the list has vehicles even
			// before the locations reply arrives.
			vehiclesClass.loadVehiclesContent(vehicleTableContent,
					currentVehicleGroupID);
			vlAdapter.setVehicles(vehiclesClass.getVehicleObjects());
			requestLocations();
		}
		tfVehicles.requestFocus();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Request code 0 is the login activity started in onResume; a "finish" extra ends this
			// activity instead of logging in.
			if (requestCode == 0) {
				if (data.getExtras().getString("finish") != null) {
					this.finish();
					return;
				}
				username = data.getExtras().getString("username");
				password = data.getExtras().getString("password");
				language = data.getExtras().getString("language");
				vehicleTableContent = data.getExtras().getString("vehicles");
			}
			isLoadingData = false;
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Installs the new context as the process-wide default socket factory for HttpsURLConnection,
	 * so it applies to later HTTPS connections created that way.
	 */
	private void trustEveryone() {
		try {
			// Uses the platform's default trust managers and hostname verification
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context
					.getSocketFactory());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a key store that holds only the bundled raw certificate, creates trust managers from
	 * it, and gives the resulting TLS context to HttpExchange. Connections that use that context
	 * then trust server chains ending in this certificate. The stream is closed in finally on both
	 * success and failure.
	 */
	private void loadSSLCertificate() {
		InputStream is = getResources().openRawResource(
				R.raw.digicert_global_root_ca);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca = cf.generateCertificate(is);

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses the TrustManagerFactory's
			// TrustManagers from our own KeyStore
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			HttpExchange.setContext(context);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.getMessage();
			}
		}
	}

	private void requestLocations() {
		// One-shot request for the full location list. Its success path is the only place the
		// periodic updater is started from.
		HttpExchange httpExchange = new HttpExchange(username, password);
		httpExchange.setListener(new IAsyncFetchListener() {

			@Override
			public void onComplete(String result) {
				setLoading(false);
				// Only a reply that contains the "states" key is parsed; any other body is handled
				// like a network error.
				if (result.contains("{\"states\":")) {
					vehiclesClass.updateLocations(result);
					vlAdapter.setVehicles(vehiclesClass.getVehicleObjects());
					vehicleList.invalidateViews();
					// Clearing the search text also resets the list filter. UpdateVehiclesThread
					// needs this empty field before it will apply poll results to the list.
					tfVehicles.setText("");
					startVehicleUpdater();
				} else {
					handleCommunicationError("unable to download vehicles list");
				}
			}

			@Override
			public void onUpdateProgress(int secondsElapsed) {

			}

			@Override
			public void onUpdated(String item, boolean firstUpdate) {

			}

			@Override
			public void onError(Throwable error) {
				setLoading(false);
				handleCommunicationError("unable to download vehicles list");
			}
		});
		httpExchange.sendRequest("locations/json");
		setLoading(true);
	}

	private void startVehicleUpdater() {
		// A fetcher is created on the first call after each resume, since onPause drops the stopped
		// one. Later calls only pass the current account ID to it.
		if (httpStatusFetcher != null) {
			httpStatusFetcher.setAccountID(accountID);
		} else {
			httpStatusFetcher = new HttpStatusFetcher(username, password);
			httpStatusFetcher.setListener(new IAsyncFetchListener() {

				@Override
				public void onComplete(String result) {
					return;
				}

				@Override
				public void onUpdated(String result, boolean firstUpdate) {
					// Each poll result is handled on its own thread, so parsing and reverse
					// geocoding stay off the UI thread.
					new UpdateVehiclesThread(result, firstUpdate, false).start();
				}

				@Override
				public void onError(Throwable error) {
					Log.e(TAG, error.getMessage());
					Toast.makeText(getApplicationContext(),
							error.getLocalizedMessage(), Toast.LENGTH_LONG)
							.show();
				}

				@Override
				public void onUpdateProgress(int secondsElapsed) {

				}
			});
			httpStatusFetcher.setFetchInterval(UPDATE_INTERVAL * 1000L);
			httpStatusFetcher.start();
		}
	}

	/**
	 * Runs on an UpdateVehiclesThread, not the UI thread. runOnUiThread posts in order from here,
	 * so the clear on a first update runs before the markers that are added afterwards.
	 */
	public void updateVehiclesOnMap(final List<Vehicle> vehicles, final boolean firstUpdate) {
		if (firstUpdate) {
			runOnUiThread(new Runnable() {
				public void run() {
					map.clear();
					vehicleMarkers.clear();
				}
			});
		}
		outOfBoundVehicles = 0;
		unknownBitmapReferences = 0;

		// In single-vehicle mode only the selected vehicle is drawn, at index 0. The marker list
		// then holds one marker, and the info panel shows that vehicle.
		if (selectedVehicleID > 0) {
			final Vehicle vehicle = vehiclesClass.getVehicleById(selectedVehicleID);
			updateVehicle(vehicle, 0, firstUpdate);
			
			runOnUiThread(new Runnable() {
				public void run() {
					if (vehicle == null) {
						return;
					}
					if (firstUpdate) {
						// The first view of a selection jumps to zoom 15; later polls only pan
						// with animation and keep the user's zoom.
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(vehicle.getLatitude(), vehicle
										.getLongitude()), 15));
					}
					else {
						map.animateCamera(CameraUpdateFactory.newLatLng(
							new LatLng(vehicle.getLatitude(), vehicle
									.getLongitude())));
					}
			    }
			});
		} else {
			Iterator<Vehicle> iter = vehicles.iterator();
			// The bounds cover only vehicles with a non-zero position. For example, three vehicles
			// with one at 0.0/0.0 give a rectangle around the other two.
			LatLngBounds.Builder bld = new LatLngBounds.Builder();
			int i = 0;
			while (iter.hasNext()) {
				Vehicle vehicle = iter.next();
				updateVehicle(vehicle, i, firstUpdate);
				LatLng ll = new LatLng(vehicle.getLatitude(), vehicle.getLongitude());
				// join valid points into a rectangle 
				if (ll.latitude != 0.0 && ll.longitude != 0.0) {
					bld.include(ll);
				}
				i++;
			}
			if (firstUpdate) {
				try {
					// build() throws when no point was included, such as when every vehicle lacks
					// a position; the camera then stays where it is.
					final LatLngBounds bounds = bld.build();
					runOnUiThread(new Runnable() {
						public void run() {
							// The 40 is padding in pixels, so markers on the edge of the bounds
							// are not drawn at the screen border.
							map.moveCamera(CameraUpdateFactory
									.newLatLngBounds(bounds, 40));
						}
					});
				} catch (Exception ex) {
					Log.e(TAG, "no points to build");
				}
			}
		}
		// The counters are reset at the start of each pass and incremented inside the posted UI
		// runnables from updateVehicle.
		if (outOfBoundVehicles > 0) {
			Log.w(TAG, "vehicleMarkers index out of bounds ("
					+ outOfBoundVehicles + ")");
		}
		if (unknownBitmapReferences > 0) {
			Log.w(TAG, "unknown bitmap references ("
					+ unknownBitmapReferences + ")");
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void updateVehicle(final Vehicle vehicle, final int index, final boolean firstUpdate) {
		if (vehicle == null) {
			return;
		}
		// The status picks the marker bitmap and the info text. Ignition-off and idle show a
		// reverse-geocoded address with parking time at size 14, ignition-on shows speed at size
		// 16, and other states show no text.
		int status = vehicle.getStatus();
		// Any other status code falls back to the no-connection marker.
		Bitmap markerBitmap = bNoConnection;
		float infoSnippetTextSize = 16;
		String infoSnippet = "";
		if (status == Vehicle.VEHICLE_IGNITION_OFF) {
			markerBitmap = bIgnOff;
			infoSnippetTextSize = 14;
			// updateVehicleAddress calls the Geocoder, which can block; this is acceptable because
			// updateVehicle runs on the update thread.
			infoSnippet = updateVehicleAddress(vehicle);
		} else if (status == Vehicle.VEHICLE_IGNITION_ON) { // moving
			markerBitmap = bIgnOn;
			infoSnippet = getResources().getString(R.string.speed) + ": "
					+ vehicle.getSpeed() + getResources().getString(R.string.speed_unit);
		} else if (status == Vehicle.VEHICLE_IDLE) { // not moving but ign on
			markerBitmap = bIdle;
			infoSnippetTextSize = 14;
			infoSnippet = updateVehicleAddress(vehicle);
		} else if (status == Vehicle.VEHICLE_GPS_NO_SIGNAL) {
			markerBitmap = bGpsNoSignal;
		} else if (status == Vehicle.VEHICLE_NO_CONNECTION) {
			markerBitmap = bNoConnection;
		}
		final Bitmap markerIcon = Bitmap.createBitmap(markerBitmap);
		final String finalInfoSnippetText = infoSnippet;
		final float finalInfoSnippetTextSize = infoSnippetTextSize;
		
		runOnUiThread(new Runnable() {
			public void run() {
				Marker vehicleMarker = null;
				// On a first update markers are appended in iteration order, which sets up the
				// index mapping. Later updates reuse the marker at the same index and count a miss
				// when the list is shorter.
				if (firstUpdate) {
					vehicleMarker = map.addMarker(new MarkerOptions().position(new LatLng(vehicle.getLatitude(), vehicle.getLongitude())));
					vehicleMarkers.add(vehicleMarker);
				} else {
					if (index < vehicleMarkers.size()) {
						vehicleMarker = vehicleMarkers.get(index);
					} else {
						outOfBoundVehicles++;
					}	
				}

				try {
					if (markerIcon != null && vehicleMarker != null) { 
						vehicleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));
						vehicleMarker.setPosition(new LatLng(vehicle.getLatitude(), 
								vehicle.getLongitude()));
						// A vehicle at 0.0 latitude or longitude keeps its marker but hides it, so
						// marker indexes stay aligned with the vehicle list.
						if (vehicle.getLatitude() != 0.0 && vehicle.getLongitude() != 0.0) {
							vehicleMarker.setVisible(true); 
						} else {
							vehicleMarker.setVisible(false);
						}
					}
				} catch (IllegalArgumentException ex) {
					// setIcon can throw IllegalArgumentException for the bitmap; it is counted and
					// logged after the pass instead of stopping it.
					unknownBitmapReferences++;
				}
				// Only index 0 fills the info panel, which in single-vehicle mode is always the
				// selected vehicle.
				if (index == 0) { // first vehicle
					tvInfoTitle.setText(vehicle.getName());
					if (vehicle.getPlateNumber().compareTo("") != 0)
						tvInfoDriver.setText("(" + vehicle.getPlateNumber() + ")");
					else
						tvInfoDriver.setText("");
					tvInfoSnippet.setText(finalInfoSnippetText);
					tvInfoSnippet.setTextSize(finalInfoSnippetTextSize);
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private String updateVehicleAddress(Vehicle vehicle) {
		String snippetText;
		List<Address> matches = null;
		try {
			// Asks for at most one address. An IOException leaves matches null, which gives the
			// "geocoder unavailable" line below instead of an address.
			matches = geoCoder.getFromLocation(vehicle.getLatitude(),
					vehicle.getLongitude(), 1);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		snippetText = "";
		if (matches != null) {
			if (!matches.isEmpty()) {
				Address bestMatch = matches.get(0);
				// Produces "street, city, country" plus a newline. An empty match list leaves the
				// address part empty and adds no newline before the parking time.
				snippetText = getResources().getString(R.string.address)
						+ ": "
						+ String.format(
								"%s, %s, %s",
								// If there's a street address, add it
								bestMatch.getMaxAddressLineIndex() >= 0 ? bestMatch
										.getAddressLine(0) : "",
								// Locality is usually a city
								bestMatch.getLocality() != null ? bestMatch
										.getLocality() : "",
								// The country of the address
								bestMatch.getCountryName() + "\n");
			}
		} else {
			snippetText = getResources().getString(R.string.geocoder_unavailable) + "\n";
		}
		// getAcquired is used as milliseconds since the epoch, and it is formatted in the device's
		// default time zone.
		Date date = new Date(vehicle.getAcquired());
		final String parkingTimePattern = "dd.MM.yyyy HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(parkingTimePattern);
		snippetText = snippetText + getResources().getString(R.string.parking_time) + ": "
				+ sdf.format(date);
		return snippetText;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the open vehicle list, then leaves single-vehicle mode; only when
			// neither applies does the activity get the default back handling.
			if (mainLayout.findViewWithTag(VEHICLE_LIST_TAG) != null) {
				mainLayout.removeView(vehicleList);
				return true;
			} else if (selectedVehicleID > 0) {
				tfVehicles.setText("");
				map.clear();
				selectedVehicleID = 0;
				displayVehicleExtraInfo(false);
				new UpdateVehiclesThread("", true, false).start();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys are the ones onCreate reads back when restoring.
		savedInstanceState.putString("username", username);
		savedInstanceState.putString("password", password);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void handleCommunicationError(String message) {
		Log.e(TAG, message);
		if (vehicleTableContent == null) {
		}
	}

	/**
	 * Shows the progress spinner in the icon's place while a request is running, and swaps back
	 * when it ends.
	 */
	private void setLoading(boolean loading) {
		isLoadingData = loading;
		if (loading) {
			imgIcon.setVisibility(View.INVISIBLE);
			loadingIcon.setVisibility(View.VISIBLE);
		} else {
			loadingIcon.setVisibility(View.INVISIBLE);
			imgIcon.setVisibility(View.VISIBLE);
		}
	}

	private void displayVehicleExtraInfo(boolean show) {
		if (show) {
			vehicleExtraInfo.setVisibility(View.VISIBLE);
			vehicleExtraInfoShadow.setVisibility(View.VISIBLE);
		} else {
			vehicleExtraInfo.setVisibility(View.INVISIBLE);
			vehicleExtraInfoShadow.setVisibility(View.INVISIBLE);
		}
	}

	private void openVehicleList() {
		// check if vehicle list is already opened
		if (mainLayout.findViewWithTag(VEHICLE_LIST_TAG) == null) {
			// add list to main layout
			mainLayout.addView(vehicleList);
		}
	}

	private void selectVehicle(Vehicle vehicle) {
		displayVehicleExtraInfo(false);
		inputMethodManager.hideSoftInputFromWindow(tfVehicles.getWindowToken(), 0);
		mainLayout.removeView(vehicleList);

		// request status for this vehicle
		selectedVehicleID = vehicle.getId();
		new UpdateVehiclesThread("", true, true).start();
	}
	
	/**
	 * Carries one poll result or an empty string through parsing and map drawing. An empty result
	 * only redraws from the vehicles already loaded.
	 */
	private class UpdateVehiclesThread extends Thread {
		private String result;
		private boolean firstUpdate, showExtraInfoAfterUpdate;
		
	    public UpdateVehiclesThread(String result, boolean firstUpdate, boolean showExtraInfoAfterUpdate) {
	        this.result = result;
	        this.firstUpdate = firstUpdate;
	        this.showExtraInfoAfterUpdate = showExtraInfoAfterUpdate;	        
	    }	
	    public void run(){
			// Poll data is applied only while the search field is empty, so incoming results do
			// not replace the list while the user is filtering it.
			if (result.length() > 0 && tfVehicles.getText().toString().length() == 0) {
				vehiclesClass.updateLocations(result);
				runOnUiThread(new Runnable() {
					public void run() {
						vlAdapter.setVehicles(vehiclesClass.getVehicleObjects());
						vehicleList.invalidateViews();
					}
				});
			}
			Log.d(TAG, "locations updated..");

			updateVehiclesOnMap(vehiclesClass.getVehicleObjects(), firstUpdate);	
			// The panel is posted after the marker runnables, so it appears once the info texts
			// have been set.
			if (showExtraInfoAfterUpdate) {
				runOnUiThread(new Runnable() {
					public void run() {
						displayVehicleExtraInfo(true);
					}
				});
			}
	    }
	}	
}
