Subject: [YouTrack] The connection to a mailbox failed
<#include "mailbox_failure_header.ftl">

YouTrack could not connect to the mailbox:
${error}

<#include "mailbox_failure_footer.ftl">
