Hello<#if recipient> ${recipient.fullName}</#if>,
