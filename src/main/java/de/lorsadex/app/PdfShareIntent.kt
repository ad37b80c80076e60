/*
 * Extracts a content-scheme PDF URI from a view or send intent, returning null for any other
 * action, MIME type or scheme.
 */
package de.lorsadex.app

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri

internal object PdfShareIntent {
    fun uri(intent: Intent?): Uri? {
        if (intent == null) return null
        // Parameters after ';' are dropped, so "application/pdf; name=x" still matches; an intent
        // without a type is rejected.
        val mime = intent.type?.substringBefore(';')?.trim() ?: return null
        if (!mime.equals("application/pdf", ignoreCase = true)) return null
        val candidate = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            // A malformed stream extra yields null instead of throwing.
            Intent.ACTION_SEND -> runCatching {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }.getOrNull()
            else -> null
        }
        // file: and other non-content URIs are refused.
        return candidate?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }
    }
}
