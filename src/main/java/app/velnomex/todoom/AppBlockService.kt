/*
 * Runs a foreground service that polls usage statistics every half second and, when the most
 * recently used package is in the list from the starting intent, shows a toast and launches this
 * app's own launch intent. onStartCommand sets that list and starts the polling thread only once,
 * guarded by the volatile running flag. onDestroy clears the flag so the loop exits after its
 * current sleep, removes the overlay if it is attached, and resets channels named after blocked
 * packages. onCreate must create the notification channel before startForeground posts to it.
 */
package app.velnomex.todoom

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.core.app.NotificationCompat

import java.util.Calendar

class AppBlockService : Service() {

    /**
     * Set by each onStartCommand and read by both the polling thread and onDestroy.
     */
    private lateinit var appsToBlock: List<String>


    private val channelId = "AppBlockServiceChannel"
    private val notificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    private val activityManager by lazy {
        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    private var windowManager: WindowManager? = null
    private var overlayView: View? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        Log.d("AppBlockService", "Service Created")
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay_layout, null)
    }

    /**
     * Volatile so the worker thread sees the false written by onDestroy on the main thread.
     */
    @Volatile
    private var running = false

    override fun onDestroy() {

        super.onDestroy()
        running = false
        Log.d("AppBlockService", "Service Destroyed")
        // removeView is only called when the overlay has a parent, meaning it is attached to a
        // window.
        windowManager?.let { wm ->
            overlayView?.let { overlay ->
                if (overlay.parent != null) {
                    wm.removeView(overlay)
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only channels whose id equals a blocked package name are touched; a missing channel
            // comes back null and is skipped.
            appsToBlock.forEach { pkg ->
                val channel = notificationManager.getNotificationChannel(pkg)
                channel?.let {
                    it.importance = NotificationManager.IMPORTANCE_DEFAULT
                    notificationManager.createNotificationChannel(it)

                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("AppBlockService", "Service Started")

        // A missing or non-list extra becomes an empty list, which blocks nothing; a sticky
        // restart passes a null intent and ends up here.
        appsToBlock = intent?.getSerializableExtra("appsToBlock") as? List<String> ?: emptyList()
        Log.d("AppBlockService", "Apps to block: $appsToBlock")

        // Start a background thread to check the current app and block if necessary; a later
        // start finds it running and only replaces the list that it reads.
        val alreadyRunning = running
        running = true
        // The flag is read before being set, so a second start leaves one loop running against the
        // new list.
        if (!alreadyRunning) Thread {
            while (running) {
                Log.d("AppBlockService", "Thread Chalu hai")
                blockCurrentApp()
                Thread.sleep(500) // Check every 0.5 second
            }
        }.start()

        // Create a notification and start the service in the foreground mode
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Focus Mode Active")
            .setContentText("Blocking distracting apps")
            .setSmallIcon(R.drawable.ic_notification)
            .build()
        // On newer platforms a started foreground service must call startForeground soon after
        // starting, and this notification fills that role.
        startForeground(1, notification)
        // START_STICKY has the system recreate the service after it is killed, with a null intent.
        return START_STICKY
    }

    private fun blockCurrentApp() {
        // Takes the package with the largest lastTimeUsed across the returned buckets, or null if
        // the manager is missing or the list is empty.
        val stats = queryRecentUsageStats()?.maxByOrNull { usageStats ->
            usageStats.lastTimeUsed
        }

        Log.d("UsageStats", "Package: ${stats?.packageName}")
        stats?.let {
            if (appsToBlock.contains(it.packageName)) {
                Log.d("P1", "Package: ${stats.packageName}")
                // Toasts need a Looper thread, so this is posted to the main thread instead of
                // running on the polling thread.
                Handler(Looper.getMainLooper()).post {
                    Log.d("P2", "Package: ${stats.packageName}")

                    Toast.makeText(applicationContext, "Access to this app is blocked in Focus Mode.", Toast.LENGTH_SHORT).show()
                }
                Log.d("P3", "Package: ${stats.packageName}")
                val intent = packageManager.getLaunchIntentForPackage("app.velnomex.todoom")
                Log.d("P4", "Package: ${stats.packageName}")
                intent?.let { launchIntent ->
                    Log.d("P5", "Package: ${stats.packageName}")
                    startActivity(launchIntent)
                }
            }
        }
    }

    private fun queryRecentUsageStats(): List<UsageStats>? {
        val usageStatsManager =
            applicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager?
        usageStatsManager ?: return null
        val calendar = Calendar.getInstance()
        val endTime = calendar.timeInMillis
        // The window runs from one day before now up to now, for example 10:00 yesterday to 10:00
        // today.
        calendar.add(Calendar.DATE, -1)
        val startTime = calendar.timeInMillis
        return usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelId,
                "App Block Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Channel for App Block Service"
            }
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(serviceChannel)
        }
    }
}
