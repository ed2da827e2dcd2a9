/*
 * Feeds fragment load pairs to FragmentLoadIndicator and checks that getValue averages the
 * per-fragment ratios.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentLoadIndicatorTest {

    @Test
    public void theIndicatorIsTheMeanOfTheLoadRatios() {
        FragmentLoadIndicator indicator = new FragmentLoadIndicator();
        indicator.add(500, 800);
        // One fragment with 500 and 800 gives 500 / 800 = 0.625.
        assertEquals(0.625, indicator.getValue(), 1e-9);
        indicator.add(800, 800);
        indicator.add(800, 800);
        indicator.add(800, 800);
        // (0.625 + 1 + 1 + 1) / 4
        assertEquals(0.9063, indicator.getValue(), 1e-9);
    }
}
