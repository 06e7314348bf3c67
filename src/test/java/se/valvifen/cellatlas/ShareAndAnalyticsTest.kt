/*
 * Checks the end screen's Share flow and the analytics events. A quiz is played until time runs
 * out, Share asks for storage permission, and the answer decides whether a chooser with a PNG of
 * the results starts. Native graphics mode is set so the views are drawn with real graphics and
 * the written picture has real dimensions. A last test checks that start-screen and drawer
 * navigation log SELECT_CONTENT and SCREEN_VIEW events with the expected parameters.
 */
package se.valvifen.cellatlas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.view.View

import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.nio.ByteBuffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import se.valvifen.cellatlas.util.Analytics

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareAndAnalyticsTest : AppTest() {

    /**
     * Parameters of each logged event with this name; !! fails if one was logged with null
     * parameters.
     */
    private fun events(name: String) = ShadowFirebaseAnalytics.events.filter { it.first == name }.map { it.second!! }

    /** Plays a quiz until the time runs out, taps Share and answers the storage permission request. */
    private fun shareResults(answer: Int) {
        start()
        click(R.id.start_cell_quiz_card)
        click(R.id.game_start_button)
        // 63 s covers the 60 s limit and the time-up blink, so the end screen with its Share
        // button is showing.
        idle(63_000)
        click(R.id.game_end_share)
        assertEquals(1, events(FirebaseAnalytics.Event.SHARE).size)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Only the system's permission screen has started, nothing has been shared yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        // The shadow grants the permission before the result is delivered, so a permission check
        // in the handler sees the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(context).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
    }

    @Test
    fun aGrantedStoragePermissionSharesAPictureOfTheResults() {
        shareResults(PackageManager.PERMISSION_GRANTED)
        // Robolectric's nextStartedActivity removes each intent it returns; the permission screen
        // was taken above, so this is the share chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        assertEquals(context.getString(R.string.share_highscore_subject), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(context.getString(R.string.share_highscore_text), send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("content://se.valvifen.cellatlas.fileprovider/pictures/highscore.png",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        val picture = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "highscore.png")
        val results = activity.findViewById<View>(R.id.game_end_layout)
        // A PNG whose header gives the results' width.
        assertEquals(results.width, ByteBuffer.wrap(picture.readBytes(), 16, 4).int)
    }

    @Test
    fun aDeniedStoragePermissionSharesNothing() {
        shareResults(PackageManager.PERMISSION_DENIED)
        // The permission screen was the only activity started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun navigationAndScreenViewsReachFirebase() {
        start()
        // The same object comes back for the activity and the application context.
        assertSame(Analytics.getInstance(context), Analytics.getInstance(activity))
        click(R.id.start_cell_atlas_card)
        tapDrawerRow(R.string.drawer_row_info_title)

        val choices = events(FirebaseAnalytics.Event.SELECT_CONTENT)
        // The card tap is logged with fromDrawer false and the drawer row with true, in that
        // order.
        assertEquals(listOf("CELL_ATLAS" to "false", "INFO" to "true"),
            choices.map { it.getString(FirebaseAnalytics.Param.ITEM_ID) to it.getString("fromDrawer") })
        assertTrue(choices.all { it.getString(FirebaseAnalytics.Param.CONTENT_TYPE) == "navigation_content" })
        assertEquals(listOf("CellAtlasFragment", "InfoFragment"),
            events(FirebaseAnalytics.Event.SCREEN_VIEW).map { it.getString(FirebaseAnalytics.Param.SCREEN_NAME) })
    }
}
