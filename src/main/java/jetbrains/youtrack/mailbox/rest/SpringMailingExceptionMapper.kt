/*
 * Spring component that handles MailParseException through the SilentExceptionMapper base under
 * the key "mailing_error", and is also registered as a YouTrackGapExceptionMapper.
 */
package jetbrains.youtrack.mailbox.rest

import jetbrains.youtrack.gaprest.mappers.SilentExceptionMapper
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

import org.springframework.mail.MailParseException
import org.springframework.stereotype.Component

@Component
open class SpringMailingExceptionMapper :
    SilentExceptionMapper<MailParseException>("mailing_error"), YouTrackGapExceptionMapper
