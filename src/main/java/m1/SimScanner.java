package m1;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

/**
 * Lists the device's active SIM subscriptions from SubscriptionManager, falling back to the single
 * SIM TelephonyManager reports when subscriptions cannot be read, and serializes the plan that
 * moves for the other device.
 */
public class SimScanner {

    public List<SimCard> getSimCards(Context context) {
        List<SimCard> cards = new ArrayList<SimCard>();
        SubscriptionManager manager =
                (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> infos = null;
        boolean readable = false;
        if (manager != null) {
            try {
                infos = manager.getActiveSubscriptionInfoList();
                readable = true;
            } catch (SecurityException e) {
                Logger.warn("sim", "could not read subscriptions. error=" + e);
            }
        }
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                cards.add(fromSubscription(context, manager, info));
            }
        }
        // Only when the subscription list cannot be read does the single SIM the telephony
        // service reports stand in for it; a readable, empty list means no active SIM.
        if (!readable) {
            SimCard card = fromTelephony(context);
            if (card != null)
                cards.add(card);
        }
        return cards;
    }

    public SimCard[] scan(Context context) {
        List<SimCard> cards = getSimCards(context);
        return cards.toArray(new SimCard[0]);
    }

    /**
     * Returns the number of SIMs; size[0] receives the bytes their payloads take.
     */
    public long scan(Context context, long[] size) {
        List<SimCard> cards = getSimCards(context);
        long bytes = 0;
        for (SimCard card : cards) {
            try {
                bytes += card.toJson().toString().getBytes(StandardCharsets.UTF_8).length;
            } catch (JSONException e) {
                Logger.warn("sim", "could not serialize a sim. error=" + e);
            }
        }
        if (size != null && size.length > 0)
            size[0] = bytes;
        return cards.size();
    }

    /**
     * The payload for the plan that moves: the first SIM, the one the SIM screen names. Null when
     * the device has no active SIM.
     */
    public byte[] serialize(Context context) {
        List<SimCard> cards = getSimCards(context);
        if (cards.isEmpty())
            return null;
        SimCard active = cards.get(0);
        try {
            return active.toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Logger.error("sim", "could not serialize a sim. error=" + e);
            return null;
        }
    }

    private SimCard fromSubscription(Context context, SubscriptionManager manager, SubscriptionInfo info) {
        String number = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                number = manager.getPhoneNumber(info.getSubscriptionId());
            else
                number = info.getNumber();
        } catch (SecurityException e) {
            Logger.warn("sim", "could not read the phone number. error=" + e);
        }
        String mcc = null;
        String mnc = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mcc = info.getMccString();
            mnc = info.getMncString();
        }
        String iccId = info.getIccId();
        boolean embedded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.isEmbedded();
        return new SimCard(info.getSimSlotIndex(),
                info.getDisplayName() == null ? null : info.getDisplayName().toString(),
                info.getCarrierName() == null ? null : info.getCarrierName().toString(),
                number, (iccId == null || iccId.isEmpty()) ? null : iccId,
                info.getCountryIso(), mcc, mnc, embedded);
    }

    private SimCard fromTelephony(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY)
            return null;
        String number = null;
        try {
            number = telephony.getLine1Number();
        } catch (SecurityException e) {
            Logger.warn("sim", "could not read the phone number. error=" + e);
        }
        String operator = telephony.getSimOperator();
        String mcc = operator != null && operator.length() >= 5 ? operator.substring(0, 3) : null;
        String mnc = operator != null && operator.length() >= 5 ? operator.substring(3) : null;
        String name = telephony.getSimOperatorName();
        return new SimCard(0, name, name, number,
                null, telephony.getSimCountryIso(), mcc, mnc, false);
    }
}
