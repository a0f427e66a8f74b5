package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MetricsCollector;

/** MetricsSender's outcome rules: 2xx succeeds, any other answer fails at once, no answer is retried. */
@RunWith(RobolectricTestRunner.class)
public class MetricsSenderTest {

    /** Counts the callbacks of one send. */
    private static final class Outcome implements UploadCallback {
        int successes;
        int failures;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onFailure() {
            failures++;
        }
    }

    private static Outcome send(String json) {
        Outcome outcome = new Outcome();
        new MetricsSender().send(json, outcome);
        return outcome;
    }

    @After
    public void clearEndpoint() {
        System.clearProperty("metrics.endpoint");
    }

    @Test
    public void theCollectorsAnswerDecidesAndARefusalIsNotRetried() throws Exception {
        try (MetricsCollector collector = new MetricsCollector()) {
            System.setProperty("metrics.endpoint", collector.endpoint());

            Outcome accepted = send("{\"events\":[{\"state\":\"a\"}]}");
            assertEquals(1, accepted.successes);
            assertEquals(0, accepted.failures);
            assertEquals(1, collector.events().size());

            Outcome malformed = send("not json");
            assertEquals(0, malformed.successes);
            assertEquals(1, malformed.failures);
            assertEquals(2, collector.requests());
        }
    }

    @Test
    public void anUnreachableCollectorFailsOnceAfterThreeAttempts() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("metrics.endpoint", "http://127.0.0.1:" + port + "/report/2/events_log");

        long start = System.currentTimeMillis();
        Outcome outcome = send("{\"events\":[{\"state\":\"c\"}]}");
        long elapsed = System.currentTimeMillis() - start;
        assertEquals(0, outcome.successes);
        assertEquals(1, outcome.failures);
        // two pauses of three seconds between the three attempts
        assertTrue("elapsed " + elapsed, elapsed >= 6000 && elapsed < 20000);
    }
}
