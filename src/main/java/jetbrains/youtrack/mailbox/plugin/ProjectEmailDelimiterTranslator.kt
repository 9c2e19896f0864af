/*
 * Rewrites project email reply delimiters when the locale changes. A project whose delimiter
 * equals the reply-above-this-line message in the old locale gets the same message key's text in
 * the new locale.
 */
package jetbrains.youtrack.mailbox.plugin

import java.util.Locale

import jetbrains.youtrack.api.l10n.BaseTranslator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.notifications.emailDelimiter
import jetbrains.youtrack.core.persistent.issue.XdProject

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class ProjectEmailDelimiterTranslator : BaseTranslator(), ITranslator {

    override val ordinal: Int = 50

    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        val fromDelimiter = getInLocale("Mailbox.Please_enter_your_reply_above_this_line", fromLocale)
        val toDelimiter = getInLocale("Mailbox.Please_enter_your_reply_above_this_line", toLocale)
        // Only exact matches are changed, so a project with a hand-edited delimiter keeps it.
        XdProject.all()
            .filter { it.emailDelimiter eq fromDelimiter }
            .toList()
            .forEach { it.emailDelimiter = toDelimiter }
    }
}
