package app.migration2;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import m2.SpeedEstimator;
import util.TimeRemainingFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The progress and time-remaining rules the transferring screen and notification show. */
@RunWith(RobolectricTestRunner.class)
public class TransferProgressTrackerTest {

    private static final long MIB = 1024 * 1024;

    private float progress = -1;
    private long seconds = -1;
    private int completions;

    private TransferProgressTracker tracker(boolean photos) {
        ContentTypes types = new ContentTypes();
        types.setVcard(true);
        types.setImage(photos);
        TransferProgressTracker tracker = new TransferProgressTracker(types, new ContentTypes());
        tracker.setListener(new ProgressCallback() {
            @Override
            public void onProgress(float p, long s) {
                progress = p;
                seconds = s;
            }

            @Override
            public void onComplete() {
                completions++;
            }
        });
        return tracker;
    }

    @Test
    public void progressIsAShareOfTheEstimateOnlyOnceEveryCategoryEstimatedAndAMebibyteMoved() {
        TransferProgressTracker tracker = tracker(true);
        tracker.addBytes(4 * MIB);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        tracker.recordBytes(2 * MIB);
        // photos have not estimated yet: no share, a fixed ten minutes
        assertEquals(0f, progress, 0f);
        assertEquals(600, seconds);

        tracker.addBytes(0);
        tracker.recordBytes(10);
        assertEquals(0.5f, progress, 0.01f);
        // two more mebibytes at the speed so far take another minute
        assertEquals(60, seconds);

        tracker.recordBytes(4 * MIB);
        // never shown as finished before every category is done, never under a minute
        assertEquals(0.95f, progress, 0f);
        assertEquals(60, seconds);
    }

    @Test
    public void smallTransfersShowNoShareAndOnlyTheLastCategoryEndsTheTransfer() {
        TransferProgressTracker tracker = tracker(true);
        tracker.addBytes(1000);
        tracker.addBytes(1000);
        tracker.recordBytes(1500);
        assertEquals(0f, progress, 0f);
        assertEquals(600, seconds);

        tracker.onTaskFinished();
        assertEquals(0, completions);
        // a category that gave up is reported as progress -1, never as the end
        tracker.onTaskFailed();
        assertEquals(-1f, progress, 0f);
        assertEquals(0, completions);
        tracker.onTaskFinished();
        assertEquals(1, completions);
    }

    @Test
    public void theRemainingTimeIsEstimatedFromThePaceAndWrittenInMinutesAndHours() {
        SpeedEstimator estimator = new SpeedEstimator();
        assertEquals(0, estimator.estimate(0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertEquals(180, estimator.estimate(25));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // 120 s for half gives 120 s more, averaged with the 180 before
        assertEquals(150, estimator.estimate(50));
        assertEquals(0, estimator.estimate(100));

        TimeRemainingFormatter formatter = new TimeRemainingFormatter(RuntimeEnvironment.getApplication());
        formatter.setRemainingSeconds(61);
        assertEquals("2 minutes", formatter.format());
        formatter.setRemainingSeconds(60);
        assertEquals("1 minute", formatter.format());
        formatter.setRemainingSeconds(3900);
        assertEquals("1 hour, 5 minutes", formatter.format());
        formatter.setRemainingSeconds(7200);
        assertEquals("2 hours", formatter.format());
    }
}
