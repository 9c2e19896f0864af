Subject: [YouTrack] ${issue.idReadable} ${issue.summary}
<#include "mailbox_hello.ftl">

your message was received, and added as a comment to issue ${issue.idReadable} "${issue.summary}".
<#if password>
An account was made for you: login ${newUser.login}, password ${password}
</#if>

${inReplyToMessageText}
