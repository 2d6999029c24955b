/*
 * Keeps the application context given to attach and a weak reference to the activity in front.
 * ActivityLifecycleTracker has to be registered for the reference to follow resume and pause. The
 * weak reference lets a finished activity be collected, so resumedActivity can read null even
 * before any pause.
 */
package core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/** The application context, and the activity in front (kept by [ActivityLifecycleTracker]). */
object ContextHolder {
    var context: Context? = null
        private set
    internal var resumed: WeakReference<Activity>? = null
    val resumedActivity: Activity? get() = resumed?.get()

    fun attach(context: Context) {
        this.context = context
    }
}

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        ContextHolder.resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps a late pause of one activity from clearing another that has
        // already resumed.
        if (ContextHolder.resumedActivity === activity) {
            ContextHolder.resumed = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
