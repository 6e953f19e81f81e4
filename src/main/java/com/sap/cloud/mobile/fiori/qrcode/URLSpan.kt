/*
 * A ClickableSpan that opens its url in a viewing activity when its text is tapped and that draws
 * with the configured underline and colour. The Builder collects the settings, and
 * getSpanWithKeywordClickable places the span over a keyword in a text.
 */
package com.sap.cloud.mobile.fiori.qrcode

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import org.slf4j.LoggerFactory

/**
 * A clickable keyword in a hint text that opens a web link.
 */
class URLSpan private constructor(
    private val url: String,
    private val underlineText: Boolean,
    private val context: Context?,
    private val underlineColor: Int?
) : ClickableSpan() {

    /**
     * Returns [text] with the first occurrence of [keyword] made clickable, or null when the text
     * holds no such keyword.
     */
    fun getSpanWithKeywordClickable(keyword: String, text: String): CharSequence? {
        val start = text.indexOf(keyword)
        // indexOf returns 0 for an empty keyword, so the empty case needs its own check. For
        // example, with text "Visit help" and keyword "help", start is 6 and the span covers 6 to
        // 10.
        if (keyword.isEmpty() || start < 0) {
            return null
        }
        return SpannableString(text).apply {
            setSpan(this@URLSpan, start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = underlineText
        // With no underline colour set, the text keeps the paint's current colour.
        underlineColor?.let { ds.color = it }
    }

    override fun onClick(widget: View) {
        // The builder's context is used when one was given, else the tapped view's.
        val ctx = context ?: widget.context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the call.
        if (ctx !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.error("No app opens $url")
        }
    }

    class Builder {
        private var url: String = ""
        private var underlineText = true
        private var context: Context? = null
        private var underlineColor: Int? = null

        fun url(url: String) = apply { this.url = url }
        fun isUnderlineText(underline: Boolean) = apply { underlineText = underline }
        fun context(context: Context) = apply { this.context = context }
        fun underlineColor(color: Int) = apply { underlineColor = color }
        fun build() = URLSpan(url, underlineText, context, underlineColor)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(URLSpan::class.java)
    }
}
