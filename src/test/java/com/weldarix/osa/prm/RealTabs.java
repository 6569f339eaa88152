package com.weldarix.osa.prm;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Real tabs for a TabActivity. Robolectric's own TabActivity and TabHost stand-ins never start a
 * tab's activity; these shadows let the real TabActivity and TabHost run, and {@link Children}
 * starts the tab activities (LocalActivityManager, single mode) with Robolectric's controllers:
 * each is a child of the host (getParent(), finish and startActivity go through the host) and
 * follows the host's resume, pause, stop and destroy. Listed in robolectric.properties.
 */
public final class RealTabs {
    private RealTabs() {
    }

    /** Extends ManagedDialogs, the app's shadow of Activity, so that the host keeps its behaviour. */
    @Implements(TabActivity.class)
    public static class Host extends ManagedDialogs {
    }

    @Implements(TabHost.class)
    public static class Tabs extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Children {
        /**
         * Ordered CREATED < STARTED < RESUMED, which the comparisons in moveTo rely on.
         */
        private static final int CREATED = 1, STARTED = 2, RESUMED = 3;

        @RealObject
        private LocalActivityManager real;
        /**
         * Insertion order, so stop and destroy go through the children in the order they were
         * first started.
         */
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        private final Map<String, Integer> states = new LinkedHashMap<>();
        private String current;
        /** The state the host lets its current child have. */
        private int hostState = CREATED;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> c = children.get(id);
            // The child leaving the front ends at STARTED at most, or stays stopped when the host
            // itself is stopped.
            if (current != null && !current.equals(id) && children.containsKey(current)) {
                moveTo(current, Math.min(hostState, STARTED));
            }
            current = id;
            // A child is built only on the first start of its id; later starts bring back the same
            // instance.
            if (c == null) {
                c = Robolectric.buildActivity(load(intent), intent);
                children.put(id, c);
                c.create();
                // The parent is set after create, so the child's onCreate still sees no parent.
                // From start on, getParent() returns the host.
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
                ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
                c.start().postCreate(null);
                // A new child counts as started; moveTo below brings it to the host's state.
                states.put(id, STARTED);
            }
            // A child started while the host is only created ends stopped, and dispatchResume
            // later restarts and resumes it.
            moveTo(id, hostState);
            return c.get().getWindow();
        }

        private static Class<? extends Activity> load(Intent intent) {
            try {
                return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Moves one lifecycle step at a time, up or down. From RESUMED to CREATED it pauses and
         * then stops; from CREATED to RESUMED it restarts and then resumes. The id must be in
         * children.
         */
        private void moveTo(String id, int state) {
            ActivityController<? extends Activity> c = children.get(id);
            int now = states.get(id);
            if (now == CREATED && state > CREATED) {
                // A CREATED child here has been stopped before, since new children start at
                // STARTED, so it comes back through restart.
                c.restart();
                now = STARTED;
            }
            if (now == STARTED && state == RESUMED) {
                c.resume();
                now = RESUMED;
            }
            if (now == RESUMED && state < RESUMED) {
                c.pause();
                now = STARTED;
            }
            if (now == STARTED && state == CREATED) {
                c.stop();
                now = CREATED;
            }
            states.put(id, now);
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = children.get(id);
            // Null for an id that was never started.
            return c == null ? null : c.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : getActivity(current);
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected void dispatchResume() {
            hostState = RESUMED;
            if (current != null) {
                moveTo(current, RESUMED);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // The host's pause leaves its current child started, not stopped.
            hostState = STARTED;
            if (current != null) {
                moveTo(current, STARTED);
            }
        }

        @Implementation
        protected void dispatchStop() {
            hostState = CREATED;
            // Every child is stopped, not only the current one; the others are already at STARTED
            // or CREATED.
            for (String id : children.keySet()) {
                moveTo(id, CREATED);
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // Each child is stopped before it is destroyed. Clearing everything lets a later
            // startActivity build new children.
            for (String id : children.keySet()) {
                moveTo(id, CREATED);
                children.get(id).destroy();
            }
            children.clear();
            states.clear();
            current = null;
        }
    }
}
