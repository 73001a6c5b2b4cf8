/*
 * Each round of runUntil runs the caller's step, drains due main-thread work and tests the
 * condition. It then sleeps 20 ms of real time for background threads and moves the device's clock
 * on by 100 ms. A 30_000 ms limit therefore allows about 300 rounds and at least 6 s of real
 * sleeping. Callers pass a condition of false just to run for a span.
 */
package com.melvirel.health.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.melvirel.health.app.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's main thread under Robolectric, its host here, as a device would: the main looper
 * works off what is due, the device's clock moves on while background work (network, timers) runs
 * in real time.
 */
public final class Host {

    private Host() {
    }

    /**
     * Runs until done holds or maxMillis of the device's clock have passed; eachRound runs first in
     * every round (a meter advertising, say). Returns whether done held.
     */
    public static boolean runUntil(BooleanSupplier done, Runnable eachRound, long maxMillis) throws InterruptedException {
        // The limit is measured on the device's clock, not on wall time.
        long end = SystemClock.uptimeMillis() + maxMillis;
        while (true) {
            eachRound.run();
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idle, so work already due counts before the deadline
            // is tested. A condition that holds at the start still returns true after one round.
            if (done.getAsBoolean()) {
                return true;
            }
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static boolean runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        return runUntil(done, () -> { }, maxMillis);
    }

    /**
     * The update dialog's text and buttons, as the user sees them.
     */
    static String updateDialog(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_update_content_desc)).getText()
                + " [" + ((Button) dialog.findViewById(R.id.fbtn_update_cancel)).getText()
                + "] [" + ((Button) dialog.findViewById(R.id.fbtn_update_confirm)).getText() + "]";
    }

    static String required(String property) {
        String value = System.getProperty(property);
        // An unset property fails fast with a message naming the -D flag.
        if (value == null) {
            throw new IllegalArgumentException("missing -D" + property + "=...; see README.md");
        }
        return value;
    }
}
