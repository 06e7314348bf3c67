package se.valvifen.cellatlas

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import java.time.Duration

import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

import se.valvifen.cellatlas.controller.DrawerRowItem
import se.valvifen.cellatlas.util.PreferenceUtils
import se.valvifen.cellatlas.view.StartActivity

/**
 * What the tests share: StartActivity started as the launcher starts it, with the privacy policy accepted unless a
 * test says otherwise, and the main looper's clock advanced as the user waits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
abstract class AppTest {
    val context = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<StartActivity>
    val activity: StartActivity get() = controller.get()

    init {
        // Static, so events left by an earlier test would otherwise be counted.
        ShadowFirebaseAnalytics.events.clear()
        // FileProvider keeps each authority's folders in a static cache, which would outlive this test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun start(acceptPolicy: Boolean = true): StartActivity {
        // Stored before the activity starts, so it starts as for a user who has accepted the
        // policy.
        if (acceptPolicy) PreferenceUtils.setReadPrivacyPolicy(context)
        controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle(millis: Long = 0) {
        // Moves the clock first, so delayed tasks that are due by then run in this same idle.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper's tasks one by one, animation frames included, until that much time has passed. */
    fun frames(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        // Stepping one task at a time lets each animation frame see the clock move, as on a
        // device.
        while (SystemClock.uptimeMillis() < end) shadowOf(Looper.getMainLooper()).runOneTask()
    }

    fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** Taps the drawer row with that title and waits out the drawer's 300 ms delay. */
    fun tapDrawerRow(titleRes: Int) {
        val list = activity.findViewById<ListView>(R.id.drawer_list)
        val position = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as? DrawerRowItem)?.title == context.getString(titleRes)
        }
        // Scrolls the row into view so it has a child view; children are indexed from the first
        // visible position.
        list.setSelection(position)
        idle()
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, 0)
        // Afterwards the navigation has run.
        idle(300)
    }
}
