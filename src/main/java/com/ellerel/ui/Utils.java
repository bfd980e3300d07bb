package com.ellerel.ui;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Class with util methods
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();	

	/**
	 * Checks google play services availability and logs info.
	 * @param ac application activity context
	 * @return true if google play services available, otherwise false
	 */
	public static boolean checkGooglePlayServices(Context ac) {
		// Stays false on every early return; only a SUCCESS result from Play services sets it.
		boolean isPlayServicesOk = false;
		PackageManager pm = ac.getPackageManager();
		FeatureInfo[] features = pm.getSystemAvailableFeatures();
		if (features != null && features.length > 0) {
			
			for (FeatureInfo fi : features) {
				// A feature entry with a null name carries the OpenGL ES version rather than a
				// named feature.
				if (fi.name == null) {
					// A zero version ends the check before Play services are queried, so only the
					// OpenGL message is shown.
					if (fi.reqGlEsVersion == 0) {
						Toast.makeText(ac,
								"OpenGL ES2 required to run Google Maps",
								Toast.LENGTH_LONG).show();
						return isPlayServicesOk;
					} else {
						int major = getMajorVersion(fi.reqGlEsVersion);
						Log.i(TAG, "OpenGL version: " + major);
					}
				}
			}
		}

		// Check that Google Play services are installed, up to date and valid
		int googlePlayServicesAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(ac);
		String sToast = "";

		switch (googlePlayServicesAvailable) {
		case ConnectionResult.SUCCESS:
			isPlayServicesOk = true;
			break;
		case ConnectionResult.SERVICE_INVALID:
			sToast = "GooglePlayServices invalid";
			break;
		case ConnectionResult.SERVICE_MISSING:
			sToast = "GooglePlayServices missing";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			sToast = "GooglePlayServices disabled";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			sToast = "GooglePlayServices version update required";
			break;
		default:
			sToast = "Unknown GooglePlayServices error";
			break;
		}
		if (!isPlayServicesOk && sToast != null && sToast.length() > 0) {
			Toast.makeText(ac, sToast, Toast.LENGTH_LONG).show();
		}
		return isPlayServicesOk;
	}

	/**
	 * Get openGL major version.
	 * 
	 * @param reqEsVersion version.
	 * @return int
	 */
	private static int getMajorVersion(int reqEsVersion) {
		// The major version sits in the upper 16 bits: 0x00020000 gives 2, 0x00030001 gives 3.
		final int MAJOR_VERSION_MASK = 0xffff << 16;
		return (MAJOR_VERSION_MASK & reqEsVersion) >> 16;
	}
}
