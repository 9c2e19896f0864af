/*
 * Holds a per-thread rule snapshot that is set only while execute runs a lambda and is cleared in
 * finally.
 */
package jetbrains.youtrack.mailbox

import jetbrains.youtrack.core.threadLocal
import org.springframework.stereotype.Component

@Component
class MailRuleContext {
    var mailRuleContextSnapshot: MailRuleContextSnapshot? by threadLocal()
        private set

    fun <T> execute(mailRuleContextSnapshot: MailRuleContextSnapshot, lambda: () -> T): T {
        // In a nested call the outer snapshot stays, this argument is ignored, and the outer call
        // does the clearing.
        if (this.mailRuleContextSnapshot != null) {
            return lambda()
        }
        this.mailRuleContextSnapshot = mailRuleContextSnapshot
        try {
            return lambda()
        } finally {
            this.mailRuleContextSnapshot = null
        }
    }
}
