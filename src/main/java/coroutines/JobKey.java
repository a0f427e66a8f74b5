/*
 * Defines a coroutine-context key type for Job and exposes one shared Key instance, which the
 * private constructor keeps unique.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;

public interface JobKey extends CoroutineContext.Key<Job> {

    JobKey.Key key = JobKey.Key.instance;

    final class Key implements CoroutineContext.Key<Job> {

        static final JobKey.Key instance = new JobKey.Key();

        private Key() {
        }
    }
}
