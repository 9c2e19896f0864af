// Stand-in for YouTrack's commands: `tag <name>` and `<project custom field> <value>`; anything else is an error.
package jetbrains.youtrack.api.commands

import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

interface ICommandList {
    val text: String
    val errors: List<String>

    fun hasErrors(): Boolean = errors.isNotEmpty()

    /** Applies the commands to the issue, if none has an error. */
    fun execute(notify: Boolean)
}

class CommandService {
    fun parse(text: String, issue: XdIssue): ICommandList = CommandList(text, issue)
}

val commandService = CommandService()

private class CommandList(override val text: String, private val issue: XdIssue) : ICommandList {
    override val errors = ArrayList<String>()
    private val actions = ArrayList<() -> Unit>()
    private val tokens = tokens(text)
    private val fields = XdSimpleProjectCustomField.filter { it.project eq issue.project }.toList().map { it.name }

    init {
        if (tokens.isNotEmpty() && !security.hasPermission(loggedInUser, Permission.UPDATE_ISSUE, issue)) {
            errors += "${loggedInUser.login} may not update ${issue.idReadable}"
        }
        var i = 0
        while (i < tokens.size && errors.isEmpty()) {
            val field = fieldAt(i)
            if (tokens[i].equals("tag", ignoreCase = true) && i + 1 < tokens.size) {
                val name = tokens[i + 1]
                actions += { XdIssueTag.findOrCreate(loggedInUser, name)!!.tagIssue(issue) }
                i += 2
            } else if (field != null) {
                i += field.split(' ').size
                val start = i
                while (i < tokens.size && !tokens[i].equals("tag", ignoreCase = true) && fieldAt(i) == null) i++
                val value = tokens.subList(start, i).joinToString(" ")
                if (value.isEmpty()) errors += "A value is expected for $field" else actions += { issue.setFieldValue(field, value) }
            } else {
                errors += "Unknown command: ${tokens.drop(i).joinToString(" ")}"
            }
        }
    }

    /** The longest field name that the tokens from [i] on spell. */
    private fun fieldAt(i: Int): String? = fields.filter { name ->
        val words = name.split(' ')
        i + words.size <= tokens.size && words.indices.all { tokens[i + it].equals(words[it], ignoreCase = true) }
    }.maxByOrNull { it.length }

    // This stub ignores notify and sends no notifications, whereas YouTrack notifies about a
    // command's changes unless it is applied silently.
    override fun execute(notify: Boolean) {
        if (errors.isEmpty()) actions.forEach { it() }
    }

    override fun toString() = text
}

/** Words split at blanks; "double quotes" keep blanks, \" is a quote. */
private fun tokens(text: String): List<String> {
    val result = ArrayList<String>()
    val current = StringBuilder()
    var quoted = false
    var started = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            c == '\\' && text.getOrNull(i + 1) == '"' -> current.append('"').also { i++; started = true }
            c == '"' -> { quoted = !quoted; started = true }
            c.isWhitespace() && !quoted -> if (started) { result += current.toString(); current.clear(); started = false }
            else -> { current.append(c); started = true }
        }
        i++
    }
    if (started) result += current.toString()
    return result
}
