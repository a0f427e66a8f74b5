package app.messages;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Brings message and call addresses to one form so the same participant written in different ways
 * compares equal: phone numbers become E.164 for the device's country where possible, otherwise
 * just their dial characters; e-mail addresses are lower-cased.
 */
public class PhoneNumberNormalizer {
    private final String countryIso;

    public PhoneNumberNormalizer(Context context) {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
            if (iso == null || iso.isEmpty())
                iso = tm.getNetworkCountryIso();
        }
        if (iso == null || iso.isEmpty())
            iso = context.getResources().getConfiguration().locale.getCountry();
        this.countryIso = (iso == null || iso.isEmpty()) ? null : iso.toUpperCase(Locale.US);
    }

    /**
     * Returns null for null and the trimmed text for anything that is not a phone number.
     */
    public String normalize(String address) {
        if (address == null)
            return null;
        String trimmed = address.trim();
        if (trimmed.isEmpty())
            return trimmed;
        if (trimmed.indexOf('@') >= 0)
            return trimmed.toLowerCase(Locale.US);
        // Sender names such as "Bank" stay as they are: normalizeNumber would turn their letters
        // into keypad digits.
        if (!trimmed.matches("[+0-9 ()./*#-]+"))
            return trimmed;
        String digits = PhoneNumberUtils.normalizeNumber(trimmed);
        if (digits == null || digits.isEmpty() || !PhoneNumberUtils.isGlobalPhoneNumber(digits))
            return trimmed;
        if (countryIso != null) {
            String e164 = PhoneNumberUtils.formatNumberToE164(digits, countryIso);
            if (e164 != null)
                return e164;
        }
        return digits;
    }
}
