package m1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One active SIM or eSIM subscription of this device, as the system reports it.
 */
public class SimCard {
    private final int slotIndex;
    private final String name;
    private final String carrierName;
    private final String phoneNumber;
    private final String identifier;
    private final String countryIso;
    private final String mcc;
    private final String mnc;
    private final boolean embedded;

    public SimCard(int slotIndex, String name, String carrierName, String phoneNumber,
            String identifier, String countryIso, String mcc, String mnc, boolean embedded) {
        this.slotIndex = slotIndex;
        this.name = name;
        this.carrierName = carrierName;
        this.phoneNumber = phoneNumber;
        this.identifier = identifier;
        this.countryIso = countryIso;
        this.mcc = mcc;
        this.mnc = mnc;
        this.embedded = embedded;
    }

    /**
     * The name the user sees for the plan; the carrier name when the plan has no name of its own.
     */
    public String getName() {
        return (name == null || name.isEmpty()) ? carrierName : name;
    }

    /**
     * May be null or empty: many carriers do not store the number on the SIM.
     */
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * The card's ICCID when the system discloses it, else null.
     */
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Empty fields are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        putOptional(json, "name", getName());
        putOptional(json, "carrier", carrierName);
        putOptional(json, "phone_number", phoneNumber);
        putOptional(json, "iccid", identifier);
        putOptional(json, "country_iso", countryIso);
        putOptional(json, "mcc", mcc);
        putOptional(json, "mnc", mnc);
        json.put("slot", slotIndex);
        json.put("embedded", embedded);
        return json;
    }

    private static void putOptional(JSONObject json, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty())
            json.put(key, value);
    }
}
