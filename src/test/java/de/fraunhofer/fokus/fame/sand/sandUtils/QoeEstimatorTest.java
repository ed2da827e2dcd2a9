/*
 * Checks how QoeEstimator turns representation switches, dropped-frame reports and errors into a
 * score from 1 to 5, and how it weighs a series of scores. Each test builds a fresh estimator,
 * feeds it metrics and then calls calculateQoeScore. The last test also calls resetQoeMetrics
 * between windows, and its results show that the last dropped-frame total is kept across that
 * reset.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import de.fraunhofer.fokus.fame.sand.model.ErrorMetric;
import de.fraunhofer.fokus.fame.sand.model.RepSwitch;
import de.fraunhofer.fokus.fame.sand.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QoeEstimatorTest {

    /**
     * Divisor of the expected scores: a video bandwidth is scored as log(bandwidth / 254) over
     * this value, and the result is mapped to 1 + 4 * that. For "2000", log(7.874) = 2.064 over
     * 2.980 gives 0.693, which is a score of about 3.77.
     */
    private static final double MAX_QUALITY = Math.log(5000 / 254.0);
    // one dropped frame of the 24 fps expected over the 30 s window
    private static final double FRAME_PENALTY = 1000.0 / (24 * 30000);

    private static RepSwitch videoSwitch(String tobandwidth) {
        long now = System.currentTimeMillis();
        RepSwitch repSwitch = new RepSwitch(now - 10000, now - 20000);
        repSwitch.mediatype = "video";
        repSwitch.tobandwidth = tobandwidth;
        return repSwitch;
    }

    /**
     * Builds the video metric that dropped frames are read from; droppedframes is a string holding
     * the running total, not the count since the last report.
     */
    private static Video droppedFrames(int total) {
        long now = System.currentTimeMillis();
        Video video = new Video(now, now);
        video.eventType = "droppedFrames";
        video.droppedframes = "" + total;
        return video;
    }

    @Test
    public void aBitrateAboveRangeCountsAsFullQualityAndErrorsStillLowerTheScore() {
        QoeEstimator estimator = new QoeEstimator();
        estimator.addRepSwitchMetric(videoSwitch("20000"));
        ErrorMetric fatal = new ErrorMetric(0, 0);
        fatal.fatal = "true";
        estimator.addErrorMetric(fatal);

        // normalized 1, minus tanh(1) for the fatal error, rescaled to 1..5
        assertEquals(1 + 4 * (1 - Math.tanh(1)), estimator.calculateQoeScore(), 1e-9);
    }

    @Test
    public void aBandwidthThatIsNoWholeNumberIsLeftOutOfTheScore() {
        QoeEstimator estimator = new QoeEstimator();
        // Had "2500.5" been counted, the score could not equal that of the 2000 switch alone, so
        // this assertion shows that it was skipped.
        estimator.addRepSwitchMetric(videoSwitch("2500.5"));
        estimator.addRepSwitchMetric(videoSwitch("2000"));
        assertEquals(1 + 4 * Math.log(2000 / 254.0) / MAX_QUALITY, estimator.calculateQoeScore(), 1e-9);
    }

    @Test
    public void theOverallQoEWeighsEachEstimationOnceTheLatestLast() {
        // 0.875 * 1 + 0.125 * 5
        assertEquals(1.5, new QoeEstimator().estimateOverallQoE(new double[]{1, 5}), 1e-9);
    }

    @Test
    public void droppedFramesArePenalizedOncePerFrame() {
        QoeEstimator estimator = new QoeEstimator();
        double quality = Math.log(2000 / 254.0);
        // Video metrics carry the running total of dropped frames: 5, then 10 in all.
        estimator.addRepSwitchMetric(videoSwitch("2000"));
        estimator.addVideoMetric(droppedFrames(5));
        estimator.addVideoMetric(droppedFrames(10));
        assertEquals(1 + 4 * (quality - 10 * FRAME_PENALTY) / MAX_QUALITY, estimator.calculateQoeScore(), 1e-9);
        // The reset clears this window's switches, yet the next window is penalized for 14 - 10 =
        // 4 frames, so the previous total survives the reset.
        estimator.resetQoeMetrics();

        // The next window: 4 more (14 in all).
        estimator.addRepSwitchMetric(videoSwitch("2000"));
        estimator.addVideoMetric(droppedFrames(14));
        assertEquals(1 + 4 * (quality - 4 * FRAME_PENALTY) / MAX_QUALITY, estimator.calculateQoeScore(), 1e-9);
        estimator.resetQoeMetrics();

        // A window without dropped frames has no penalty, not a negative one.
        estimator.addRepSwitchMetric(videoSwitch("2000"));
        assertEquals(1 + 4 * quality / MAX_QUALITY, estimator.calculateQoeScore(), 1e-9);
    }
}
