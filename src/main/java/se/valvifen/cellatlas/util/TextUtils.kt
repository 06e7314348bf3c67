/*
 * Builds styled text from HTML, including strings that have a hyperlink spliced into a formatted
 * resource.
 */
package se.valvifen.cellatlas.util

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned

import kotlin.jvm.JvmStatic

object TextUtils {
    @JvmStatic
    fun insertHyperlinkToString(context: Context, stringResId: Int, hyperLinkTextResId: Int, link: String): CharSequence {
        // The placeholder "&&&" fills the resource's format argument and is then swapped for the
        // anchor. For example, "See %1$s." becomes "See <a href='link'>terms</a>.".
        val text: String = context.getString(stringResId, "&&&")
        return fromHtml(text.replace("&&&", makeHtmlString(link, context.getString(hyperLinkTextResId))))
    }

    private fun makeHtmlString(link: String, text: String): String {
        return "<a href='$link'>$text</a>"
    }

    fun fromHtml(text: String): Spanned {
        // API 24 and up needs the flag form, while older releases only have the one-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(text)
        }
    }
}
