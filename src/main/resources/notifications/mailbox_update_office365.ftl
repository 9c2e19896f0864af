Subject: [YouTrack] Action required: update your Microsoft Exchange Online mailbox
<#include "mailbox_failure_header.ftl">

Microsoft will no longer support connections to Microsoft Exchange Online mailboxes that use Basic Auth.
Please change the mailbox to the Office 365 protocol, which connects with OAuth 2.0.

<#include "mailbox_failure_footer.ftl">
