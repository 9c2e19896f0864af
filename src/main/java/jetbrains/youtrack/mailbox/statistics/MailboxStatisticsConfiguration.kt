/*
 * Declares mailbox statistics features as Spring beans, one StatisticsFeatureDescription per bean
 * method, each pairing a group with a feature key; every bean uses the group "mailbox" except the
 * last, which uses "project-template".
 */
package jetbrains.youtrack.mailbox.statistics

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class MailboxStatisticsConfiguration {
    @Bean
    open fun autocreatedReporter(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "autocreatedReporter")

    @Bean
    open fun notFoundAndUsedDefault(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "notFoundAndUsedDefault")

    @Bean
    open fun predefinedReporter(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "predefinedReporter")

    /**
     * The feature key "notFoundUser" differs from the bean name, so lookups by key must use the
     * string, not the method name.
     */
    @Bean
    open fun reportedNotFound(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "notFoundUser")

    @Bean
    open fun createdBannedUser(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "createdBannedUser")

    @Bean
    open fun messageFromBannedUser(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "messageFromBannedUser")

    @Bean
    open fun createdComment(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "createdComment")

    @Bean
    open fun createdIssue(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "createdIssue")

    @Bean
    open fun createdAutoReply(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "createdAutoReply")

    /**
     * The key "notificationToUnregistred" is spelled as it stands here, and any code matching this
     * feature by key must use exactly that text.
     */
    @Bean
    open fun notificationToUnregisteredUserSent(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "notificationToUnregistred")

    /**
     * The key drops the "notification" prefix that the bean name carries.
     */
    @Bean
    open fun notificationFromWorkflowToUnregistered(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("mailbox", "fromWorkflowToUnregistered")

    /**
     * Here the group is "project-template" and "mailbox" is the feature key, the reverse of the
     * pattern used by the other beans.
     */
    @Bean
    open fun fromMailboxProjectTemplate(): StatisticsFeatureDescription =
        StatisticsFeatureDescription("project-template", "mailbox")
}
