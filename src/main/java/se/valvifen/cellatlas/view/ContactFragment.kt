/*
 * Shows the contact text with the contact e-mail linked; the movement method lets taps reach that
 * link.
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
 * How to reach the maker, with a link that writes an e-mail.
 */
class ContactFragment : Fragment(R.layout.link_text_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = view.findViewById<TextView>(R.id.link_text)
        // The link's target is the same address string with "mailto:" in front, so a tap starts
        // writing an e-mail to it.
        textView.text = TextUtils.insertHyperlinkToString(requireContext(), R.string.contact_text,
            R.string.valvifen_contact_email, "mailto:" + getString(R.string.valvifen_contact_email))
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().setTitle(R.string.drawer_row_contact_title)
    }
}
