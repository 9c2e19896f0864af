Subject: [YouTrack] A message from ${fromEmail} was not processed
<#include "mailbox_failure_header.ftl">

The message from ${fromEmail} was not processed: no user could be found or created for this address in project ${project.name}.

<#include "mailbox_failure_footer.ftl">
