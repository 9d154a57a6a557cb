package analytics.api

import analytics.session.AnalyticsSessionManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.devtodev.analytics.internal.core.ServicesFactory

/**
 * The library's start: call initialize once, from the app's Application.onCreate.
 */
object Analytics {
    internal var manager: AnalyticsSessionManager? = null
        private set

    /**
     * Starts the library against the analytics server at serverUrl; sessions then follow the app's
     * activities as they resume and pause.
     */
    fun initialize(context: Context, serverUrl: String): SdkCallbacks {
        // applicationContext must be an Application, or this cast throws.
        val application = context.applicationContext as Application
        val sessionManager = AnalyticsSessionManager(ServicesFactory(application, serverUrl), application)
        // Every activity's resume starts and every pause stops; a second initialize would register
        // another set of callbacks beside these.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = sessionManager.startActivity()
            override fun onActivityPaused(activity: Activity) = sessionManager.stopActivity()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        manager = sessionManager
        // Called on the main thread from Application.onCreate, this finishes before any callback
        // above can run.
        sessionManager.initSdk()
        return sessionManager
    }

    /** Hears the active user's backend id whenever the server gives one. */
    fun setBackendIdListener(listener: ((Long) -> Unit)?) {
        // Before initialize, manager is null and the listener is dropped.
        manager?.setBackendIdListener(listener)
    }
}
