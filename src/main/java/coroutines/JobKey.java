package coroutines;

import concurrent.Job;

/**
 * The single shared key instance is reached through the constant key field.
 */
public interface JobKey extends Job.Key {

    JobKey.Key key = JobKey.Key.instance;

    final class Key implements Job.Element {

        static final JobKey.Key instance = new JobKey.Key();

        /**
         * The private constructor keeps instance as the only Key.
         */
        private Key() {
        }
    }
}
