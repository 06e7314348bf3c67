package se.valvifen.cellatlas.view.game

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.controller.FragmentNavigator
import se.valvifen.cellatlas.util.PreferenceUtils

/**
 * The quiz's start screen: the rules, the start button and the best result with its per-level times.
 */
class GameStartFragment : Fragment(R.layout.game_start_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.game_start_button).setOnClickListener {
            // On the back stack, so that the quiz's exit confirmation can pop it.
            (activity as FragmentNavigator).navigateToFragment(GameDashBoardFragment(),
                GameDashBoardFragment::class.java.name, true)
        }

        // The best result as GameDashBoardFragment.saveHighScore stores it.
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // 0 means no result has been saved yet.
        val levels = prefs.getInt("highScoreLevel", 0)
        view.findViewById<TextView>(R.id.game_start_high_score).text = when {
            // Only a full run has a time. It is kept in milliseconds, so 45300 shows as 45.3
            // seconds.
            levels == GameDashBoardFragment.LEVELS_TO_COMPLETE ->
                getString(R.string.game_high_score_time, prefs.getFloat("highScoreTime", 0f) / 1000)
            // The time ran out after that many levels were passed.
            levels > 0 -> getString(R.string.game_high_score_levels, levels)
            else -> getString(R.string.game_no_high_score)
        }
        view.findViewById<TextView>(R.id.game_start_level_times).text =
            PreferenceUtils.getLevelHighScores(requireContext()).mapIndexed { i, score ->
                getString(R.string.game_level_time, i + 1, getString(score.model.titleResId), score.timeScore / 1000f)
            }.joinToString("\n")
    }

    override fun onResume() {
        super.onResume()
        requireActivity().setTitle(R.string.drawer_row_cell_quiz_title)
    }
}
