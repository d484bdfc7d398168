/*
 * Keeps one shared map from a "latitude,longitude" string to an address, created on the first
 * synchronized get. Lookups and additions are synchronized on that one instance, and a null
 * address is never stored, so a null lookup always means no entry.
 */
package cache;

import java.util.HashMap;

/**
 * Process-wide cache of reverse-geocoded addresses, keyed by the exact (latitude, longitude).
 */
public class DecomposeAddressCache {

	private static DecomposeAddressCache decomposeAddressCache = null;

	private final HashMap<String, String> addresses = new HashMap<String, String>();

	private DecomposeAddressCache() {
	}

	public static synchronized DecomposeAddressCache GetDecomposeAddressCache() {
		if (decomposeAddressCache == null) {
			decomposeAddressCache = new DecomposeAddressCache();
		}
		return decomposeAddressCache;
	}

	/** The address stored for this point, or null. */
	public synchronized String GetDecomposeAddress(double latitude, double longitude) {
		// The key joins the two doubles' string forms, so 22.5 and 114.0 give "22.5,114.0"; points
		// that differ in any digit miss.
		return addresses.get(latitude + "," + longitude);
	}

	public synchronized void AddDecomposeAddress(double latitude, double longitude, String address) {
		if (address != null) {
			addresses.put(latitude + "," + longitude, address);
		}
	}
}
