/*
 * Keeps a list of activities with the most recently pushed one at index 0, so getTop returns that
 * one, or null when the list is empty.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

final class ActivityStack {
    private final List<Activity> activities = new LinkedList<>();

    Activity getTop() {
        return (activities.size() == 0) ? null : activities.get(0);
    }

    void remove(Activity activity) {
        activities.remove(activity);
    }

    void push(Activity activity) {
        // Pushing an activity that is already present leaves its position unchanged instead of
        // moving it to the top.
        if (activities.contains(activity)) {
            return;
        }

        activities.add(0, activity);
    }
}
