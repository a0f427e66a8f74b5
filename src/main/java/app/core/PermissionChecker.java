/*
 * Maps each feature area to the Android runtime permissions it needs on the running API level. The
 * get methods build the arrays a caller would request, and the matching has methods check that
 * every permission in the same set is granted, stopping at the first denial. All checks go through
 * isPermissionGranted, which reads the shared context from AppContextHolder, so a missing context
 * reports every permission as denied. Where no permission applies on the running version, the has
 * method returns true without touching the context.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {
	/**
	 * Returns false when AppContextHolder has no context, so callers see a missing context as a
	 * denial rather than an exception; otherwise it compares ContextCompat's result with
	 * PERMISSION_GRANTED.
	 */
	private boolean isPermissionGranted(final String permission) {
		Context context = AppContextHolder.getContext();
		if (context == null) {
			return false;
		}

		int granted = ContextCompat.checkSelfPermission(context, permission);
		return (granted == PackageManager.PERMISSION_GRANTED);
	}

	public String[] getAccountPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.GET_ACCOUNTS);
		// The strict greater-than means that on API 31 and above account access also needs
		// READ_CONTACTS; hasAccountsAccess uses the same bound.
		if (Build.VERSION.SDK_INT > 30) {
			permissions.add(Manifest.permission.READ_CONTACTS);
		}
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getAudioPermissions() {
		List<String> permissions = new ArrayList<String>();
		// API 33 and above uses the granular audio permission, and older releases fall back to
		// READ_EXTERNAL_STORAGE, matching hasAudioAccess.
		permissions.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getCalendarPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_CALENDAR);
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getCallLogPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_CALL_LOG);
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
		}
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getContactsPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_CONTACTS);
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getForegroundServicePermissions() {
		List<String> permissions = new ArrayList<String>();
		// Below API 34 the array is empty, so there is nothing to request, and
		// hasForegroundServiceAccess returns true.
		if (Build.VERSION.SDK_INT >= 34) {
			permissions.add("android.permission.FOREGROUND_SERVICE_DATA_SYNC");
		}
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getLocationPermissions() {
		List<String> permissions = new ArrayList<String>();
		// Picks one of the two location permissions by API level; hasLocationAccess iterates over
		// this same array, so the request and the check stay in step.
		permissions.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION);
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getMediaPermissions() {
		List<String> permissions = new ArrayList<String>();
		// Example: on API 30 the result is READ_EXTERNAL_STORAGE and ACCESS_MEDIA_LOCATION; on API
		// 33 it is READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and ACCESS_MEDIA_LOCATION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
			permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
		}
		else {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
		}
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getNotificationPermissions() {
		List<String> permissions = new ArrayList<String>();
		// Below API 33 the array is empty, and hasNotificationAccess reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions.add(Manifest.permission.POST_NOTIFICATIONS);
		}
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getPhoneStatePermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
		}
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getSmsPermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_SMS);
		permissions.add(Manifest.permission.READ_PHONE_STATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
		}
		return permissions.toArray(new String[permissions.size()]);
	}

	public String[] getStoragePermissions() {
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		return permissions.toArray(new String[permissions.size()]);
	}

	public boolean hasAccountsAccess() {
		boolean granted = isPermissionGranted(Manifest.permission.GET_ACCOUNTS);
		// READ_CONTACTS is checked only after GET_ACCOUNTS is granted, and only on API 31 and
		// above.
		if (granted && Build.VERSION.SDK_INT > 30) {
			granted = isPermissionGranted(Manifest.permission.READ_CONTACTS);
		}
		return granted;
	}

	public boolean hasAudioAccess() {
		String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
		return isPermissionGranted(permission);
	}

	public boolean hasCalendarAccess() {
		return isPermissionGranted(Manifest.permission.READ_CALENDAR);
	}

	public boolean hasCallLogAccess() {
		// Each later check runs only while the earlier ones passed, so the result is true only if
		// READ_CALL_LOG, READ_PHONE_STATE and, on API 26 and above, READ_PHONE_NUMBERS are all
		// granted.
		boolean granted = isPermissionGranted(Manifest.permission.READ_CALL_LOG);
		if (granted) {
			granted = isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
		}
		if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			granted = isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS);
		}
		return granted;
	}

	public boolean hasContactsAccess() {
		return isPermissionGranted(Manifest.permission.READ_CONTACTS);
	}

	public boolean hasForegroundServiceAccess() {
		boolean granted = true;

		// Below API 34 there is no permission to check, so access is reported as granted even
		// without a context.
		if (Build.VERSION.SDK_INT >= 34) {
			granted = isPermissionGranted("android.permission.FOREGROUND_SERVICE_DATA_SYNC");
		}

		return granted;
	}

	public boolean hasLocationAccess() {
		// Starts true, so an empty array would count as granted; the loop stops at the first
		// denied permission.
		boolean granted = true;

		String[] permissions = getLocationPermissions();
		for (String permission : permissions) {
			granted = isPermissionGranted(permission);
			if (!granted) {
				break;
			}
		}

		return granted;
	}

	public boolean hasMediaAccess() {
		boolean granted;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Both granular media permissions must be granted on API 33 and above; && skips the
			// video check once images is denied.
			granted = isPermissionGranted(Manifest.permission.READ_MEDIA_IMAGES) && isPermissionGranted(Manifest.permission.READ_MEDIA_VIDEO);
		}
		else {
			granted = isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		// From API 29, ACCESS_MEDIA_LOCATION is also required, but it is only queried if the
		// earlier check passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			granted = granted && isPermissionGranted(Manifest.permission.ACCESS_MEDIA_LOCATION);
		}

		return granted;
	}

	public boolean hasNotificationAccess() {
		boolean granted = true;

		// The literal 33 and the permission string match the API 33 gate in
		// getNotificationPermissions.
		if (Build.VERSION.SDK_INT >= 33) {
			granted = isPermissionGranted("android.permission.POST_NOTIFICATIONS");
		}

		return granted;
	}

	public boolean hasPhoneNumbersAccess() {
		boolean granted = isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
		if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			granted = isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS);
		}
		return granted;
	}

	public boolean hasQueryAllPackagesAccess() {
		boolean granted = true;
		// Only API 30 and above is checked; no get method in this class returns this permission
		// for a request.
		if (Build.VERSION.SDK_INT >= 30) {
			granted = isPermissionGranted("android.permission.QUERY_ALL_PACKAGES");
		}
		return granted;
	}

	public boolean hasSmsAccess() {
		boolean granted = isPermissionGranted(Manifest.permission.READ_SMS);
		if (granted) {
			granted = isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
		}
		if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			granted = isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS);
		}
		return granted;
	}

	public boolean hasStorageAccess() {
		return isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Bookmarks are read from the browser's provider (content://browser/bookmarks), so they are
	 * offered only where a provider answers to that authority.
	 */
	public boolean supportsBookmarks() {
		Context context = AppContextHolder.getContext();
		// Without a context there is no package manager to ask, so bookmarks are reported as
		// unsupported.
		if (context == null) {
			return false;
		}

		return context.getPackageManager().resolveContentProvider("browser", 0) != null;
	}

	public boolean isUnsupported() {
		return false;
	}
}
