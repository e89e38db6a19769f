/*
 * Polls the condition up to 250 times, sleeping 20 ms for background threads and advancing the
 * main looper's clock 100 ms each round, then fails with "timed out" if it still does not hold.
 */
package com.galrotia.qori;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper (and its clock) while background work goes on, until the condition holds. */
public final class Wait {

    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
