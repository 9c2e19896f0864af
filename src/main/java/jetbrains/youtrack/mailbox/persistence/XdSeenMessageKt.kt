/*
 * Adds persistent links to seen email messages, plus boolean email flags, to issues and comments
 * as extension properties.
 */
@file:JvmName("XdSeenMessageKt")

package jetbrains.youtrack.mailbox.persistence

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

/**
 * Paired with XdSeenMessage::issue, so setting either side updates the other; deleting a message
 * clears the link instead of blocking the delete.
 */
val XdIssue.emailMessages: XdMutableQuery<XdSeenMessage> by xdLink0_N(XdSeenMessage::issue, onTargetDelete = OnDeletePolicy.CLEAR)
/**
 * Each comment links to at most one message.
 */
var XdIssueComment.emailMessage: XdSeenMessage? by xdLink0_1(XdSeenMessage::comment, onTargetDelete = OnDeletePolicy.CLEAR)

var XdIssue.hasEmail by xdBooleanProp()
var XdIssue.suspiciousEmail by xdBooleanProp()
var XdIssueComment.hasEmail by xdBooleanProp()
var XdIssueComment.suspiciousEmail by xdBooleanProp()
