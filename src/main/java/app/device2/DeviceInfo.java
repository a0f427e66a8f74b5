/*
 * Takes a snapshot of the running app and device from a Context at construction. It records the
 * package name, version name and code, installing package, primary locale, the language tags of
 * enabled input method subtypes, and how many SIM slots report a ready state. Build fields such as
 * brand and model are read live by their getters instead of being stored. toString renders a fixed
 * subset as key : value lines.
 */
package app.device2;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DeviceInfo {
	private String versionName;
	private long versionCode;
	private String packageName;
	private String locale;
	private List languageTags;
	private String installerPackage;

	private long readySimCount;

	public DeviceInfo(final Context context) {
		super();
		// With no context, the string fields become empty strings while languageTags stays null
		// and versionCode and readySimCount stay 0, so getLanguageTags can return null.
		if (context == null) {
			Log.e("app", "context is invalid which means this application is being terminated.");
			packageName = "";
			versionName = "";
			locale = "";
			installerPackage = "";
			return;
		}

		this.packageName = context.getPackageName();

		try {
			// If the package lookup throws NameNotFoundException, versionName and installerPackage
			// are left null rather than empty.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(this.packageName, 0);
			if (packageInfo != null) {
				this.versionName = packageInfo.versionName;
				// API 28 and above reads the long version code; older releases only have the int
				// field, which is widened to long.
				this.versionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);

				// API 30 and above asks InstallSourceInfo for the installing package, and older
				// releases use getInstallerPackageName; either may leave installerPackage null
				// when no installer is recorded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					InstallSourceInfo info = context.getPackageManager().getInstallSourceInfo(this.packageName);
					if (info != null) {
						this.installerPackage = info.getInstallingPackageName();
					}
				}
				else {
					this.installerPackage = context.getPackageManager().getInstallerPackageName(this.packageName);
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			/* Ignored */
		}

		Configuration configuration = context.getResources().getConfiguration();
		// On API 24 and above only the first locale of the preference list is kept; earlier
		// releases expose a single locale.
		Locale local = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale);
		this.locale = local.toLanguageTag();

		// The set removes tags repeated across input methods, and empty tags are skipped; below
		// API 24 it stays empty.
		Set<String> set = new HashSet<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (manager != null) {
				Iterator<InputMethodInfo> iterator = manager.getInputMethodList().iterator();
				while (iterator.hasNext()) {
					InputMethodInfo info = iterator.next();
					for (InputMethodSubtype subType : manager.getEnabledInputMethodSubtypeList(info, false)) {
						String tag = subType.getLanguageTag();
						if (tag.length() > 0) {
							set.add(tag);
						}
					}
				}
			}
		}
		// Built from a HashSet, so the list's order is unspecified.
		this.languageTags = new ArrayList(set);

		long simCount = 0;
		// SIM counting needs API 26, and below that readySimCount stays 0; the slot count comes
		// from getActiveModemCount on API 30 and above and from getPhoneCount before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				int simTotalCount = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? telephonyManager.getActiveModemCount() : telephonyManager.getPhoneCount());
				for (int index = 0; index <= simTotalCount; index++) {
					if (telephonyManager.getSimState(index) == TelephonyManager.SIM_STATE_READY) {
						simCount++;
					}
				}
			}
		}

		this.readySimCount = simCount;
	}

	public static boolean isSimulated() {
		boolean simulated = false;
		return simulated;
	}

	public long getReadySimCount() {
		return this.readySimCount;
	}

	public String getBrand() {
		return Build.BRAND;
	}

	public String getDevice() {
		return Build.DEVICE;
	}

	public List getLanguageTags() {
		return this.languageTags;
	}

	public String getInstallerPackage() {
		return this.installerPackage;
	}

	public String getLocale() {
		return this.locale;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public int getOsApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public String getProduct() {
		return Build.PRODUCT;
	}

	public long getVersionCode() {
		return this.versionCode;
	}

	public String getVersionName() {
		return this.versionName;
	}

	@Override
	public String toString() {
		// A HashMap is used, so the lines come out in no fixed order; a null version name prints
		// as null.
		Map<String, String> items = new HashMap<String, String>();

		items.put("package.name", getPackageName());
		items.put("version.name", getVersionName());
		items.put("version.code", "" + getVersionCode());
		items.put("os.version", "" + getOsApiLevel());
		items.put("brand", getBrand());
		items.put("device", getDevice());
		items.put("model", getModel());
		items.put("product", getProduct());

		StringBuffer buffer = new StringBuffer();

		Set<String> keySet = items.keySet();
		for (String key : keySet) {
			buffer.append(String.format("%s : %s\n", key, items.get(key)));
		}

		return buffer.toString();
	}
}
