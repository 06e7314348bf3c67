/*
 * Builds the app's start screen: a grid of cards that either open another screen or an external
 * link. onCreateView inflates the layout and registers this fragment as the click listener for
 * every card. onClick dispatches on the clicked card's id, logs a navigation event, and then
 * either asks the hosting StartActivity to show a new fragment or opens a URL. onViewCreated shows
 * the privacy policy dialog until the user has read it.
 */
package se.valvifen.cellatlas.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.util.Analytics
import se.valvifen.cellatlas.util.PreferenceUtils
import se.valvifen.cellatlas.view.game.GameStartFragment

class StartScreenFragment : Fragment(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu below is never called and the activity title would not
        // be cleared.
        this.setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The start screen shows an empty title bar while it is visible.
        requireActivity().title = ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val myView = inflater.inflate(R.layout.start_screen_fragment, container, false)
        initializeViews(myView)
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context: Context = requireContext()
        // Show the privacy policy until it has been read, unless the dialog is already showing
        if (!PreferenceUtils.hasReadPrivacyPolicy(context) &&
            parentFragmentManager.findFragmentByTag("PrivacyPolicyDialog") == null
        ) {
            // The tag lookup above stops a second copy of the dialog when the fragment is
            // recreated, for example after rotation, since the fragment manager restores the
            // dialog that was already showing.
            PrivacyPolicyDialog.newInstance(true).show(parentFragmentManager, "PrivacyPolicyDialog")
        }
    }

    override fun onClick(v: View) {
        // Ids not listed here are ignored, so a new card needs both a branch here and a listener
        // in initializeViews.
        when (v.id) {
            R.id.start_cell_quiz_card -> {
                val context = requireActivity()
                Analytics.getInstance(context).logNavigationItemSelected("CELL_QUIZ", false)
                (activity as StartActivity?)!!.navigateToFragment(GameStartFragment(), GameStartFragment::class.java.name, true)
            }
            R.id.start_cell_atlas_card -> {
                val context = requireActivity()
                Analytics.getInstance(context).logNavigationItemSelected("CELL_ATLAS", false)
                val startArgs = Bundle()
                // CellAtlasFragment receives its starting set of entries from this resource array
                // under the key "enums".
                startArgs.putStringArray("enums", resources.getStringArray(R.array.cell_atlas_start_enums))
                val galleryFragment: Fragment = CellAtlasFragment()
                galleryFragment.arguments = startArgs
                (activity as StartActivity?)!!.navigateToFragment(galleryFragment, galleryFragment.javaClass.name, true)
            }
            R.id.start_blog_card -> {
                val context = requireActivity()
                Analytics.getInstance(context).logNavigationItemSelected("BLOG", false)
                launchUrl(getString(R.string.valvifen_news_url))
            }
            R.id.start_videos_card -> {
                val context = requireActivity()
                Analytics.getInstance(context).logNavigationItemSelected("VIDEOS", false)
                launchUrl(getString(R.string.valvifen_youtube_url))
            }
            R.id.start_info_card -> {
                val context = requireActivity()
                Analytics.getInstance(context).logNavigationItemSelected("INFO", false)
                (activity as StartActivity?)!!.navigateToFragment(InfoFragment(), InfoFragment::class.java.name, true)
            }
        }
    }

    private fun initializeViews(v: View) {
        // These lookups have no null check, so every card except the blog card must exist in the
        // layout.
        v.findViewById<View>(R.id.start_cell_quiz_card).setOnClickListener(this)
        v.findViewById<View>(R.id.start_cell_atlas_card).setOnClickListener(this)
        // The blog card is not present in every layout
        v.findViewById<View>(R.id.start_blog_card)?.setOnClickListener(this)
        v.findViewById<View>(R.id.start_videos_card).setOnClickListener(this)
        v.findViewById<View>(R.id.start_info_card).setOnClickListener(this)
    }

    private fun launchUrl(url: String) {
        // The system chooses which installed app opens the link.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
}
