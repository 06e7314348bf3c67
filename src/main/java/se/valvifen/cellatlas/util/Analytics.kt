/*
 * Wraps one FirebaseAnalytics instance and turns app events into Firebase's standard event names
 * and parameters: screen views, game results, early game exits, score shares and navigation picks.
 * Each public method fills a fresh Bundle and hands it to the private logEvent, which is the
 * single path to Firebase. Instances come only through the companion, since the constructor is
 * private.
 */
package se.valvifen.cellatlas.util

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class Analytics private constructor(context: Context) {
    /**
     * The companion passes the constructor reference to SingletonHolder, which is the only way
     * other code can obtain an Analytics.
     */
    companion object : SingletonHolder<Analytics, Context>(::Analytics)

    private val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logScreen(activity: Activity, screenName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        /**
         * The screen class is the activity's simple class name, so one activity that logs several
         * screen names reports the same class each time.
         */
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    fun logGameScore(levelId: Long, gameTime: Long, success: Boolean) {
        val bundle = Bundle()
        // The elapsed game time is the value sent as the score, and the success flag goes as the
        // text "true" or "false". For example, level 3 won in 42000 gives SCORE 42000, LEVEL 3 and
        // SUCCESS "true".
        bundle.putLong(FirebaseAnalytics.Param.SCORE, gameTime)
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, levelId)
        bundle.putString(FirebaseAnalytics.Param.SUCCESS, success.toString())
        logEvent(FirebaseAnalytics.Event.POST_SCORE, bundle)
    }

    fun logGameExitPrematurely(levelId: Long, gameTime: Long) {
        val bundle = Bundle()
        bundle.putLong(FirebaseAnalytics.Param.LEVEL_NAME, levelId)
        bundle.putLong(FirebaseAnalytics.Param.SCORE, gameTime)
        logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle)
    }

    fun logShareScore() {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "game_score")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "score_pie")
        bundle.putString(FirebaseAnalytics.Param.METHOD, "null")
        logEvent(FirebaseAnalytics.Event.SHARE, bundle)
    }

    fun logNavigationItemSelected(content: String, fromDrawer: Boolean) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "navigation_content")
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, content)
        // A custom key sits beside the standard ones and is also sent as text.
        bundle.putString("fromDrawer", fromDrawer.toString())
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    private fun logEvent(eventName: String, bundle: Bundle) {
        firebase.logEvent(eventName, bundle)
    }

    enum class NavigationContent {
        CELL_ATLAS,
        CELL_QUIZ,
        PROFICIENCY,
        BLOG,
        USER_CLUB,
        VIDEOS,
        HOMEPAGE,
        INFO,
        CONTACT,
        PRIVACY

    }
}
