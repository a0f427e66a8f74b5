package coroutines;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

abstract class JobCancelKt {
    /**
     * Cancels the given job with the supplied cause, which may be null.
     */
    public static final void cancel(Job cancel, CancellationException cause) {
        cancel.cancel(cause);
    }

    // Bit 0 of the mask marks the cause as omitted by the caller.
    public static void cancelWithDefaults(Job cancel, CancellationException cause, int mask, Object marker) {
        JobCancel.cancel(cancel, (mask & 1) != 0 ? null : cause);
    }
}
