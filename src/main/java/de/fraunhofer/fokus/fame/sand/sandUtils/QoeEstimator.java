/*
 * Turns playback metrics collected over time into a quality-of-experience score from 1 to 5.
 * Callers add error, startup, video, buffer and representation-switch records, then call
 * calculateQoeScore. That method takes a time-weighted log-bitrate quality over the last 30 s,
 * subtracts a smoothness penalty and a dropped-frame penalty, then a stall/startup penalty. It
 * normalizes the result, subtracts an error penalty and rescales. The metric lists persist until
 * resetQoeMetrics. The last bandwidth and dropped-frame total carry across score calls until
 * initEstimation.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import android.util.Log;

import de.fraunhofer.fokus.fame.sand.model.BufferLevel;
import de.fraunhofer.fokus.fame.sand.model.ErrorMetric;
import de.fraunhofer.fokus.fame.sand.model.RepSwitch;
import de.fraunhofer.fokus.fame.sand.model.Stalled;
import de.fraunhofer.fokus.fame.sand.model.StartupTime;
import de.fraunhofer.fokus.fame.sand.model.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class QoeEstimator {

    private static final String TAG = QoeEstimator.class.getSimpleName();
    /**
     * Weights of the smoothness penalty (LAMBDA) and the buffer penalty (MU). Quality is
     * ln(bandwidth / BITRATES_MIN), so BITRATES_MAX maps to ln(5000 / 254), about 2.98, the top of
     * the normalized range.
     */
    private static final Double COEFFS_LAMBDA = 1e-5;
    private static final Double COEFFS_MU = 8.0e-3;
    private static final Double BITRATES_MAX = 5.0e3;
    private static final Double BITRATES_MIN = 2.54e2;


    private final ArrayList<ErrorMetric> errorMetrics = new ArrayList<>();
    private final ArrayList<StartupTime> startupTimeMetrics =  new ArrayList<>();
    private final ArrayList<Video> videoMetrics =  new ArrayList<>();
    private final ArrayList<BufferLevel> bufferLevelMetrics =  new ArrayList<>();
    private final ArrayList<RepSwitch> repSwitchMetrics = new ArrayList<>();




    /**
     * Length in milliseconds of the window that ends at the current clock time when a score is
     * computed.
     */
    private long windowSize = 30000;
    // Last reported dropped frames value (used for computing the incremental after each key event)
    private double lastReportedDroppedFrames = 0;
    // Last reported toBandwidth value (used for computing the incremental during the key event)
    private double lastReportedToBandwidth = 0;
    private long frameRate = 24;


    public QoeEstimator() {
    }

    public void initEstimation() {
        this.windowSize = 30000;
        this.lastReportedDroppedFrames = 0;
        this.lastReportedToBandwidth = 0;
        this.frameRate = 24;
    }

    public double estimateOverallQoE(double[] qoeEstimations) {
        return estimateOverallQoEByEWMA(qoeEstimations, 0.875);
    }

    /**
     * Needs at least one element; an empty array throws. With input [4, 2] and alpha 0.875 the
     * result is 0.875 * 4 + 0.125 * 2 = 3.75.
     */
    public static double estimateOverallQoEByEWMA(double[] input, double alpha) {
        double output = input[0];
        for (int i = 1; i < input.length; i++) {
            output = alpha * output + (1 - alpha) * input[i];
        }
        return output;
    }

    public void addErrorMetric(ErrorMetric errorMetric){
        errorMetrics.add(errorMetric);
    }

    public void addVideoMetric(Video video) {
        videoMetrics.add(video);
    }

    public void addBufferLevelMetric(BufferLevel bufferLevel) {
        bufferLevelMetrics.add(bufferLevel);
    }

    public void addRepSwitchMetric(RepSwitch repSwitch) {
        repSwitchMetrics.add(repSwitch);
    }


    public void addStartupTimeMetric(StartupTime startupTime) {
        startupTimeMetrics.add(startupTime);
    }

    public void resetQoeMetrics() {
        errorMetrics.clear();
        videoMetrics.clear();
        bufferLevelMetrics.clear();
        repSwitchMetrics.clear();
        startupTimeMetrics.clear();
    }

    public double calculateQoeScore() {
        double avg = calculateVideoScore();
        double bufferScore = getBufferDegradationScore();
        double errorScore = getErrorDegradationScore();

        Log.d(TAG, "Video Score: "+avg );
        Log.d(TAG, "Buffer Score: "+bufferScore );
        Log.d(TAG, "Error Score: "+errorScore );

        // For example, a video score of 2.0 and a buffer score of 12 give 2.0 - 0.096 = 1.904.
        // That normalizes to 1.904 / 2.98, about 0.639. With one warning the error score is
        // tanh(0.2), about 0.197, which leaves 0.442 and rescales to about 2.77.
        avg = Math.max(avg - (COEFFS_MU * bufferScore), 0);

        double max = Math.log(BITRATES_MAX / BITRATES_MIN);
        double min = 0;
        avg = normalize(avg, min, max);
        Log.d(TAG, "Normalized Score: "+avg );

        min = 1.0;
        max = 5.0;
        avg = rescale(Math.max(avg-errorScore, 0), min, max);
        avg = Math.min(avg, 5);
        Log.d(TAG, "Calculated Score: "+avg );

        return avg;
    }

    private double calculateVideoScore(){
        long currentTimestamp = System.currentTimeMillis();
        long periodIntervalStart = currentTimestamp - windowSize;

        ArrayList<Long> durationArray = new ArrayList<>();
        ArrayList<Long> toBandwidthArray = new ArrayList<>();
        ArrayList<Double> qualityArray = new ArrayList<>();

        // Iterate from the most recent value
        int i = repSwitchMetrics.size();
        while (i-- > 0) {

            // A switch with no media type is treated as video.
            String mediaType = repSwitchMetrics.get(i).mediatype!=null?repSwitchMetrics.get(i).mediatype:"video";

            if (Objects.equals(mediaType, "video")){
                RepSwitch repSwitch = repSwitchMetrics.get(i);

                try {
                    String toBwd = repSwitch.tobandwidth;
                    // A switch at 95,000 ms with 2000 and one at 80,000 with 1000 give, at time
                    // 100,000, durations of 5000 and 15,000. The lists end up ordered from oldest
                    // to newest.
                    double quality = qualityFunction(Long.parseLong(toBwd));
                    // From new (repSwitchMetrics[i]) to old (currentTimestamp)
                    durationArray.add(0, currentTimestamp - repSwitch.getT());
                    toBandwidthArray.add(0, Long.valueOf(toBwd));
                    qualityArray.add(0, quality);
                }catch (Exception ne){
                    Log.e(TAG, "Not able to parse RepSwitch["+ i +"].tobandwidth to long");
                }
                // From new (currentTimestamp) to old (repSwitchMetrics[i])
                currentTimestamp = repSwitch.getT();
            }
        }

        // The bandwidth remembered from the previous call covers the time from the window start up
        // to the oldest switch, or up to now if there were no switches.
        if (lastReportedToBandwidth != 0) {
            durationArray.add(0, currentTimestamp - periodIntervalStart);
            toBandwidthArray.add(0, (long) lastReportedToBandwidth);
            qualityArray.add(0, qualityFunction(lastReportedToBandwidth));
        }
        // Save the last toBandwidth
        if (!toBandwidthArray.isEmpty()) {
            // The last element is the newest bandwidth, and the next call uses it as the starting
            // level.
            lastReportedToBandwidth = toBandwidthArray.get(toBandwidthArray.size() - 1);
        }

        // Weighted average quality
        double videoScore = getWeightedAverage(qualityArray, durationArray);

        // Smoothness penalty
        double smoothnessPenalty = 0;
        if (qualityArray.size() > 1) {
            int k = 0;
            for (int j = 1; j < qualityArray.size(); j++) {
                smoothnessPenalty += Math.abs(qualityArray.get(j) - qualityArray.get(k));
                k++;
            }
            // The summed absolute steps are divided by the number of qualities, not the number of
            // steps. For qualities a, b and c the penalty is (|b-a| + |c-b|) / 3.
            smoothnessPenalty /= qualityArray.size();
        }
        return videoScore - (COEFFS_LAMBDA * smoothnessPenalty) - getDroppedFramesVideoDegradation();
    }

    private double getBufferDegradationScore(){
        double stallingTime = 0;
        for(BufferLevel bufferLevel: bufferLevelMetrics){
            if(!bufferLevel.stalled.isEmpty()){
                for(Stalled stalled: bufferLevel.stalled){
                    stallingTime += Double.parseDouble(stalled.stalledDuration);
                }
            }
        }
        double initialLoadTime = 0;
        for(StartupTime startupTime: startupTimeMetrics){
            if(startupTime.getCanPlay()> 0 && startupTime.getManifestLoadingInitialized() > 0){
                initialLoadTime += startupTime.getCanPlay() - startupTime.getManifestLoadingInitialized();
            }
        }
        // Parsed stall durations and each valid startup gap are summed, divided by 1000 and scaled
        // by 1.2. For example, 2000 stalled plus a 3000 startup gap gives 6.0.
        return ((stallingTime + initialLoadTime)/1000) * 1.2;
    }

    private double getErrorDegradationScore(){
        int  fatals = 0;
        int warnings = 0;
        for(ErrorMetric errorMetric: errorMetrics){
            // Anything other than a case-insensitive "true", including null, counts as a warning.
            if(Boolean.parseBoolean(errorMetric.fatal)){
                fatals++;
            }else {
                warnings++;
            }
        }
        // Each term stays below 1. One fatal and five warnings give tanh(1) + tanh(1), about 1.52.
        return Math.tanh(fatals) + Math.tanh(warnings*0.2);
    }

    private double getDroppedFramesVideoDegradation() {
        double totalDroppedFrames = lastReportedDroppedFrames;
        for(Video video:videoMetrics){
            if(Objects.equals(video.eventType, "droppedFrames")){
                // The value is a running total, so the last matching event wins rather than being
                // added up.
                totalDroppedFrames = Long.parseLong(video.droppedframes);
            }
        }
        double droppedFrames = totalDroppedFrames - lastReportedDroppedFrames;
        // Overwrite
        lastReportedDroppedFrames = totalDroppedFrames;
        Log.d(TAG, "==> totalDroppedFrames: "+totalDroppedFrames);
        Log.d(TAG, "==> droppedFrames: "+droppedFrames);
        // Only frames dropped since the previous call count. For example, 72 new drops give 72000
        // / (24 * 30000) = 0.1; with no new event the total is unchanged and the penalty is 0.
        return (1000 * droppedFrames) / (frameRate * windowSize);
    }

    /**
     * Both lists must have the same length. An empty list, or one whose weights sum to zero, gives
     * 0.
     */
    private static double getWeightedAverage(List<Double> values, List<Long> weights) {
        double totalWeightedValueSum = 0;
        long totalWeightSum = 0;
        for (int i = 0; i < values.size(); i++) {
            totalWeightedValueSum += values.get(i) * weights.get(i);
            totalWeightSum += weights.get(i);
        }
        if (totalWeightSum == 0) {
            return 0;
        }
        return totalWeightedValueSum / totalWeightSum;
    }

    private static double qualityFunction(double bw) {
        return Math.log(bw / BITRATES_MIN);
    }

    private static double normalize(double elm, double min, double max) {
        // Values below min return min, and values above max return 1, the top of the normalized
        // range.
        if (elm < min) {
            return min;
        } else if (elm > max) {
            return 1;
        } else {
            return (elm - min) / (max - min);
        }
    }

    private static double rescale(double elm, double min, double max) {
        return (elm * (max - min)) + min;
    }
}
