/*
 * Public entry points that forward job cancellation to JobCancelKt; the defaults variant drops the
 * cause when bit 0 of the mask is set.
 */
package coroutines;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;

public abstract class JobCancel {
    public static final void cancel(Job cancel, CancellationException cause) {
        JobCancelKt.cancel(cancel, (CancellationException) cause);
    }

    public static void cancelWithDefaults(Job cancel, CancellationException cause, int mask, Object marker) {
        JobCancelKt.cancelWithDefaults(cancel, cause, mask, marker);
    }
}
