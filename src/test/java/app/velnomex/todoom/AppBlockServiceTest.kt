/*
 * Tests AppBlockService under Robolectric. Each test seeds fake daily usage stats, starts the
 * service with an optional package list, waits for its background loop, and then checks toasts,
 * started activities, notification channels and threads. The setup makes com.example.game the most
 * recently used package and com.example.notes an older one. Tests list one package or the other to
 * decide whether blocking should fire. Most assertions run after destroy, once the main looper has
 * flushed what the loop posted.
 */
package app.velnomex.todoom

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class AppBlockServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun usedApps() {
        val now = System.currentTimeMillis()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Each pair is a package and how many milliseconds ago it was used. Game at 1_000 is newer
        // than notes at 60_000, so game counts as the latest app.
        for ((pkg, ago) in listOf("com.example.notes" to 60_000L, "com.example.game" to 1_000L)) {
            usage.addUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 3_600_000)
                    .setLastTimeStamp(now - ago).setLastTimeUsed(now - ago).build()
            )
        }
    }

    private fun intent(apps: ArrayList<String>?) = Intent(app, AppBlockService::class.java).apply {
        // A null list sends no extra at all, which is different from an empty list;
        // noListInTheIntentBlocksNothing depends on this.
        if (apps != null) putExtra("appsToBlock", apps)
    }

    /**
     * startCommand(0, 1) passes flags 0 and start id 1 after create, so each test begins with
     * exactly one start.
     */
    private fun start(apps: ArrayList<String>?): ServiceController<AppBlockService> =
        Robolectric.buildService(AppBlockService::class.java, intent(apps)).create().startCommand(0, 1)

    /** Waits past one poll of the service's loop and runs what it posted to the main thread. */
    private fun poll() {
        // The sleep uses real time because the loop runs on its own thread, which Robolectric's
        // paused main looper does not advance.
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startRunsInForegroundWithItsNotification() {
        val controller = Robolectric.buildService(AppBlockService::class.java, intent(arrayListOf())).create()
        val service = controller.get()
        // This snapshot lets the later filter count only threads created after the service
        // started.
        val before = Thread.getAllStackTraces().keys

        assertEquals(Service.START_STICKY, service.onStartCommand(controller.intent, 0, 1))
        // A second start with id 2 checks that starting again does not add another polling thread,
        // since the count must stay at one.
        service.onStartCommand(controller.intent, 0, 2)
        poll()
        // The prefix match also catches nested and lambda classes of AppBlockService, because
        // their names begin with the service class name.
        val pollers = Thread.getAllStackTraces().filter { (thread, stack) ->
            thread !in before && stack.any { it.className.startsWith(AppBlockService::class.java.name) }
        }
        assertEquals(1, pollers.size)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("AppBlockServiceChannel", notification.channelId)
        assertEquals("Focus Mode Active", shadowOf(notification).contentTitle)
        assertEquals("Blocking distracting apps", shadowOf(notification).contentText)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        controller.destroy()
    }

    @Test
    fun blocksOnlyWhenTheLatestUsedAppIsListed() {
        val notLatest = start(arrayListOf("com.example.notes"))
        poll()
        notLatest.destroy()
        // Notes was used before game, so listing only notes must show no toast and start no
        // activity.
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)

        val latest = start(arrayListOf("com.example.game"))
        poll()
        latest.destroy()
        assertEquals("Access to this app is blocked in Focus Mode.", ShadowToast.getTextOfLatestToast())
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun noListInTheIntentBlocksNothing() {
        val controller = start(null)
        poll()
        controller.destroy()
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun stopResetsListedChannelsAndEndsTheLoop() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The channel id equals the listed package and starts at low importance, so the reset to
        // default on destroy can be seen.
        notifications.createNotificationChannel(
            NotificationChannel("com.example.game", "Game", NotificationManager.IMPORTANCE_LOW)
        )
        val controller = start(arrayListOf("com.example.game"))
        poll()
        controller.destroy()

        assertEquals(
            NotificationManager.IMPORTANCE_DEFAULT,
            notifications.getNotificationChannel("com.example.game").importance
        )
        poll()
        // The toasts are cleared between two polls after destroy; a count of zero then shows that
        // the loop posted nothing more once it ended.
        ShadowToast.reset()
        poll()
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
