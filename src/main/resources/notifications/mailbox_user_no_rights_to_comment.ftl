Subject: [YouTrack] A message was not added as a comment to ${issueId}
<#include "mailbox_failure_header.ftl">

The message from ${fromEmail} was not added as a comment to issue ${issueId}: the sender may not comment on it.

<#include "mailbox_failure_footer.ftl">
