/*
 * Searches a view tree depth first, either by class or by exact shown text. It can also drain the
 * main looper so that dialogs and saves queued by clicks take effect.
 */
package com.apps.ips.teachernotes3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views the screens build in code, which carry no ids. */
final class ScreenViews {
    private ScreenViews() {
    }

    /**
     * Returns matches in pre-order: the root first, then each child subtree in child order.
     * Subclasses of the given type match too.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when nothing matches; it never returns null.
     */
    static <T extends View> T first(View root, Class<T> type) {
        return all(root, type).get(0);
    }

    /**
     * The whole text must match exactly. The first match in tree order wins, and no match fails
     * the test with an AssertionError.
     */
    static TextView withText(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    /**
     * Runs every task queued on the main looper, such as dialogs and writes posted by click
     * handlers.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
