/*
 * Polls a condition by running due main-looper work and sleeping in real time, and gathers the
 * texts a view tree currently shows. idleUntil is the base that the other test helpers build their
 * waits on. visibleTexts walks the hierarchy depth-first, so the list follows child order.
 */
package com.branera.amplifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class TestUtil {
    private TestUtil() {
    }

    /**
     * support-v4's AsyncTaskLoader runs loadInBackground on its own thread pool
     * (android.support.v4.content.ModernAsyncTask, not android.os.AsyncTask) and posts
     * the result to the main looper: run main-looper work until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. Because the condition is tested before the deadline
        // check, it is always evaluated at least once, even with a timeout of zero.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the caller can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Runs main-looper work until the activity shows the string, in a view or a message. */
    public static void assertShows(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        // Resolves the string once, then waits up to 10 seconds for an exact match among the
        // visible texts.
        idleUntil(() -> visibleTexts(activity.getWindow().getDecorView()).contains(text), 10_000);
    }

    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so its children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null or empty texts are skipped, so empty TextViews add no blank entries.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
