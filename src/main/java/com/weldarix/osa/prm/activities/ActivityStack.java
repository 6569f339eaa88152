/*
 * Keeps a process-wide list of weak references to the app's activities, newest last. Activities
 * join through addActivity and leave through removeActivity, and callers use the list to reach the
 * top activity, to finish every activity or to ask whether all tracked screens are stopped. The
 * weak references let an activity be garbage-collected even while its entry stays in the list.
 * Every method that scans or changes the list holds the static lock, so a check and the change
 * that follows it happen as one step.
 */
package com.weldarix.osa.prm.activities;

import android.app.Activity;

import com.weldarix.osa.prm.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Vector;

public final class ActivityStack
{
  private static ActivityStack instance = null;
  private static Object lock = new Object();
  private Vector<WeakReference<Activity>> activities = new Vector<WeakReference<Activity>>();

  private ActivityStack()
  {
  }

  public static ActivityStack getInstance() {
    if (instance == null)
      instance = new ActivityStack();
    return instance;
  }

  /**
   * Returns false for null or for an activity already present, compared with equals against each
   * live referent; otherwise it appends the activity as the new top and returns true.
   */
  public final boolean addActivity(Activity activity)
  {
    int i = 0;
    if (activity != null)
    {
      synchronized (ActivityStack.lock) {
        while (i < activities.size()) {
          // A collected entry yields null here, which never equals the argument, so it cannot
          // block an add.
          Activity existing = activities
                  .elementAt(i).get();
          if (activity.equals(existing)) {
            Logger.logInfoTagged("ActivitiesManager.AddActivity",
                    "activity 已经存在！");
            return false;
          }
          i++;
        }
        activities.add(new WeakReference<Activity>(activity));
        return true;
      }
    }
    Logger.logInfoTagged("ActivitiesManager.AddActivity",
            "activity == Null");
    return false;
  }

  /**
   * Returns the referent of the last entry, or null when the list is empty or that activity was
   * collected; older entries are never used as a fallback.
   */
  public final Activity getCurrentActivity()
  {
    synchronized (ActivityStack.lock) {
      if (activities.size() == 0) {
        Logger.logError("ActivitiesManager.getCurrentActivity():窗口队列Size==0");
        return null;
      }

      WeakReference<Activity> ref = activities
              .elementAt(activities.size() - 1);
      Activity act = ref.get();
      if (act == null)
      {
        Logger
          .logErrorTagged(
            "ActivitiesManager.GetCurrentActivity",
            "GetCurrentActivity == NULL, 是开机自启动或者程序可能已经出问题！");
      }
      return act;
    }
  }

  public final boolean removeActivity(Activity activity)
  {
    boolean result = false;
    if (activity == null) {
      Logger.logErrorTagged("ActivitiesManager.RemoveActivity",
              "activity == Null");
    } else {
      Logger.logInfo(
              "ActivitiesManager.removeActivity:activity="
                      + activity.getClass());
      synchronized (lock) {
        // Scans from the newest entry down and removes the first match; leaving the loop means no
        // match was found, and the method returns false.
        for (int i = activities.size() - 1; i >= 0; i--) {
          if (activity.equals(activities
                  .elementAt(i).get())) {
            activities.remove(i);
            Logger.logInfo("ActivitiesManager.removeActivity.size="
                    + activities.size());
            return true;
          }
        }
      }
      Logger.logErrorTagged(
              "ActivitiesManager.RemoveActivity",
              "找不到传入的activity窗口，程序可能已经出问题！");
    }

    return result;
  }

  /**
   * Returns true when the list is empty or every ActivityBase or MainActivity entry reports
   * getStopped(), and false at the first one still running; other types and collected entries are
   * skipped, so a list holding only those also gives true.
   */
  public final boolean isInBackground() {
    boolean result = true;
    synchronized (lock) {
      if (activities.size() == 0) {
        Logger.logInfo("Activities.getActivityIsBackgroundRun._myActivitiesColl.size()=0，可能为关机自启动时导致activity是空的");
      }
      else{
        for (int i = activities.size() - 1; i >= 0; i--) {
          Activity activity = activities
                  .elementAt(i).get();
          if ((activity instanceof ActivityBase)) {
            result = ((ActivityBase) activity).getStopped();
            if (!result)
              return false;
          } else if ((activity instanceof MainActivity)) {
            result = ((MainActivity) activity).getStopped();
            if (!result)
              return false;
          }
        }
      }
      return result;
    }
  }

  /**
   * Calls finish on each live activity from the top down; entries stay in the list until
   * removeActivity drops them.
   */
  public final void finishAll() {
    synchronized (lock) {
      for (int i = activities.size() - 1; i >= 0; i--) {
        Activity activity = activities
                .elementAt(i).get();
        if (activity != null)
          activity.finish();
      }
    }
  }
}
