package app.messages;

/**
 * The sides of one message: the sender (primary) and the other participants.
 */
public class ParsedAddresses {
    private final String primaryNumber;

    private final String[] otherNumbers;

    public ParsedAddresses(String primaryNumber, String[] otherNumbers) {
        this.primaryNumber = primaryNumber;
        this.otherNumbers = otherNumbers == null ? new String[0] : otherNumbers;
    }

    /**
     * Null when the sender is this device.
     */
    public String getPrimaryNumber() {
        return this.primaryNumber;
    }

    public String[] getOtherNumbers() {
        return this.otherNumbers;
    }
}
