<#include "mailbox_hello.ftl">

there is a problem with the mail integration<#if integration> (mailbox ${integration.url})</#if>.
