/*
 * Gets an access token for a mailbox by packing its Microsoft tenant id, client id and secret into
 * credentials and passing them to the Office365Api Spring bean.
 */
package jetbrains.youtrack.mailbox.source.office365

import jetbrains.youtrack.mailbox.persistence.XdMailbox
import jetbrains.youtrack.spring.runtime.ServiceLocator

fun handleMsOfficeAuth(mailbox: XdMailbox): String {
    // Each `!!` throws if the mailbox lacks that field.
    val credentials = Office365Api.MsCredentials(
        mailbox.microsoftTenantId!!,
        mailbox.microsoftClientId!!,
        mailbox.microsoftClientSecret!!
    )

    // Lowercasing only the first letter turns Office365Api into office365Api, which is the name
    // the decorator bean is registered under.
    return Office365Api::class.java.simpleName.let { className ->
        className.take(1).lowercase() + className.drop(1)
    }.let { classNameLowercase ->
        ServiceLocator.getBean(classNameLowercase) as Office365Api
    }.getToken(credentials)
}
