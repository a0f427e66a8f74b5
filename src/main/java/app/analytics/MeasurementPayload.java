package app.analytics;

/**
 * Summary of the messages read for a transfer: the average attachment size in bytes, the average
 * number of attachments per thread and the ratio of SMS to MMS messages. The values are fixed when
 * it is built.
 */
public class MeasurementPayload {
    private final int attachmentAverageSize;
    private final double attachmentsPerThread;
    private final double smsMmsRatio;

    public MeasurementPayload(int attachmentAverageSize, double attachmentsPerThread, double smsMmsRatio) {
        this.attachmentAverageSize = attachmentAverageSize;
        this.attachmentsPerThread = attachmentsPerThread;
        this.smsMmsRatio = smsMmsRatio;
    }

    public int getAttachmentAverageSize() {
        return attachmentAverageSize;
    }

    public double getAttachmentsPerThread() {
        return attachmentsPerThread;
    }

    public double getSmsMmsRatio() {
        return smsMmsRatio;
    }
}
