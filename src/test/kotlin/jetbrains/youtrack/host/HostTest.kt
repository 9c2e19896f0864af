/*
 * Checks through TestHost, which starts the program on first use, that the mailbox cron endpoint
 * answers 200 with the expected cronExpression; the body becomes the failure message.
 */
package jetbrains.youtrack.host

import jetbrains.youtrack.mailbox.TestHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostTest {
    @Test
    fun `the start serves the plug-in's cron`() {
        val cron = TestHost.call("GET", "admin/integrations/mailbox/cron")
        assertEquals(200, cron.status)
        assertTrue(cron.body.contains("\"cronExpression\":\"0 0/2 * * * ?\""), cron.body)
    }
}
