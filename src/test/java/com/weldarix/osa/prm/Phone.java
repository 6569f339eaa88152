package com.weldarix.osa.prm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.weldarix.osa.prm.activities.SplashActivity;

import prmstub.ContactsProvider;
import prmstub.MediaStoreProvider;

/**
 * The phone around the app under Robolectric: it starts the activities and services that the app
 * asks for, binds services, delivers activity results, fires alarms and lets the clock run.
 * Intents for other apps (dialer, settings, installer) are kept in {@link #outside}.
 */
public final class Phone {

    /** Clock milliseconds that pass per step, and the real milliseconds a step sleeps. */
    private static final long STEP = 50, SLEEP = 5;

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> outside = new ArrayList<>();
    /** The phone's address book, empty at first (Robolectric has no contacts provider). */
    public final ContactsProvider contacts = ContactsProvider.install();
    /** The phone's media store, which the system asks about a camera intent's output file. */
    private final MediaStoreProvider media = MediaStoreProvider.install();
    /**
     * The last entry is the top activity. Entries leave when they finish, are cleared or the
     * process is killed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Request codes of activities started for a result, keyed by the started activity. finish
     * delivers a result only for these.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Services whose onCreate has run on their controller. Only these are destroyed by kill, and
     * none is created twice.
     */
    private final java.util.Set<Service> created = new java.util.HashSet<>();
    /**
     * This grows across all services and restarts, so every onStartCommand gets a new start id.
     */
    private int startId;

    public Phone() {
        // Alarms on the elapsed-realtime clock fire by themselves as the looper clock passes them;
        // serve fires the wall-clock ones.
        ShadowAlarmManager.setAutoSchedule(true);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The same SIM and device for every Phone, so a restart never looks like a new SIM.
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        installServices();
        // A test before this one in the same JVM may have left an enrolment waiting for its SMS;
        // on a phone the app's process starts afresh, so that wait is dropped.
        com.weldarix.osa.prm.core.PrmEngine.getInstance().reset();
        com.weldarix.osa.prm.utils.SmsReceiver.stopSearch();
    }

    /** The app's services exist before anything binds them, so that a binding made in an
     * activity's onCreate gets the service's binder once the service is created. */
    private void installServices() {
        try {
            for (ServiceInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                ServiceController<? extends Service> c =
                        Robolectric.buildService(load(info.name).asSubclass(Service.class), intent);
                services.put(info.name, c);
                // onBind runs before the service's onCreate, only to get the binder that
                // bindService hands out for this intent.
                IBinder binder = c.get().onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                            intent.getComponent(), binder);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info means the test setup is broken, so the test fails at once.
            throw new AssertionError(e);
        }
    }

    /**
     * The app's process is killed and its icon tapped again: every activity and service is
     * destroyed (files and databases stay), then the app starts afresh.
     */
    public Phone restart() {
        kill();
        return launch();
    }

    /**
     * The phone is switched off and on: the app's process is gone as in {@link #restart()}, then
     * the system sends BOOT_COMPLETED to the app's receivers; no icon is tapped.
     */
    public Phone reboot() {
        kill();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // One step lets the receivers run and serves whatever they start.
        step(STEP);
        return this;
    }

    private void kill() {
        while (!stack.isEmpty()) {
            // From the top down; each activity is paused and stopped before it is destroyed.
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        requestCodes.clear();
        for (ServiceController<? extends Service> c : services.values()) {
            // A service that was never started has had no onCreate and gets no onDestroy.
            if (created.contains(c.get())) {
                c.destroy();
            }
        }
        created.clear();
        services.clear();
        // Both queues are emptied; the loop ends only when neither has an entry left.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) {
            // what the dead process asked for is gone with it
        }
        // New controllers, so the restarted app gets new service instances and binders.
        installServices();
    }

    /** Taps the app's icon, as a launcher does. */
    public Phone launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // -1 means the activity is not started for a result.
        start(intent, -1);
        return this;
    }

    /** Lets the given clock time pass, serving the app's requests meanwhile. */
    public Phone run(long millis) {
        // Only whole steps run: run(120) steps at t = 0, 50 and 100, so 150 ms of clock time pass.
        for (long t = 0; t < millis; t += STEP) {
            step(STEP);
        }
        return this;
    }

    /** Runs until the top activity is of the given class; fails after the given clock time. */
    public <T extends Activity> T waitFor(Class<T> cls, long millis) {
        // The check comes before each step: waitFor(cls, 100) checks at 0, 50 and 100 ms, stepping
        // after each, then fails.
        for (long t = 0; t <= millis; t += STEP) {
            Activity top = top();
            if (cls.isInstance(top)) {
                return cls.cast(top);
            }
            step(STEP);
        }
        throw new AssertionError("expected " + cls.getSimpleName() + " but the screen is " + screen());
    }

    /** Runs until the condition holds; fails after the given clock time. */
    public void waitUntil(String what, long millis, java.util.function.BooleanSupplier condition) {
        // Same timing as waitFor. A condition that already holds returns without any step.
        for (long t = 0; t <= millis; t += STEP) {
            if (condition.getAsBoolean()) {
                return;
            }
            step(STEP);
        }
        throw new AssertionError("waited in vain for " + what + "; the screen is " + screen());
    }

    public Activity top() {
        // Null when no activity is on the stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The activity at the top, its visible texts, a showing dialog and the last toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append(top == null ? "(no activity)" : top.getClass().getSimpleName());
        if (top != null) {
            texts(top.getWindow().getDecorView(), sb);
        }
        // The latest dialog may have been dismissed; it is listed only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // A hidden view is skipped together with everything inside it.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    /** Presses Back on the top activity. */
    public void back() {
        // Needs an activity on the stack.
        top().onBackPressed();
        step(STEP);
    }

    public void step(long millis) {
        try {
            // Real time passes as well, 5 ms per step, so that work on other threads can move on
            // between looper turns.
            Thread.sleep(SLEEP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs the main looper's tasks that fall due within the step and moves the clock by
        // millis. step(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        serve();
    }

    /** Does what the system does between two looper turns. */
    private void serve() {
        // Robolectric's auto-schedule times every alarm against elapsedRealtime, so the wall-clock
        // ones (RTC, RTC_WAKEUP) are fired here once System.currentTimeMillis() reaches them.
        android.app.AlarmManager am = app.getSystemService(android.app.AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // RTC_WAKEUP is 0 and RTC is 1, so this picks exactly the wall-clock types and leaves
            // the elapsed ones to auto-schedule.
            if (alarm.getType() <= android.app.AlarmManager.RTC && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                shadowOf(am).fireAlarm(alarm);
            }
        }
        // Starting a service or an activity can start more or finish some, so passes repeat until
        // one finds nothing to do.
        boolean again = true;
        while (again) {
            again = false;
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                again = true;
            }
            ShadowActivity.IntentForResult started;
            while ((started = nextStarted()) != null) {
                start(started.intent, started.requestCode);
                again = true;
            }
            // From the top down, so removing an entry does not shift the ones still to be checked.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                if (a.isFinishing()) {
                    finish(i);
                    again = true;
                }
            }
        }
    }

    private ShadowActivity.IntentForResult nextStarted() {
        // With an activity on the stack, only starts made through the top activity are seen, with
        // their request codes. Otherwise starts made through the application are taken.
        if (top() != null) {
            return shadowOf(top()).getNextStartedActivityForResult();
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : new ShadowActivity.IntentForResult(intent, -1);
    }

    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        // Implicit intents and intents for other packages are never resolved; they are kept for
        // the test to inspect.
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        ServiceController<? extends Service> c = services.get(cn.getClassName());
        // A class of this package that is not listed as a service is kept outside as well.
        if (c == null) {
            outside.add(intent);
            return;
        }
        Service s = c.get();
        // onCreate runs only the first time this instance is started.
        if (created.add(s)) {
            c.create();
        }
        // Flags are 0, and each start gets the next start id.
        s.onStartCommand(intent, 0, ++startId);
    }

    private void start(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> cls = load(cn.getClassName()).asSubclass(Activity.class);
        // An existing instance took the intent, so nothing new is pushed.
        if (clearTop(intent, cls)) {
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        if (below != null) {
            // Only a resumed activity is paused, so it never gets onPause twice.
            if (below.get().isResumed()) {
                below.pause();
            }
            // A result is owed only when the request code is 0 or more and an activity below can
            // take it.
            if (requestCode >= 0) {
                requestCodes.put(c.get(), requestCode);
            }
        }
        // The activity starts its service in onCreate; the service is there before its binding
        // is delivered by the next looper turn.
        c.create();
        serve();
        c.start().postCreate(null).resume().visible();
        // An activity that is finishing is left to serve's finish pass, which pauses, stops and
        // destroys it.
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    /**
     * CLEAR_TOP for an activity in the stack: the activities above it are finished; with
     * SINGLE_TOP that instance gets the intent through onNewIntent and is resumed (returns true),
     * else it is finished too and a new one is started.
     */
    private boolean clearTop(Intent intent, Class<? extends Activity> cls) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        // The search starts at the top, so the nearest instance of the class is the one the stack
        // is cleared to.
        int at = stack.size() - 1;
        while (at >= 0 && stack.get(at).get().getClass() != cls) {
            at--;
        }
        if (at < 0) {
            return false;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // With activities above it, the target was stopped and needs a restart. At the top it is
        // resumed and is only paused before the new intent.
        boolean stopped = at < stack.size() - 1;
        // SINGLE_TOP keeps at + 1 entries, so the target stays; otherwise at entries remain, so it
        // goes too. With four entries and the target at 1, entries 3 and 2 are removed, or 3, 2
        // and 1.
        while (stack.size() > (singleTop ? at + 1 : at)) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            requestCodes.remove(c.get());
            c.pause().stop().destroy();
        }
        if (singleTop) {
            ActivityController<? extends Activity> c = stack.get(at);
            if (stopped) {
                c.restart();
            } else {
                c.pause();
            }
            c.newIntent(intent).resume();
        }
        // False when the target was finished too; the caller then pushes a new instance.
        return singleTop;
    }

    private void finish(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        Activity a = c.get();
        // Taken after the removal: the index equals the new size only if it was the last entry.
        boolean wasTop = index == stack.size();
        c.pause().stop().destroy();
        // Dropped whether or not the activity was the top, so no code outlives its activity.
        Integer requestCode = requestCodes.remove(a);
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            // Only an activity started for a result hands one back. receiveResult matches the
            // request by the intent the activity was started with.
            if (requestCode != null) {
                ShadowActivity sa = shadowOf(a);
                shadowOf(below.get()).receiveResult(new Intent(a.getIntent()), sa.getResultCode(),
                        sa.getResultIntent());
            }
            // The activity below comes back to the front.
            below.restart().resume();
        }
    }

    /**
     * An SMS arrives from the given number: the SMS_RECEIVED broadcast carries it as one
     * SMS-DELIVER PDU (3GPP, UCS-2 text), as the radio hands it to the apps on a phone.
     */
    public void receiveSms(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: "13800138000" has 11 digits and takes 6
        // bytes after padding.
        pdu.write(from.length());
        pdu.write(0x81); // unknown numbering plan, ISDN
        // An odd count is padded with F to fill the last byte.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds two digits, the second in the high half: "13" becomes 0x31.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x23}); // time stamp
        // UCS-2 takes two octets per character, and the length byte counts octets: "1234" gives 8.
        byte[] ud = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(ud.length);
        pdu.writeBytes(ud);
        // "pdus" and "format" are the extras under which the platform's SMS_RECEIVED carries its
        // messages.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        step(STEP);
    }

    /**
     * The phone joins a Wi-Fi network (true) or loses every network (false); the apps hear it
     * through the CONNECTIVITY_ACTION broadcast, as the system sends it.
     */
    public void wifi(boolean on) {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        // No active network stands for having lost every network.
        shadowOf(cm).setActiveNetworkInfo(!on ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED));
        // EXTRA_NO_CONNECTIVITY is true exactly when the network is gone.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        step(STEP);
    }

    /** The latest dialog if it shows, else null. */
    public AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an AlertDialog that is showing. An earlier dialog that
        // still shows is not seen.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class named by the manifest or an intent that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }
}
