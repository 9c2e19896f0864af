/*
 * Stores attachment metadata as persistent string properties.
 */
@file:JvmName("AttachmentCollectorPartsVisitorKt")

package jetbrains.youtrack.mailbox.fetch

import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.xdStringProp

/**
 * The file name the attachment had before a number was added.
 */
var XdIssueAttachment.originalName: String? by xdStringProp()

/**
 * Content-ID without the angle brackets.
 */
var XdIssueAttachment.contentId: String? by xdStringProp()
