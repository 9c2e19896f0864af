Subject: [YouTrack] ${issue.idReadable} ${issue.summary}
<#include "mailbox_hello.ftl">

your message was received, and issue ${issue.idReadable} "${issue.summary}" was created from it.
<#if password>
An account was made for you: login ${newUser.login}, password ${password}
</#if>

${inReplyToMessageText}
