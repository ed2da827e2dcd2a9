/*
 * Keeps a running average of download time divided by segment duration over all segments added so
 * far. The result is rounded at each step and never drops below 0.00001, so readers of getValue
 * always get a positive number.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

public class FragmentLoadIndicator {

    private final static String TAG = FragmentLoadIndicator.class.getSimpleName();

    private int counter = 0;

    /**
     * Floor value. On the first add it is multiplied by zero, so it never skews the mean.
     */
    private double value = 0.00001d;

    public double getValue() {
        return value;
    }

    public void add(final double downloadTime, final double segmentDuration) {
        counter++;

        // Rounds the ratio to 3 decimals: 1.2345 / 2 = 0.61725, times 1000 is 617.25, which rounds
        // to 617 and gives 0.617.
        double fli = (Math.round((downloadTime / segmentDuration) * 1000)) / 1000d;
        SandLog.d(TAG, "[FragmentLoadIndicator] FLI: " + fli + " = Math.round((" +  downloadTime + "/ "+ segmentDuration + ") * 1000)) / 1000");
        SandLog.d(TAG, "[FragmentLoadIndicator] OldValue: " + value + ", Count: " + counter);

        // The running mean of the ratios, rounded to 4 decimals. With ratios 0.625, 1.0 and 1.0,
        // the value becomes 0.625, then (0.625 + 1.0) / 2 = 0.8125, then (0.8125 * 2 + 1.0) / 3 =
        // 0.875.
        double val = ((value * (counter - 1) + fli) / counter);
        val = (Math.round(val * 10000)) / 10000d;
        // A mean that rounds to 0 is lifted back to 0.00001.
        this.value =  Math.max(0.00001, val);

        SandLog.d(TAG, "[FragmentLoadIndicator] New FragmentLoadIndicator: Math.max(0.00001," + val + ") = " + this.value);
    }

    @Override
    public String toString() {
        return "FragmentLoadIndicator{" +
                "counter=" + counter +
                ", value=" + value +
                '}';
    }
}
