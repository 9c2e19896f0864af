Hello<#if recipient> ${recipient.fullName}</#if>,

workflows have sent the most e-mails allowed (${limit}); no more are sent until ${next_reset}.
<#if support_email>
Questions: ${support_email}
</#if>
