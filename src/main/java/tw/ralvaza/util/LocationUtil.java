package tw.ralvaza.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationUtil {

	private static final String TAG = "LocationUtil";

	/**
	 * The location with the smallest accuracy radius. One without an accuracy only wins when no
	 * other has one. Null for an empty or null map.
	 */
	public static Location getMostAccurateLocation(HashMap<String, Location> locations) {
		Location best = null;
		if (locations == null) {
			return null;
		}
		for (Location location : locations.values()) {
			if (location == null) {
				continue;
			}
			if (best == null
					|| (location.hasAccuracy() && (!best.hasAccuracy() || location.getAccuracy() < best.getAccuracy()))) {
				best = location;
			}
		}
		return best;
	}

	/**
	 * Each location as "latitude,longitude,accuracy,time", joined with ";" and encrypted with
	 * Crypto. Null entries are skipped; null if encryption fails.
	 */
	public static String getEncryptedLocations(ArrayList<Location> locations) {
		StringBuilder sb = new StringBuilder();
		for (Location location : locations) {
			if (location == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(location.getLatitude()).append(",")
					.append(location.getLongitude()).append(",")
					.append(location.getAccuracy()).append(",")
					.append(location.getTime());
		}
		try {
			return Crypto.encrypt(sb.toString());
		} catch (Exception e) {
			Util.eLog(TAG, e.toString());
			return null;
		}
	}
}
