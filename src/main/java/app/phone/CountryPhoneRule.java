/*
 * Accepts a number only if its digit total falls within an inclusive per-country range. The range
 * is widened when the first component starts with the calling code or the trunk prefix.
 */
package app.phone;

import java.util.List;

public class CountryPhoneRule extends PhoneRule {

    protected int minLength, maxLength;

    public CountryPhoneRule(int countryCallingCode, int minLength, int maxLength) {
        super(countryCallingCode);
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    /**
     * The calling code is tested first, so at most one widening applies. For US (10..10) with code
     * 1, a first component "1555" allows exactly 11 digits. An empty list keeps the base range.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean validate(List components, int totalDigits) {
        int min = minLength, max = maxLength;
        int size = components.size();
        if (size > 0) {
            String firstComponent = (String)components.get(0);
            // A leading country code or trunk prefix widens the allowed range by its length
            if (firstComponent.startsWith(number)) {
                min += number.length();
                max += number.length();
            } else if (firstComponent.startsWith(prefix)) {
                min += prefix.length();
                max += prefix.length();
            }
        }
        return totalDigits >= min && totalDigits <= max;
    }
}
