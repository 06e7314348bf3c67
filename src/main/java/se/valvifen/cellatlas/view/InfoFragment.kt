/*
 * Shows the info text with a link to the homepage URL from resources; LinkMovementMethod lets taps
 * on that link reach it.
 */
package se.valvifen.cellatlas.view

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.util.TextUtils

/**
 * About the app, with a link to the homepage.
 */
class InfoFragment : Fragment(R.layout.link_text_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = view.findViewById<TextView>(R.id.link_text)
        textView.text = TextUtils.insertHyperlinkToString(requireContext(), R.string.info_text,
            R.string.info_link_text, getString(R.string.valvifen_homepage_url))
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume rather than at view creation, so the bar's title is set again whenever
        // this screen comes back into view.
        requireActivity().setTitle(R.string.drawer_row_info_title)
    }
}
