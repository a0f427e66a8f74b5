package app.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The participants of one conversation thread, and the sender of each MMS in it. Addresses are
 * kept as given until normalizeAll brings them to one form.
 */
public class PhoneNumberGroups {
    private Set<String> numbers = new LinkedHashSet<String>();

    private Map<String, String> senders = new HashMap<String, String>(); // message_id: sender

    private PhoneNumberNormalizer normalizer;

    public void addNumber(String address) {
        if (address == null || address.isEmpty())
            return;
        numbers.add(normalizer != null ? normalizer.normalize(address) : address);
    }

    public void addAlias(String messageId, String address) {
        if (messageId == null || address == null || address.isEmpty())
            return;
        senders.put(messageId, normalizer != null ? normalizer.normalize(address) : address);
    }

    /**
     * Normalizes every stored address, merging those that become equal; addresses resolved later
     * are normalized the same way.
     */
    public void normalizeAll(PhoneNumberNormalizer normalizer) {
        this.normalizer = normalizer;
        if (normalizer == null)
            return;
        Set<String> normalized = new LinkedHashSet<String>();
        for (String number : numbers) {
            String value = normalizer.normalize(number);
            if (value != null && !value.isEmpty())
                normalized.add(value);
        }
        numbers = normalized;
        Map<String, String> normalizedSenders = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : senders.entrySet()) {
            normalizedSenders.put(entry.getKey(), normalizer.normalize(entry.getValue()));
        }
        senders = normalizedSenders;
    }

    /**
     * The number of distinct participants.
     */
    public int getGroupCount() {
        return numbers.size();
    }

    /**
     * An SMS names one address: for a received message it is the sender and the other
     * participants are the rest of the thread; a sent message has no sender here (it is this
     * device) and goes to every participant.
     */
    public ParsedAddresses resolveAddresses(String address, boolean isOutbox) {
        if (isOutbox)
            return new ParsedAddresses(null, numbers.toArray(new String[0]));
        String sender = normalize(address);
        return new ParsedAddresses(sender, othersThan(sender));
    }

    /**
     * An MMS sender comes from its address table; the others are the rest of the thread.
     */
    public ParsedAddresses getAddresses(String messageId) {
        String sender = senders.get(messageId);
        return new ParsedAddresses(sender, othersThan(sender));
    }

    private String normalize(String address) {
        if (address == null || address.isEmpty())
            return null;
        return normalizer != null ? normalizer.normalize(address) : address;
    }

    private String[] othersThan(String sender) {
        List<String> others = new ArrayList<String>();
        for (String number : numbers) {
            if (!number.equals(sender))
                others.add(number);
        }
        return others.toArray(new String[0]);
    }
}
