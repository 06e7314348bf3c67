/*
 * Drives the cell quiz through Robolectric using AppTest's helpers. Each test opens the board from
 * the start screen, reads which cell type each cell shows by mapping its drawable back to the
 * resource it was created from, and clicks cells while advancing the clock. The tests check that a
 * wrong pick colours and disables a cell and costs time, that levels grow, and that the end screen
 * text, saved high score and Firebase events are right. They also cover the Back confirmation
 * dialog and the board surviving recreation. The time bar's progress counts down from 1000 over 60
 * s, so one unit is 60 ms.
 */
package se.valvifen.cellatlas

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.firebase.analytics.FirebaseAnalytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import se.valvifen.cellatlas.controller.GameCell
import se.valvifen.cellatlas.model.CellAtlasModel
import se.valvifen.cellatlas.view.game.GameDashBoardFragment
import se.valvifen.cellatlas.view.game.GameEndFragment
import se.valvifen.cellatlas.view.game.GameStartFragment
import se.valvifen.cellatlas.view.game.GameTimeProgressView

class CellQuizTest : AppTest() {

    /** The cell type's title of each cell picture. */
    private val titles: Map<Int, String> by lazy {
        CellAtlasModel.values().flatMap { model ->
            val images = context.resources.obtainTypedArray(model.cellImagesArrayResId)
            (0 until images.length()).map { images.getResourceId(it, 0) to context.getString(model.titleResId) }
        }.toMap()
    }

    /**
     * Flattens the board: game_main_layout holds row groups, and every child of a row is cast to
     * GameCell, so any other child type fails the cast.
     */
    private fun cells(): List<GameCell> {
        val board = activity.findViewById<LinearLayout>(R.id.game_main_layout)
        return (0 until board.childCount).map { board.getChildAt(it) as ViewGroup }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as GameCell } }
    }

    /**
     * Robolectric's drawable shadow records the resource id the drawable came from; looking it up
     * in titles gives the cell type, or null for a cell with no drawable or one outside every
     * model's image array.
     */
    private fun titleOf(cell: GameCell): String? =
        cell.findViewById<ImageView>(R.id.game_cell_image).drawable?.let { titles[shadowOf(it).createdFromResId] }

    /**
     * Cells showing a known picture; its size is the number of cells on the current level.
     */
    private fun usedCells() = cells().filter { titleOf(it) != null }
    /**
     * single fails unless exactly one shown cell has the title in game_correct_cell_text, so the
     * answer must appear once on the board.
     */
    private fun rightCell() = usedCells().single { titleOf(it) == text(R.id.game_correct_cell_text) }
    /**
     * first throws if every shown cell is the right one.
     */
    private fun wrongCell() = usedCells().first { titleOf(it) != text(R.id.game_correct_cell_text) }
    /**
     * The time bar's progress, 1000 at full time, 60 ms per unit.
     */
    private fun timeLeft() = activity.findViewById<GameTimeProgressView>(R.id.game_time_progress_view).progress
    /**
     * The cast fails for any background other than a ColorDrawable.
     */
    private fun color(cell: GameCell) = (cell.background as ColorDrawable).color

    /** Opens the quiz from the start screen and waits for the cells to flip. */
    private fun openBoard() {
        start()
        click(R.id.start_cell_quiz_card)
        click(R.id.game_start_button)
        assertTrue(current() is GameDashBoardFragment)
        // Waiting FLIP ms lets the flip finish before any cell is read or clicked.
        idle(FLIP)
    }

    /** A right pick a moment after the flip: the colour shows, then the next level's cells flip. */
    private fun pickRight(): String {
        idle(200)
        // The title is read before the click because the board is replaced for the next level
        // within NEXT_LEVEL.
        val title = titleOf(rightCell())!!
        rightCell().performClick()
        idle(NEXT_LEVEL)
        return title
    }

    /**
     * 61 s passes the 60 s limit, and BLINK lets the time-up blinking finish so the end screen is
     * shown.
     */
    private fun runOutOfTime() = idle(61_000 + BLINK)

    @Test
    fun picksColourTheCellsAndTheResultsFollowWhenTimeRunsOut() {
        openBoard()
        assertEquals("Level 1 of 30", text(R.id.game_level_text))
        // Level 1 shows 5 cells.
        assertEquals(5, usedCells().size)
        idle(1000)
        val before = timeLeft()
        val wrong = wrongCell()
        wrong.performClick()
        idle(300)
        // 300 ms after the wrong pick the cell is disabled and coloured. The time check below
        // turns 5300 ms into about 88 units at 60 ms each, with 6 units (about 0.36 s) of slack.
        assertFalse(wrong.isEnabled)
        assertEquals(ContextCompat.getColor(context, R.color.colorIncorrect), color(wrong))
        // 0.3 s passed and 5 s were taken off for the wrong pick, out of 60 s.
        assertEquals(before - 5300 / 60.0, timeLeft().toDouble(), 6.0)

        val right = rightCell()
        val firstTitle = titleOf(right)
        right.performClick()
        // Only 300 ms of frames run, so the correct colour is checked before the next level
        // replaces the board; NEXT_LEVEL - 300 then completes the wait.
        frames(300)
        assertEquals(ContextCompat.getColor(context, R.color.colorCorrect), color(right))
        idle(NEXT_LEVEL - 300)
        assertEquals("Level 2 of 30", text(R.id.game_level_text))
        val secondTitle = text(R.id.game_correct_cell_text)

        // The level 2 answer cell is kept so its alpha can be checked while it blinks once time is
        // up.
        val blinking = rightCell()
        // timeLeft() units times 60 ms is the time remaining; the extra 200 ms runs past zero into
        // the blink.
        frames(timeLeft() * 60L + 200)
        assertTrue(blinking.alpha < 1f)
        idle(BLINK)
        assertTrue(current() is GameEndFragment)
        // Level 1 was passed and level 2 lost, yet both are listed with their wrong-pick counts.
        assertEquals("Time is up! You passed 1 levels.", text(R.id.game_end_score))
        assertEquals("Level 1: $firstTitle, 1 wrong\nLevel 2: $secondTitle, 0 wrong", text(R.id.game_end_levels))
    }

    @Test
    fun levelsGrowToNineDistinctCellsAndAFinishedRunScoresItsSeconds() {
        openBoard()
        var lastTimeLeft = 0
        // Titles on each level must be distinct; timeLeft is taken just before each pick, so the
        // last value belongs to level 30.
        val counts = (1..30).map {
            val shown = usedCells().map { titleOf(it) }
            assertEquals(shown.size, shown.toSet().size)
            lastTimeLeft = timeLeft()
            pickRight()
            shown.size
        }
        // Two levels each of 5 to 9 cells, repeated three times, makes 30 levels.
        assertEquals(List(3) { listOf(5, 5, 6, 6, 7, 7, 8, 8, 9, 9) }.flatten(), counts)

        // The score is the seconds used: 60 s less the time left 0.2 s before the last pick.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored time is in milliseconds.
        val seconds = prefs.getFloat("highScoreTime", 0f) / 1000
        // Example: 700 units left means 60 × 0.3 = 18 s used, plus pickRight's 0.2 s wait, 18.2 s.
        assertEquals(60 * (1 - lastTimeLeft / 1000.0) + 0.2, seconds.toDouble(), 0.1)
        assertEquals(context.getString(R.string.game_end_time_score, seconds), text(R.id.game_end_score))
        assertEquals(30, prefs.getInt("highScoreLevel", 0))
    }

    @Test
    fun aWrongPickWithLessThanFiveSecondsLeftEndsTheRunAtZero() {
        openBoard()
        // 57 s leaves 3 s, less than the 5 s a wrong pick costs.
        idle(57_000)
        wrongCell().performClick()
        idle(BLINK)
        assertTrue(current() is GameEndFragment)
        // The last POST_SCORE event carries the score; a lost run scores the full 60 s.
        val score = ShadowFirebaseAnalytics.events.last { it.first == FirebaseAnalytics.Event.POST_SCORE }.second!!
        assertEquals(60L, score.getLong(FirebaseAnalytics.Param.SCORE))
    }

    @Test
    fun backAsksBeforeLeavingTheQuiz() {
        openBoard()
        activity.onBackPressed()
        idle()
        // The negative button keeps the quiz; one second later timeLeft is below 1000, so the
        // clock kept running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(1000)
        assertTrue(current() is GameDashBoardFragment)
        assertTrue(timeLeft() < 1000)

        // Back from a screen opened over the quiz returns to it, and there Back still asks.
        tapDrawerRow(R.string.drawer_row_info_title)
        activity.onBackPressed()
        idle()
        assertTrue(current() is GameDashBoardFragment)
        activity.onBackPressed()
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // The positive button leaves for the quiz start screen, and a LEVEL_END event is logged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(current() is GameStartFragment)
        assertTrue(ShadowFirebaseAnalytics.events.any { it.first == FirebaseAnalytics.Event.LEVEL_END })
    }

    @Test
    fun recreationKeepsTheBoardTheTimeAndTheWrongPicks() {
        openBoard()
        pickRight()
        idle(2000)
        // The index is kept, not the view, because recreation builds new cell views.
        val wrong = cells().indexOf(wrongCell())
        cells()[wrong].performClick()
        idle(300)
        val board = cells().map { titleOf(it) }
        val title = text(R.id.game_correct_cell_text)
        val time = timeLeft()

        // After recreation the board, answer and level must be back, the time within 2 units
        // (about 0.12 s), and the wrong pick still disabled and coloured.
        controller.recreate()
        idle()
        assertEquals(board, cells().map { titleOf(it) })
        assertEquals(title, text(R.id.game_correct_cell_text))
        assertEquals("Level 2 of 30", text(R.id.game_level_text))
        assertEquals(time.toDouble(), timeLeft().toDouble(), 2.0)
        assertFalse(cells()[wrong].isEnabled)
        assertEquals(ContextCompat.getColor(context, R.color.colorIncorrect), color(cells()[wrong]))
        // The current fragment's tag came through too: back still asks first.
        activity.onBackPressed()
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aBetterRunIsSavedAndShownOnTheQuizStartScreen() {
        openBoard()
        // Two passed levels, then a loss, set the stored best result.
        val passed = listOf(pickRight(), pickRight())
        runOutOfTime()
        activity.onBackPressed()
        idle()
        assertTrue(current() is GameStartFragment)
        assertEquals("Best result: 2 levels passed", text(R.id.game_start_high_score))
        // A lost run counts as having used all 60 s.
        assertEquals(60_000f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("highScoreTime", 0f))
        val levelTimes = text(R.id.game_start_level_times).lines()
        // Three lines: the two passed levels and the level the run was lost on.
        assertEquals(3, levelTimes.size)
        assertTrue(levelTimes[0].startsWith("Level 1: ${passed[0]}, "))
        assertTrue(levelTimes[1].startsWith("Level 2: ${passed[1]}, "))

        // A second run that passes no levels must leave the saved best of 2 in place.
        click(R.id.game_start_button)
        idle(FLIP)
        runOutOfTime()
        activity.onBackPressed()
        idle()
        assertEquals("Best result: 2 levels passed", text(R.id.game_start_high_score))
    }

    companion object {
        /**
         * Waits in milliseconds: FLIP for the cells to flip, NEXT_LEVEL for a right pick to reach
         * the next level, BLINK for the time-up blinking before the end screen.
         */
        const val FLIP = 1100L
        const val NEXT_LEVEL = 1600L
        const val BLINK = 1600L
    }
}
