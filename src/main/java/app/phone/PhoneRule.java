/*
 * Maps an ISO country code to a digit-length rule. Listed countries get a CountryPhoneRule with a
 * fixed minimum and maximum, and null or unlisted codes get a base PhoneRule whose validate
 * accepts anything. The calling code is kept as a decimal string and the trunk prefix as "0", for
 * subclasses to match.
 */
package app.phone;

import java.util.List;

public class PhoneRule {

    protected String number, prefix;

    public PhoneRule(int countryCode) {
        this.number = String.valueOf(countryCode);
        this.prefix = "0";
    }

    /**
     * Matching is case-sensitive, so "us" falls to the default. Null is tested first because a
     * switch on a null String throws NullPointerException.
     */
    public static PhoneRule forCountry(String isoCountryCode, int countryCallingCode) {
        if (isoCountryCode == null) {
            return new PhoneRule(countryCallingCode);
        }
        switch (isoCountryCode) {
            case "CA":
                return new CountryPhoneRule(countryCallingCode, 10, 10);
            case "CN":
                return new CountryPhoneRule(countryCallingCode, 8, 11);
            case "DE":
                return new CountryPhoneRule(countryCallingCode, 3, 13);
            case "ES":
            case "FR":
                return new CountryPhoneRule(countryCallingCode, 9, 9);
            case "GB":
                return new CountryPhoneRule(countryCallingCode, 7, 10);
            case "HK":
                return new CountryPhoneRule(countryCallingCode, 8, 11);
            case "IE":
                return new CountryPhoneRule(countryCallingCode, 7, 9);
            case "IN":
                return new CountryPhoneRule(countryCallingCode, 10, 10);
            case "IT":
                return new CountryPhoneRule(countryCallingCode, 6, 11);
            case "JP":
                return new CountryPhoneRule(countryCallingCode, 9, 10);
            case "PT":
                return new CountryPhoneRule(countryCallingCode, 9, 9);
            case "US":
                return new CountryPhoneRule(countryCallingCode, 10, 10);
            case "MX":
                return new CountryPhoneRule(countryCallingCode, 10, 10);
            case "TW":
                return new CountryPhoneRule(countryCallingCode, 9, 10);
            case "KP":
            case "KR":
                return new CountryPhoneRule(countryCallingCode, 8, 10);
            default:
                return new PhoneRule(countryCallingCode);
        }
    }

    /**
     * The base rule accepts every input, so countries without a range are never rejected.
     */
    @SuppressWarnings("rawtypes")
    public boolean validate(List components, int totalDigits) {
        return true;
    }
}
