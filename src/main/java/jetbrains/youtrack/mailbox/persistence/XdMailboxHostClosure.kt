/*
 * Constraint for the host property: it is required only when the mailbox is not cloud default and
 * its protocol is not Office 365.
 */
package jetbrains.youtrack.mailbox.persistence

import kotlin.jvm.internal.Lambda

import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.requireIf

internal object XdMailboxHostClosure : Lambda<Unit>(1), Function1<PropertyConstraintBuilder<XdMailbox, String?>, Unit> {
    override fun invoke(xdStringProp: PropertyConstraintBuilder<XdMailbox, String?>) {
        xdStringProp.requireIf { cloudDefault.not() && (protocol == XdMailProtocol.OFFICE365).not() }
    }
}
