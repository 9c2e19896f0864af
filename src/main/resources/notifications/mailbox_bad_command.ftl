Subject: [YouTrack] The command in a message from ${fromEmail} failed
<#include "mailbox_failure_header.ftl">

The command in the message from ${fromEmail} could not be applied:
${commandList}

<#include "mailbox_failure_footer.ftl">
