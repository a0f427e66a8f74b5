package m1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Which plans SimScanner lists and which one it sends to the other device. */
@RunWith(RobolectricTestRunner.class)
public class SimScannerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ShadowSubscriptionManager subscriptions() {
        return shadowOf(context.getSystemService(SubscriptionManager.class));
    }

    private static SubscriptionInfo plan(int id, int slot, String name, String carrier) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot)
                .setDisplayName(name).setCarrierName(carrier).setIccId("8901" + id)
                .setCountryIso("us").setMcc("310").setMnc("26" + id).buildSubscriptionInfo();
    }

    private JSONObject sent() throws Exception {
        return new JSONObject(new String(new SimScanner().serialize(context), StandardCharsets.UTF_8));
    }

    private void telephonyHasReadySim() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("310260");
        shadowOf(telephony).setSimOperatorName("Telephony Carrier");
        shadowOf(telephony).setSimCountryIso("us");
    }

    @Test
    public void theFirstPlanIsSentWhicheverIsTheDefaultDataPlan() throws Exception {
        subscriptions().setActiveSubscriptionInfos(plan(1, 0, "", "Carrier A"), plan(2, 1, "Work", "Carrier B"));

        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        JSONObject json = sent();
        assertEquals("Carrier A", json.getString("name"));
        assertEquals("89011", json.getString("iccid"));
        assertEquals("261", json.getString("mnc"));
        assertEquals(0, json.getInt("slot"));
        assertFalse(json.getBoolean("embedded"));
        assertEquals(2, new SimScanner().scan(context).length);
    }

    @Test
    public void aReadableEmptyPlanListMeansNoSimWhateverTelephonySays() {
        telephonyHasReadySim();
        subscriptions().setActiveSubscriptionInfos();

        long[] size = {-1};
        assertEquals(0, new SimScanner().scan(context, size));
        assertEquals(0, size[0]);
        assertNull(new SimScanner().serialize(context));
    }

    @Test
    public void unreadablePlansFallBackToTheTelephonySim() throws Exception {
        telephonyHasReadySim();
        subscriptions().setActiveSubscriptionInfos(plan(1, 0, "Hidden", "Carrier A"));
        subscriptions().setReadPhoneStatePermission(false);

        JSONObject json = sent();
        assertEquals("Telephony Carrier", json.getString("name"));
        assertEquals("310", json.getString("mcc"));
        assertEquals("260", json.getString("mnc"));
        assertEquals("us", json.getString("country_iso"));
        assertFalse(json.has("iccid"));
    }
}
