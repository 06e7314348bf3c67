/*
 * Shows the end of a quiz from arguments set by GameDashBoardFragment: a time score if TIME_SCORE
 * is present, otherwise the levels completed, then one line per level. Share logs an event. It
 * then either draws the results layout into a bitmap and starts the share intent, or first asks
 * for the storage permission. The activity passes the answer to onRequestPermissionsResult, which
 * shares on a grant.
 */
package se.valvifen.cellatlas.view.game

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.model.GameModelObject
import se.valvifen.cellatlas.util.Analytics
import se.valvifen.cellatlas.util.ShareUtils

/**
 * The quiz results: the seconds used (all levels done) or the levels passed (time ran out), then each level's cell
 * type and wrong picks. Share sends a picture of them; saving it needs the storage write permission.
 */
class GameEndFragment : Fragment(R.layout.game_end_fragment), OnRequestPermissionListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val models = args.getParcelableArrayList<GameModelObject>(GameDashBoardFragment.MODEL_LIST)!!
        // attempts is read by the same index as models, so it needs at least as many entries as
        // there are levels.
        val attempts = args.getIntegerArrayList(GameDashBoardFragment.ATTEMPT_LIST)!!

        view.findViewById<TextView>(R.id.game_end_score).text =
            if (args.containsKey(GameDashBoardFragment.TIME_SCORE)) {
                getString(R.string.game_end_time_score, args.getFloat(GameDashBoardFragment.TIME_SCORE))
            } else {
                getString(R.string.game_end_levels_completed, args.getInt(GameDashBoardFragment.EXTRA_LEVELS_COMPLETED))
            }
        // Levels count from 1: at index 0, with attempts[0] of 2, the line fills
        // game_end_level_attempts with 1, that type's title and 2.
        view.findViewById<TextView>(R.id.game_end_levels).text = models.mapIndexed { i, model ->
            getString(R.string.game_end_level_attempts, i + 1, model.getTitle(requireContext()), attempts[i])
        }.joinToString("\n")

        view.findViewById<View>(R.id.game_end_share).setOnClickListener {
            Analytics.getInstance(requireContext()).logShareScore()
            if (ContextCompat.checkSelfPermission(requireContext(), STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                shareScore()
            } else {
                // Asked through the activity, which hands the answer back through OnRequestPermissionListener.
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(STORAGE_PERMISSION), REQUEST_STORAGE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // firstOrNull treats an empty result array as no grant. A denial leaves the screen as it
        // is.
        if (requestCode == REQUEST_STORAGE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            shareScore()
        }
    }

    private fun shareScore() {
        val results = requireView().findViewById<View>(R.id.game_end_layout)
        // The bitmap takes the laid-out size of the results, so this needs the view measured; a
        // width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(results.width, results.height, Bitmap.Config.ARGB_8888)
        results.draw(Canvas(bitmap))
        startActivity(ShareUtils.startShareLunchIntent(requireContext(), bitmap))
    }

    companion object {
        private const val STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
        private const val REQUEST_STORAGE = 1
    }
}
