/*
 * Covers the start activity's shell: toolbar, navigation drawer, start-screen cards, the privacy
 * policy dialog, opening documents, Back and Up, and the info, contact and privacy policy screens.
 * Most tests call start, tap a card or drawer row, and check the current fragment or the intent
 * that was started. Documents are copied from assets into the cache on a background thread before
 * a chooser starts, so those checks poll with awaitStarted. assertOpensDocument then compares the
 * cached copy byte for byte with the asset.
 */
package se.valvifen.cellatlas

import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import se.valvifen.cellatlas.controller.DrawerRowItem
import se.valvifen.cellatlas.util.PreferenceUtils
import se.valvifen.cellatlas.view.CellAtlasFragment
import se.valvifen.cellatlas.view.ContactFragment
import se.valvifen.cellatlas.view.InfoFragment
import se.valvifen.cellatlas.view.PrivacyPolicyFragment
import se.valvifen.cellatlas.view.StartScreenFragment
import se.valvifen.cellatlas.view.game.GameDashBoardFragment
import se.valvifen.cellatlas.view.game.GameEndFragment
import se.valvifen.cellatlas.view.game.GameStartFragment

class StartActivityTest : AppTest() {

    /**
     * Looked up by tag; null when no fragment has that tag.
     */
    private fun policyDialog() = activity.supportFragmentManager.findFragmentByTag("PrivacyPolicyDialog") as DialogFragment?

    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /** The dialog and the drawer copy their document on a background thread before starting the chooser. */
    private fun awaitStarted(): Intent {
        // Polls up to 100 times with 20 ms sleeps, about 2 s, running main-thread work each round,
        // and fails if nothing was started.
        repeat(100) {
            idle()
            // nextStartedActivity removes the intent it returns, so it is returned at once.
            nextStarted()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing was started")
    }

    private fun assertOpensDocument(chooser: Intent, fileName: String) {
        // The chooser wraps an ACTION_VIEW of the file provider's documents URI; the cached copy
        // must equal the asset.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://se.valvifen.cellatlas.fileprovider/documents/$fileName", view.data.toString())
        assertEquals(context.assets.open(fileName).readBytes().toList(), File(context.cacheDir, fileName).readBytes().toList())
    }

    @Test
    fun startShowsToolbarDrawerStartScreenAndThePolicyDialog() {
        start(acceptPolicy = false)
        assertEquals(activity.findViewById<Toolbar>(R.id.toolbar).title, activity.supportActionBar!!.title)
        val list = activity.findViewById<ListView>(R.id.drawer_list)
        assertEquals(1, list.headerViewsCount)
        // 12 counts the header plus 11 rows, so the loop starts at 1 to skip the header.
        assertEquals(12, list.adapter.count)
        for (position in 1 until list.adapter.count) {
            val row = list.adapter.getView(position, null, list)
            assertNotNull(row.findViewById<ImageView>(R.id.drawer_row_icon).drawable)
            assertEquals((list.adapter.getItem(position) as DrawerRowItem).title,
                row.findViewById<TextView>(R.id.drawer_row_title).text.toString())
        }
        assertTrue(current() is StartScreenFragment)
        for (card in listOf(R.id.start_cell_quiz_card, R.id.start_cell_atlas_card, R.id.start_blog_card,
                R.id.start_videos_card, R.id.start_info_card)) {
            assertTrue(activity.findViewById<View>(card).isShown)
        }

        val dialog = policyDialog()!!.dialog!!
        assertTrue(dialog.isShowing)
        // Neither Back nor a touch outside the window at (-10, -10) dismisses the dialog, so it
        // must be answered.
        dialog.onBackPressed()
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10f, -10f, 0))
        idle()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun policyDialogOpensThePolicyDeclinesOrAccepts() {
        start(acceptPolicy = false)
        // Tapping the body text opens the policy document.
        policyDialog()!!.dialog!!.findViewById<View>(R.id.dialog_body_text).performClick()
        assertOpensDocument(awaitStarted(), "privacy_policy.html")

        // Cancel finishes the activity without recording the policy as read.
        policyDialog()!!.dialog!!.findViewById<View>(R.id.dialog_cancel_button).performClick()
        assertTrue(activity.isFinishing)
        assertFalse(PreferenceUtils.hasReadPrivacyPolicy(context))

        // A fresh start shows the dialog again; OK records the policy as read, and the next start
        // shows no dialog.
        start(acceptPolicy = false)
        val dialog = policyDialog()!!.dialog!!
        dialog.findViewById<View>(R.id.dialog_ok_button).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(PreferenceUtils.hasReadPrivacyPolicy(context))

        start(acceptPolicy = false)
        assertNull(policyDialog())
    }

    @Test
    fun startScreenCardsOpenTheirScreensAndLinks() {
        start()
        click(R.id.start_cell_quiz_card)
        assertTrue(current() is GameStartFragment)
        // Back returns to the start screen before the next card is tapped.
        activity.onBackPressed()
        idle()

        click(R.id.start_cell_atlas_card)
        val atlas = current() as CellAtlasFragment
        // The atlas gets the cell_atlas_start_enums array as its enums argument.
        assertEquals(context.resources.getStringArray(R.array.cell_atlas_start_enums).toList(),
            atlas.requireArguments().getStringArray("enums")!!.toList())
        activity.onBackPressed()
        idle()

        click(R.id.start_info_card)
        assertTrue(current() is InfoFragment)
        activity.onBackPressed()
        idle()

        // The blog and video cards start an intent whose data is their URL instead of opening a
        // fragment.
        click(R.id.start_blog_card)
        assertEquals(context.getString(R.string.valvifen_news_url), nextStarted()!!.data.toString())
        click(R.id.start_videos_card)
        assertEquals(context.getString(R.string.valvifen_youtube_url), nextStarted()!!.data.toString())
    }

    @Test
    fun drawerRowsReachTheirBranches() {
        start()
        val screens = mapOf(R.string.drawer_row_cell_atlas_title to CellAtlasFragment::class.java,
            R.string.drawer_row_cell_quiz_title to GameStartFragment::class.java,
            R.string.drawer_row_info_title to InfoFragment::class.java,
            R.string.drawer_row_contact_title to ContactFragment::class.java)
        // Rows are tapped one after another without going back, each replacing the current screen.
        for ((title, screen) in screens) {
            tapDrawerRow(title)
            assertEquals(screen, current()!!.javaClass)
        }
        val links = mapOf(R.string.drawer_row_proficiency_title to R.string.valvifen_proficiency_url,
            R.string.drawer_row_blog_title to R.string.valvifen_news_url,
            R.string.drawer_row_signup_title to R.string.valvifen_signup_url,
            R.string.drawer_row_videos_title to R.string.valvifen_youtube_url,
            R.string.drawer_row_homepage_title to R.string.valvifen_homepage_url)
        for ((title, url) in links) {
            tapDrawerRow(title)
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(context.getString(url), intent.data.toString())
        }

        // From the drawer the dialog hides its cancel button, and OK just closes it.
        tapDrawerRow(R.string.privacy_policy)
        val dialog = policyDialog()!!.dialog!!
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_cancel_button).visibility)
        dialog.findViewById<View>(R.id.dialog_ok_button).performClick()
        idle()
        assertFalse(dialog.isShowing)

        tapDrawerRow(R.string.user_agreement)
        assertOpensDocument(awaitStarted(), "user_agreement.html")
    }

    @Test
    fun userAgreementThatCannotBeCopiedShowsASnackbar() {
        start()
        // A folder where the copy should go makes the copy fail.
        File(context.cacheDir, context.getString(R.string.user_agreement_file)).mkdirs()
        // The copy fails, so no chooser starts and a Snackbar shows the failed_open_privacy_policy
        // text.
        tapDrawerRow(R.string.user_agreement)
        idle()
        assertNull(nextStarted())
        val snackbarText = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(context.getString(R.string.failed_open_privacy_policy), snackbarText.text.toString())
    }

    /** The drawer slides in the frames that Robolectric does not draw: each frame's scroll step is run here. */
    private fun settle(drawer: DrawerLayout) = repeat(60) {
        drawer.computeScroll()
        idle(16)
    }

    @Test
    fun backAndUpFollowTheBackStackAndTheDrawer() {
        start()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The start screen shows no Up arrow; the test then taps the first ImageButton among the
        // toolbar's children to open the drawer.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back with the drawer open closes the drawer.
        activity.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        click(R.id.start_cell_atlas_card)
        // A card's screen turns Up on; Up pops back to the start screen and turns it off again.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        activity.onSupportNavigateUp()
        idle()
        assertTrue(current() is StartScreenFragment)
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)

        // The header and the branding action view go back to the start screen and close quiz results.
        val backHome = listOf({ activity.findViewById<ListView>(R.id.drawer_list).getChildAt(0).performClick() },
            { toolbar.menu.getItem(0).actionView!!.performClick() })
        // For each tap the quiz is opened and a GameEndFragment is pushed over it, with empty
        // attempt and model lists and zero levels. The tap must remove it and leave the start
        // screen current.
        for (tap in backHome) {
            click(R.id.start_cell_quiz_card)
            activity.navigateToFragment(GameEndFragment().apply {
                arguments = android.os.Bundle().apply {
                    putIntegerArrayList(GameDashBoardFragment.ATTEMPT_LIST, arrayListOf())
                    putParcelableArrayList(GameDashBoardFragment.MODEL_LIST, arrayListOf())
                    putInt(GameDashBoardFragment.EXTRA_LEVELS_COMPLETED, 0)
                }
            }, GameEndFragment::class.java.name, false)
            idle()
            tap()
            idle()
            assertNull(activity.supportFragmentManager.findFragmentByTag(GameEndFragment::class.java.name))
            assertTrue(current() is StartScreenFragment)
        }
    }

    @Test
    fun infoAndContactShowClickableLinks() {
        start()
        // Info links to the homepage URL; contact links by mailto to the contact address.
        val expected = mapOf(R.string.drawer_row_info_title to context.getString(R.string.valvifen_homepage_url),
            R.string.drawer_row_contact_title to "mailto:" + context.getString(R.string.valvifen_contact_email))
        for ((row, link) in expected) {
            tapDrawerRow(row)
            val textView = activity.findViewById<TextView>(R.id.link_text)
            val spans = (textView.text as Spanned).getSpans(0, textView.text.length, URLSpan::class.java)
            // single fails unless the text holds exactly one URLSpan; LinkMovementMethod makes the
            // link respond to taps.
            assertEquals(link, spans.single().url)
            assertTrue(textView.movementMethod is LinkMovementMethod)
        }
    }

    @Test
    fun privacyPolicyScreenLoadsThePolicyAndGoesBack() {
        start()
        activity.navigateToFragment(PrivacyPolicyFragment.newInstance(), PrivacyPolicyFragment.TAG, true)
        idle()
        val webView = activity.findViewById<android.webkit.WebView>(R.id.web_view)
        // The WebView loads the policy from the app's assets.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView).lastLoadedUrl)
        // OK returns to the start screen.
        click(R.id.privacy_ok)
        assertTrue(current() is StartScreenFragment)
    }
}
