package jetbrains.youtrack.host

import jetbrains.youtrack.mailbox.TestHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostTest {
    @Test
    fun `the start serves the plug-in's cron and the host's projects`() {
        val cron = TestHost.call("GET", "admin/integrations/mailbox/cron")
        assertEquals(200, cron.status)
        assertTrue(cron.body.contains("\"cronExpression\":\"0 0/2 * * * ?\""), cron.body)

        val created = TestHost.call("POST", "admin/projects", """{"name":"Host test","shortName":"HOSTT"}""")
        assertEquals(200, created.status, created.body)
        assertTrue(TestHost.call("GET", "admin/projects").body.contains("\"shortName\":\"HOSTT\""))
    }
}
