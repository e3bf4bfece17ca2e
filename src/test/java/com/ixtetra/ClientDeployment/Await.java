/*
 * Polls a condition every 50 ms for up to 15 seconds, running pending main-looper tasks between
 * polls so that work posted to the UI thread completes; a timeout fails the test with an
 * AssertionError.
 */
package com.ixtetra.ClientDeployment;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper until a condition holds, for at most 15 seconds. */
final class Await {
    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle runs anything that was posted while the condition became true.
        ShadowLooper.idleMainLooper();
    }
}
