/*
 * Turns a javax.mail MessagingException raised during REST handling into an error response tagged
 * "mailing_error".
 */
package jetbrains.youtrack.mailbox.rest

import javax.mail.MessagingException

import jetbrains.youtrack.gaprest.mappers.SilentExceptionMapper
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

import org.springframework.stereotype.Component

@Component
class MailingExceptionMapper : SilentExceptionMapper<MessagingException>("mailing_error"), YouTrackGapExceptionMapper
