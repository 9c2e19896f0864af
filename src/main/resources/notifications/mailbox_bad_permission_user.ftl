Subject: [YouTrack] A message from ${fromEmail} was not processed
<#include "mailbox_failure_header.ftl">

The message from ${fromEmail} was not processed: the sender may not create issues in project ${project.name}.

<#include "mailbox_failure_footer.ftl">
