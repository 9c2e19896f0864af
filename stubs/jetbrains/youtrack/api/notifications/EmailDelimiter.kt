// Stand-in for YouTrack's project e-mail delimiter settings: the line above which replies to notifications are written.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp
import org.jsoup.nodes.Entities

var XdProject.emailDelimiter: String? by xdStringProp()

var XdProject.useEmailDelimiter: Boolean by xdBooleanProp()

var XdProject.supportsEmailDelimiter: Boolean by xdBooleanProp()

val XdProject.formattedEmailDelimiter: String get() = "--- ${emailDelimiter.orEmpty()} ---"

val XdProject.formattedHtmlEmailDelimiter: String get() = Entities.escape(formattedEmailDelimiter)

@JvmName("useEmailDelimiterOf")
fun XdProject.getUseEmailDelimiter() = useEmailDelimiter

@JvmName("formattedEmailDelimiterOf")
fun XdProject.getFormattedEmailDelimiter() = formattedEmailDelimiter
