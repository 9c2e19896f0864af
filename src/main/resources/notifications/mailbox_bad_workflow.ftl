Subject: [YouTrack] A workflow failed on a message from a mailbox
<#include "mailbox_failure_header.ftl">

A workflow failed while a message from the mailbox was processed:
${error}

<#include "mailbox_failure_footer.ftl">
