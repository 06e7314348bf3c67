/*
 * Shows the privacy policy notice as a dialog, in one of two modes chosen by a creation argument.
 * In must-accept mode, back presses and outside taps cannot dismiss it. OK stores acceptance
 * through PreferenceUtils and closes it, while cancel finishes the host activity. In the other
 * mode only a plain OK button is shown. Tapping the body text copies the policy asset into the
 * cache directory on an IO coroutine and offers it to a viewer through a FileProvider URI, showing
 * a Snackbar if anything fails.
 */
package se.valvifen.cellatlas.view

import android.os.Bundle
import android.util.Log
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.util.PreferenceUtils
import se.valvifen.cellatlas.util.TextUtils

class PrivacyPolicyDialog : DialogFragment() {

    companion object {
        const val TAG: String = "PrivacyPolicyDialog"
        private const val EXTRA_MUST_ACCEPT : String = "mustAccept"
        @JvmStatic
        fun newInstance(mustAccept: Boolean): PrivacyPolicyDialog =
            PrivacyPolicyDialog().apply {
                arguments = Bundle().apply {
                    putBoolean(EXTRA_MUST_ACCEPT, mustAccept)
                }
                // This is set at creation, so the fragment starts non-cancelable before its dialog
                // exists.
                if(mustAccept) isCancelable = false
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument defaults to must-accept, which is the stricter mode.
        val mustAccept = arguments?.getBoolean(EXTRA_MUST_ACCEPT, true) ?: true

        if (mustAccept) {
            // The same setting is also applied to the already created dialog itself.
            dialog?.setCancelable(false)

            view.findViewById<View>(R.id.dialog_ok_button)
                .setOnClickListener {
                    val context = requireContext()
                    // Acceptance is recorded before the dismiss, and hasReadPrivacyPolicy returns
                    // true from then on.
                    PreferenceUtils.setReadPrivacyPolicy(context)
                    dialog?.dismiss()
                }
            view.findViewById<View>(R.id.dialog_cancel_button)
                .setOnClickListener {
                    // Declining closes the whole host activity, not just the dialog.
                    activity?.finish()
                }

        } else {
            val okButton = view.findViewById<Button>(R.id.dialog_ok_button)
            // In this mode the same button gets the system OK label, and cancel is removed from
            // the layout entirely.
            okButton.setText(android.R.string.ok)
            okButton.setOnClickListener {
                dialog?.dismiss()
            }
            view.findViewById<View>(R.id.dialog_cancel_button).visibility = View.GONE
        }


        val dialogText = getString(R.string.privacy_policy_dialog_text)
        val textView = view.findViewById<TextView>(R.id.dialog_body_text)

        // The body is HTML from resources, rendered to styled text. The whole text view acts as
        // the tap target, not a single link.
        textView.text = TextUtils.fromHtml(dialogText)
        textView.setOnClickListener {
           openPrivacyPolicy()
        }

    }

    private fun openPrivacyPolicy() {
        lifecycleScope.launch(Dispatchers.IO) {
            // If the fragment was detached before the coroutine ran, there is nothing to open and
            // the job ends quietly.
            val context = context ?: return@launch
            try {
                val privacyPolicyFile = getString(R.string.privacy_policy_file)
                val input: InputStream = context.assets.open(privacyPolicyFile)

                // Copy the asset to the cache dir so it can be shared through the FileProvider
                val parentFile = File(context.applicationContext.cacheDir.absolutePath)
                if (!parentFile.exists()) parentFile.mkdirs()
                // The cached copy keeps the asset's file name and is overwritten on each tap.
                val file = File(parentFile, privacyPolicyFile)
                input.use { inputStream ->
                    FileOutputStream(file).use { fos ->
                        inputStream.copyTo(fos)
                    }
                }
                val uri =
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + ".fileprovider",
                        file
                    )

                val openIntent = Intent(Intent.ACTION_VIEW)
                openIntent.data = uri
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the chosen viewer open the content URI without file access
                // of its own.
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)


                startActivity(
                    Intent.createChooser(
                        openIntent,
                        context.getString(R.string.share_highscore_picker_title)
                    )
                )
            } catch (exception: Exception) {
                Log.e(TAG, "failed to open privacy policy", exception)
                // The Snackbar is shown on the main thread, and only if the fragment still has a
                // view.
                withContext(Dispatchers.Main) {
                    view?.let {
                        Snackbar.make(it, R.string.failed_open_privacy_policy, Snackbar.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

}
