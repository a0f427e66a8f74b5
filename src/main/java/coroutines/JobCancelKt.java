package coroutines;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

abstract class JobCancelKt {
    /**
     * Only the element for JobKey.key is looked up; the cause argument is not used here.
     */
    public static final void cancel(Job cancel, CancellationException cause) {
        cancel.get(JobKey.key);
    }

    // Bit 0 of the mask marks the cause as omitted by the caller.
    public static void cancelWithDefaults(Job cancel, CancellationException cause, int mask, Object marker) {
        JobCancel.cancel(cancel, (mask & 1) != 0 ? null : cause);
    }
}
