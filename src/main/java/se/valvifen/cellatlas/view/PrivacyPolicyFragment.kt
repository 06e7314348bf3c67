/*
 * Full-screen fragment that shows the bundled privacy policy asset in a WebView. It uses the same
 * file-name resource as the dialog and has an OK button that triggers the host activity's back
 * handling.
 */
package se.valvifen.cellatlas.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button

import androidx.fragment.app.Fragment

import se.valvifen.cellatlas.R

@SuppressLint("ValidFragment")
class PrivacyPolicyFragment constructor() : Fragment(R.layout.fragment_privacy_policy) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.web_view)
        webView.loadUrl("file:///android_asset/${getString(R.string.privacy_policy_file)}")
        view.findViewById<Button>(R.id.privacy_ok).setOnClickListener {
            // Closing relies on whatever the activity does on back; nothing here removes the
            // fragment itself.
            activity?.onBackPressed()
        }
    }

    companion object {
        val TAG: String = "PrivacyPolicyFragment"

        @JvmStatic
        fun newInstance(): PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }


    }
}
