package com.vxm.sport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;

import org.robolectric.Robolectric;

/** Starts MainActivity and waits for its background work, advancing the paused main looper. */
public final class TestSupport {
    public static MainActivity launch(String apiBase) {
        System.setProperty("vxm.api", apiBase);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    /** Lets the clock run on by steps of 100 ms, the background threads keeping up. */
    public static void advance(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }
}
