/*
 * Runs one mail rule over the messages of a mail folder and turns each accepted message into a new
 * issue, a comment on an existing issue, or a recorded outcome such as filtered, auto-reply,
 * notification, unresolved author, banned author or missing permission. process() walks the folder
 * and hands each message to isAcceptable() and then processMessage(). processMessage() checks the
 * From header, applies the regex filter, resolves the author, looks up a related issue, and
 * chooses an action. Every method reads its settings from the rule entity passed as its last
 * argument. All of them share the current transient session: changes are flushed on success and
 * reverted on failure. The author, or for commands the maintainer, is installed as a temporary
 * server principal for the duration of the work and is unset in a finally block.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.security.IssueSecurityService;
import jetbrains.youtrack.api.service.MarkupRenderFactory;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.mailbox.fetch.AttachmentCollectorPartsVisitor;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.fetch.MessageIdUtils;
import jetbrains.youtrack.mailbox.fetch.SubjectParser;
import jetbrains.youtrack.mailbox.notifications.NotificationsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

/**
 * Holds no per-rule state of its own: the rule entity is passed into each method, and internal
 * calls reach the registered instance through DnqUtils.getPersistentClassInstance.
 */
public class MailRuleImpl extends BasePersistentClassImpl {
  /**
   * Type name used by run() to register this instance and by constructor() to fetch it back.
   */
  private static String __ENTITY_TYPE__ = "MailRule";
  /**
   * Placeholders that applyCommand replaces literally in a configured command. Double quotes in
   * the inserted value are escaped, so a sender a"b@x inserted for ${from} becomes a\"b@x.
   */
  public static final String FROM_VARIABLE = "${from}";
  public static final String REPLY_TO_VARIABLE = "${reply-to}";
  public static final String TO_VARIABLE = "${to}";
  public static final String CC_VARIABLE = "${cc}";

  protected static Log log = LogFactory.getLog(MailRuleImpl.class);

  /**
   * Registers this object as the instance returned for "MailRule". constructor() and every
   * getPersistentClassInstance(entity, "MailRule") call in this class depend on this having run
   * first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    // The base constructor creates the bare entity; everything after it fills in the defaults a
    // new rule starts with.
    Entity entity = super._constructor(_entityType_);
    // The new rule becomes a "rules" child of the first Mailbox entity the query returns.
    AggregationAssociationSemantics.setManyToOne(QueryOperations.getFirst(QueryOperations.queryGetAll("Mailbox")), "rules", "mailbox", entity);
    // The maintainer is set only when a current user exists. Otherwise the association stays
    // empty, and later calls pass that empty maintainer on to notifications and to applyCommand.
    if (!EntityOperations.equals(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), null)) {
      DirectedAssociationSemantics.setToOne(entity, "maintainer", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
    // Defaults for a new rule: auto-reply and regex filtering are on, recipients are starred, and
    // fetched messages are kept rather than deleted.
    PrimitiveAssociationSemantics.set(entity, "filterAutoReplies", Boolean.valueOf(true), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "filterByRegexes", Boolean.valueOf(true), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "starRecipients", Boolean.valueOf(true), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "deleteAfterFetch", Boolean.valueOf(false), Boolean.class);
    // A new rule starts with the auto-create user policy aggregated as its "fromPolicy".
    AggregationAssociationSemantics.setOneToOne(entity, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    // fewUsersWarning is set here, but checkLogWarning is first set by process(). getWarningText
    // unboxes both flags, so it expects a rule that has been processed at least once.
    PrimitiveAssociationSemantics.set(entity, "fewUsersWarning", Boolean.valueOf(false), Boolean.class);
    // With originalTimestamps on, createIssue and createComment backdate their created times to
    // the message's received date.
    PrimitiveAssociationSemantics.set(entity, "originalTimestamps", Boolean.valueOf(true), Boolean.class);
    return entity;
  }

  /**
   * Builds HTML warning text from the two stored flags and returns an empty string when neither is
   * set.
   */
  public String getWarningText(Entity entity) {
    // On hosted installations the log name becomes a link to the log export action; otherwise it
    // is the quoted file name.
    String logName = (ConfigurationUtil.isYoutrackHosted() ? "<a href='" + UrlUtil.getActionUrl("ExportLog", "exportMailboxLog", true, true) + "'>mailbox.log</a>" : "'mailbox.log'");
    String result = "";
    // The log-problem message comes first, with its two localized lines joined by a line break.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "checkLogWarning", Boolean.class, null)) {
      result += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.There_were_problems_with_processing_one_or_more_e-mail_messages_during_last_fetch") + "<br/>" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Please_check_{mailbox}_for_details", logName);
    }
    // A separating break is added only when both warnings are present. With both set the result is
    // logMsg<br/>usersMsg. With only fewUsersWarning set there is no leading break.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "checkLogWarning", Boolean.class, null) && (Boolean) PrimitiveAssociationSemantics.get(entity, "fewUsersWarning", Boolean.class, null)) {
      result += "<br/>";
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "fewUsersWarning", Boolean.class, null)) {
      result += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.You_are_running_out_of_user_account_slots_allowed_by_your_license") + "<br/>" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Please_check_mailbox_integration_parameters_<br/>you_might_want_to_change_Reporter_settings_of_Mail_rule");
    }
    return result;
  }

  /**
   * Processes every message of the rule's folder through one MailboxFetcher, then stores whether
   * any message failed with an exception.
   */
  public void process(final EmailFetcher folderFetcher, final Entity entity) {
    // This is a wrapper and not a local boolean because the anonymous callback below cannot assign
    // a captured local. It stays true once any message in this pass has thrown.
    final Wrappers._boolean needToCheckLog = new Wrappers._boolean(false);
    // A single fetcher serves the whole pass, so all messages are checked and recorded against the
    // same mailbox.
    final MailboxFetcher fetcher = new MailboxFetcher(AssociationSemantics.getToOne(entity, "mailbox"));
    // The second argument is the negation of deleteAfterFetch. The callback returns true only for
    // messages that processMessage handled successfully.
    folderFetcher.foreachMessage((String) PrimitiveAssociationSemantics.get(entity, "folder", String.class, null), !((Boolean) PrimitiveAssociationSemantics.get(entity, "deleteAfterFetch", Boolean.class, null)), new _FunctionTypes._return_P1_E0<Boolean, Message>() {
      public Boolean invoke(Message message) {
        boolean processed = false;
        String id;
        try {
          // Reading the message id is the first folder access. If the folder is closed, the
          // mailbox's fetch is cancelled instead of the message being skipped.
          id = MessageIdUtils.getMessageId(message);
        } catch (FolderClosedException e) {
          if (log.isErrorEnabled()) {
            log.error("Folder was closed." + "Interrupting fetching mailbox " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "mailbox"), "host", String.class, null) + " and folder " + (String) PrimitiveAssociationSemantics.get(entity, "folder", String.class, null), e);
          }
          ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).cancel(AssociationSemantics.getToOne(entity, "mailbox"));
          // This message counts as not processed after the mailbox lifecycle has been asked to
          // cancel.
          return false;
        }
        // Messages that fail the recipient filter, cannot be read, or were already seen without a
        // retry status are skipped silently.
        if (isAcceptable(fetcher, id, message, entity)) {
          FetchedMessage fetchedMessage = null;
          try {
            // The third argument is the negation of doNotDiscardBracketsContents.
            fetchedMessage = new FetchedMessage(message, id, !((Boolean) PrimitiveAssociationSemantics.get(entity, "doNotDiscardBracketsContents", Boolean.class, null)));
            if (processMessage(fetcher, fetchedMessage, entity)) {
              // The DELETED flag is set only after successful processing. Messages that were
              // filtered, rejected or failed stay in the folder even when deleteAfterFetch is on.
              if ((Boolean) PrimitiveAssociationSemantics.get(entity, "deleteAfterFetch", Boolean.class, null)) {
                message.setFlag(Flags.Flag.DELETED, true);
              }
              processed = true;
            }
          } catch (Exception e) {
            // Any failure marks the log warning and reverts the session, so partial changes made
            // for this message (a new issue, comment or attachments) are dropped before the
            // mailbox status is updated.
            needToCheckLog.value = true;
            DnqUtils.getCurrentTransientSession().revert();
            ((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).updateStatus(new LocalizationObject("MailRule.Error_on_fetching_messages_for_store_associated_with_project_{0}", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, IssueFolderImpl.getNullName())), e, AssociationSemantics.getToOne(entity, "mailbox"));
            // Only a MessagingException raised after the FetchedMessage was built is additionally
            // recorded as an invalid format. A failure while recording that is ignored, so the
            // loop continues with the next message.
            if (fetchedMessage != null && e instanceof MessagingException) {
              try {
                ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).invalidEmailFormat(fetcher, fetchedMessage, (MessagingException) e, entity);
              } catch (Exception e1) {
                // ignore
              }
            }
          }
        }
        return processed;
      }
    });
    // Written after the loop, so the flag reflects only this pass: a clean pass clears a warning
    // left by an earlier one.
    PrimitiveAssociationSemantics.set(entity, "checkLogWarning", Boolean.valueOf(needToCheckLog.value), Boolean.class);
    // Persists the flag and anything the callbacks left unflushed.
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Applies the checks in a fixed order: From header, regex filter, author resolution, ban, then
   * the issue-dependent branches. It returns true only when a YouTrack notification was attached
   * or a comment or issue was created. An auto-reply is recorded but still returns false.
   */
  public boolean processMessage(MailboxFetcher fetcher, FetchedMessage message, Entity entity) throws MessagingException {
    try {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).checkFromField(message, entity);
    } catch (MessagingException e) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).invalidEmailFormat(fetcher, message, e, entity);
      return false;
    }

    // Regex filtering runs before author resolution, so a filtered message never triggers the
    // cannot-resolve-user notification.
    if (((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).isFilteredMessage(message, entity)) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).registerFilteredMessage(fetcher, message, entity);
      return false;
    }

    // The tuple holds the resolved user and a string that is later handed to the notification
    // service as the password.
    Tuples._2<Entity, String> author = resolveAuthor(message, entity);
    if (EntityOperations.equals(author._0(), null)) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).unresolvedAuthor(fetcher, message, entity);
      return false;
    }

    // A banned author is recorded and rejected before any issue lookup.
    if (((UserImpl) (Object) DnqUtils.getPersistentClassInstance(author._0(), "User")).isBanned(author._0())) {
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).bannedAuthor(fetcher, message, author._0(), entity);
      return false;
    }

    // The issue is looked up before the author becomes the principal, so the lookup does not
    // depend on the author's rights.
    Entity issue = findAssociatedIssue(fetcher, message, entity);
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(author._0());

      // A YouTrack-generated message that belongs to a known issue is attached to that issue's
      // thread and counts as processed.
      if (!EntityOperations.equals(issue, null) && isYoutrackNotification(message, entity)) {
        ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).attachYoutrackNotification(fetcher, message, issue, entity);
        return true;
      }
      // An auto-reply to a known issue is recorded against it but returns false, so
      // deleteAfterFetch does not remove it.
      if (!EntityOperations.equals(issue, null) && isAutoReply(message, entity)) {
        ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).attachAutoReply(fetcher, message, issue, entity);
        return false;
      }
      // Commenting requires an existing issue, CREATE_COMMENT in the rule's project, and read
      // access to the issue. If any of these fails, the next branch may open a new issue even
      // though a related issue was found.
      if (!EntityOperations.equals(issue, null) && ((UserImpl) (Object) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(Permission.CREATE_COMMENT, AssociationSemantics.getToOne(entity, "project"), author._0()) && ((IssueSecurityService) ServiceLocator.getBean("issueSecurityService")).isAccessible(issue, Operation.READ, author._0())) {
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ((StatisticsFeatureDescription) ServiceLocator.getBean("createdComment")));
        return createComment(fetcher, author._0(), author._1(), issue, message, entity);
      } else if (((UserImpl) (Object) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(Permission.CREATE_ISSUE, AssociationSemantics.getToOne(entity, "project"), author._0())) {
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ((StatisticsFeatureDescription) ServiceLocator.getBean("createdIssue")));
        return createIssue(fetcher, author._0(), author._1(), message, entity);
      } else {
        ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).noPermissionsUser(fetcher, message, AssociationSemantics.getToOne(entity, "maintainer"), author._0(), AssociationSemantics.getToOne(entity, "project"), entity);
        return false;
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * getFrom() is called only for the MessagingException it raises on a bad From header; its value
   * is discarded.
   */
  private void checkFromField(FetchedMessage message, Entity entity) throws MessagingException {
    message.getMessage().getFrom();
  }

  /**
   * Pre-filter that runs before a FetchedMessage is built. It returns false for a recipient
   * mismatch, for a message whose recipients cannot be read, or for a message already seen whose
   * status does not allow a retry.
   */
  private boolean isAcceptable(MailboxFetcher fetcher, String id, Message message, Entity entity) {
    try {
      if (!matchesTo(message, entity)) {
        if (log.isInfoEnabled()) {
          log.info(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(entity, "mailbox")) + "[Message] [" + id + "] -X message recipients doesn't match 'to' filter");
        }
        return false;
      }
    } catch (MessagingException exception) {
      if (log.isWarnEnabled()) {
        log.warn(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(entity, "mailbox")) + "[Message] [" + id + "] -X corrupted message", exception);
      }
      if (log.isDebugEnabled()) {
        log.debug("Full stack trace", exception);
      }
      return false;
    }
    // Seen messages are looked up by the id read in process().
    Entity seenMessage = fetcher.findMessage(id);
    // A status without a retry value reads as false, so only statuses explicitly marked for retry
    // let a seen message through again.
    if (!EntityOperations.equals(seenMessage, null) && !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(seenMessage, "status"), "retry", Boolean.class, Boolean.valueOf(false)))) {
      if (log.isDebugEnabled()) {
        log.debug(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(entity, "mailbox")) + "[Message] [" + id + "] -X already fetched, refetching is prohibited");
      }
      return false;
    }
    return true;
  }

  private boolean matchesTo(Message m, final Entity entity) throws MessagingException {
    boolean matches = true;
    if ((isNotEmpty((String) PrimitiveAssociationSemantics.get(entity, "to", String.class, null)))) {
      matches = false;
      Address[] recipients = m.getRecipients(Message.RecipientType.TO);
      if (recipients != null) {
        matches = Sequence.fromIterable(Sequence.fromArray(recipients)).any(new IWhereFilter<Address>() {
          public boolean accept(Address it) {
            // Each recipient is cast to InternetAddress to compare only the bare address, without
            // the display name.
            String address = ((InternetAddress) it).getAddress();
            if (MailRuleImpl.log.isDebugEnabled()) {
              MailRuleImpl.log.debug(((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(entity, "mailbox")) + "Checking recipient <" + address + "> against the filter <" + ((String) PrimitiveAssociationSemantics.get(entity, "to", String.class, null)) + ">");
            }
            return address.equalsIgnoreCase(((String) PrimitiveAssociationSemantics.get(entity, "to", String.class, null)).trim());
          }
        });
      }
    }
    return matches;
  }

  /**
   * Classifies the message as an automatic reply from its headers, only when filterAutoReplies is
   * on. The checks run in order, and the first header with any value satisfying its test decides
   * the result. Most value tests are case-sensitive; only the Content-Type test ignores case.
   */
  private boolean isAutoReply(FetchedMessage message, final Entity entity) throws MessagingException {
    boolean autoreply = false;
    Message m = message.getMessage();
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "filterAutoReplies", Boolean.class, null)) {
      // Bounces and system mail are recognised by the sender: a From containing mailer-daemon@ or
      // starting with System Administrator.
      if (headerMatches(m, "From", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.contains("mailer-daemon@") || header.startsWith("System Administrator");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Auto-Submitted", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.contains("auto-");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Precedence", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("auto_reply");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Precedence", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("auto_reply");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Autorespond", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return true;
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Autogenerated", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("Forward") || header.equals("Group") || header.equals("Letter") || header.equals("Mirror") || header.equals("Redirect") || header.equals("Reply");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-FC-MachineGenerated", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("true");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Mail-Autoreply", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return true;
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Autoreply", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return true;
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-POST-MessageClass", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("9; Autoresponder");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Delivered-To", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("Autoresponder");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Content-Type", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equalsIgnoreCase("multipart/report; report-type=delivery-status");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Subject", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.startsWith("Delivery Status Notification") || header.startsWith("Undeliverable") || header.startsWith("Returned Mail:") || header.contains("autoreply") || header.contains("Account signup");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Charisma", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return true;
        }
      }) || headerMatches(m, "X-Mailer", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return "YouTrack".equals(header);
        }
      })) {
        autoreply = true;
      }
    }
    return autoreply;
  }

  /**
   * Applies each line of autoReplyRegexes, in order, first to the subject and then to the body
   * with markup removed; the first match filters the message. split drops trailing empty lines,
   * but an empty line between others compiles to an empty pattern that matches every subject.
   */
  private boolean isFilteredMessage(FetchedMessage message, Entity entity) throws MessagingException {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "filterByRegexes", Boolean.class, null) && (PrimitiveAssociationSemantics.get(entity, "autoReplyRegexes", String.class, null) != null)) {
      String[] regexes = ((String) PrimitiveAssociationSemantics.get(entity, "autoReplyRegexes", String.class, null)).split("\n");
      for (String regex : regexes) {
        // Each line is compiled as it is reached. An invalid pattern throws
        // PatternSyntaxException, which process() catches as a failed message.
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(message.getSubject());
        if (matcher.find()) {
          return true;
        }
        // The stripped body is rebuilt for every regex that fails on the subject, using the sender
        // addresses from getFromEmails.
        String text = message.getStrippedTextBody(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getFromEmails(message, entity), (Boolean) PrimitiveAssociationSemantics.get(entity, "plainTextDescription", Boolean.class, null));
        try {
          // unwikify message text
          text = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().removeMarkup(text);
          text = ((MarkupRenderFactory) ServiceLocator.getBean("markupRenderFactory")).createBuilder().markdown(true).removeMarkup(text);

          matcher = p.matcher(text);
          if (matcher.find()) {
            return true;
          }
        } catch (Throwable t) {
          if (log.isErrorEnabled()) {
            // At most 4096 characters of the body are logged. A body whose markup cannot be
            // removed is treated as filtered rather than processed.
            log.error("Cannot unwikify message text: " + text.substring(0, Math.min(text.length(), 4096)) + "...", t);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Reads the message's own id and asks the messageIdUtils service whether YouTrack generated it.
   * A missing id or a closed folder means not a notification.
   */
  private boolean isYoutrackNotification(FetchedMessage message, Entity entity) {
    try {
      String id = MessageIdUtils.getMessageId(message.getMessage());
      return id == null ? false : ((jetbrains.youtrack.api.notifications.MessageIdUtils) ServiceLocator.getBean("messageIdUtils")).isYoutrackGeneratedMessageId(id);
    } catch (FolderClosedException e) {
      return false;
    }
  }

  /**
   * Finds the target issue in three stages, stopping at the first hit. First it tries the seen
   * messages for the related ids followed by the message's own id, skipping deleted issues. Next
   * it reads the message id itself as an issue id. Last it parses the raw subject against the
   * short name of each project.
   */
  private Entity findAssociatedIssue(MailboxFetcher fetcher, FetchedMessage message, Entity entity) throws MessagingException {
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds()).concat(Sequence.fromIterable(Sequence.singleton(message.getId())))) {
      Entity seenMessage = fetcher.findRelatedMessage(relatedId);
      Entity seenMessageIssue = (!EntityOperations.equals(seenMessage, null) ? AssociationSemantics.getToOne(seenMessage, "issue") : null);
      if (EntityOperations.equals(seenMessageIssue, null)) {
        continue;
      }
      // A seen message whose issue is deleted is passed over and the next id is tried. The deleted
      // flag is unboxed, so it must be set on issues.
      if (!((Boolean) PrimitiveAssociationSemantics.get(seenMessageIssue, "deleted", Boolean.class, null))) {
        return seenMessageIssue;
      }
    }
    if (message.getId() != null) {
      Entity fromId = IssueImpl.fromId(message.getId().split("@")[0]);
      if (!EntityOperations.equals(fromId, null)) {
        return fromId;
      }
    }

    // The rule's project is unioned with all non-archived projects, so an issue id for another
    // project in the subject is still recognised.
    Iterable<Entity> projects = QueryOperations.union(QueryOperations.singleton(AssociationSemantics.getToOne(entity, "project")), Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !((ProjectImpl) (Object) DnqUtils.getPersistentClassInstance(it, "Project")).isArchived(it);
      }
    }));
    Entity issue = null;
    for (Entity project : projects) {
      // After a hit the remaining projects are stepped over without parsing. A parsed id that
      // fromId does not resolve leaves issue null, so later projects are still tried.
      if (!EntityOperations.equals(issue, null)) {
        continue;
      }
      String issueId = SubjectParser.getSubjectIssueId((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), message.getRawSubject());
      if (issueId != null && issueId.length() > 0) {
        issue = IssueImpl.fromId(issueId);
      }
    }
    return issue;
  }

  /**
   * Delegates to the rule's from-policy using the sender's name and email. When no user comes
   * back, the maintainer is notified before the empty tuple is returned.
   */
  private Tuples._2<Entity, String> resolveAuthor(FetchedMessage message, Entity entity) throws MessagingException {
    Tuples._2<Entity, String> author = ((FromPolicyImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "fromPolicy"), "FromPolicy")).resolveUser(message.getFromName(), message.getFromEmail(), AssociationSemantics.getToOne(entity, "fromPolicy"));
    if (EntityOperations.equals(author._0(), null)) {
      ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyCantResolveUser(AssociationSemantics.getToOne(entity, "project"), message, AssociationSemantics.getToOne(entity, "maintainer"));
    }
    return author;
  }

  private String getDebugInfo(FetchedMessage message, Entity entity) {
    // The prefix is the mailbox's own debug string, so log lines from all helpers name the mailbox
    // first.
    return ((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).toDebugString(AssociationSemantics.getToOne(entity, "mailbox")) + "[Message] " + message.toDebugString();
  }

  /**
   * Creates the issue in the rule's project as the author, then fills in dates, summary,
   * description and attachments, and may link it. It applies newIssueCommand and keeps the issue
   * only if the command succeeds; otherwise the session is reverted and the issue disappears.
   */
  private boolean createIssue(MailboxFetcher fetcher, Entity author, String password, FetchedMessage message, final Entity entity) throws MessagingException {
    final Entity issue = IssueImpl.constructor(author, AssociationSemantics.getToOne(entity, "project"));
    // Issues created from mail are marked as not using Markdown.
    PrimitiveAssociationSemantics.set(issue, "usesMarkdown", Boolean.valueOf(false), Boolean.class);
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "originalTimestamps", Boolean.class, null)) {
      // Dates are compared at millisecond precision. Only a received date earlier than the new
      // issue's creation time replaces created and updated, so a future-dated message keeps the
      // current time.
      if (DateTimeOperations.compare(message.getRecievedDate(), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(issue, "created", null), DateTimeFieldType.millisOfSecond())) {
        PrimitiveAssociationSemantics.set(issue, "created", message.getRecievedDate());
        PrimitiveAssociationSemantics.set(issue, "updated", message.getRecievedDate());
      }
    }
    // An empty or missing subject falls back to a localized summary built from the author's full
    // name.
    final String summary = (isEmpty(message.getSubject()) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MailRule.Email_issue_from_{author_name}", PrimitiveAssociationSemantics.get(author, "fullName", String.class, null)) : message.getSubject());
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    String wikiAdaptedTextBody = message.getBody((Boolean) PrimitiveAssociationSemantics.get(entity, "plainTextDescription", Boolean.class, null));
    // An empty name set is passed here, whereas createComment passes the names of the issue's
    // existing attachments.
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.<String>fromSet(new HashSet<String>()));
    if (attachmentsVisitor != null) {
      // Each attachment is added to the issue, and any inline reference to it in the body is
      // rewritten to a wiki image.
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        wikiAdaptedTextBody = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).replaceAttachRefs(wikiAdaptedTextBody, attach, attachmentsVisitor, entity);
      }
    }
    // The description is stored only after all attachment references have been rewritten.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", wikiAdaptedTextBody);
    // Scans every issue of the project for the first one whose summary exactly equals the new
    // summary, excluding the issue just created.
    Entity linkedIssue = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return summary.equals(PrimitiveAssociationSemantics.get(it, "summary", String.class, null)) && !EntityOperations.equals(it, issue);
      }
    }));
    boolean couldNotLink = false;
    if (!EntityOperations.equals(linkedIssue, null)) {
      // The link is made with a relates to command parsed against the new issue. A parse error
      // only sets couldNotLink; creation carries on and a warning is logged after the flush.
      String command = "relates to " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue);
      ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, issue);
      if (commandList.hasErrors()) {
        couldNotLink = true;
      } else {
        commandList.execute(false);
      }
    }

    // Computed before the command runs. A message already recorded as COMMAND_FAILED does not
    // produce a second failure notification or record.
    boolean notifyAboutCommandFailure = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).shouldNotifyAboutCommandFailure(fetcher, message, entity);
    // A blank newIssueCommand counts as success.
    if (applyCommand((String) PrimitiveAssociationSemantics.get(entity, "newIssueCommand", String.class, null), issue, message, notifyAboutCommandFailure, entity)) {
      addWatchers(message, issue, entity);
      // The fetcher is told about the new issue before the flush, so the record and the issue are
      // persisted together.
      fetcher.issueCreated(message, issue);
      DnqUtils.getCurrentTransientSession().flush();
      if (log.isInfoEnabled()) {
        log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -> created issue " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      }
      if (!EntityOperations.equals(linkedIssue, null) && couldNotLink) {
        if (log.isWarnEnabled()) {
          log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " couldn't create link between " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " and " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(linkedIssue, "Issue")).getId(linkedIssue));
        }
      }
      ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyAboutIssue(issue, author, password, AssociationSemantics.getToOne(entity, "maintainer"), message, wikiAdaptedTextBody);
      return true;
    } else {
      // The revert discards the new issue, its attachments and any link. The failure record is
      // then written and flushed on its own, so it survives.
      DnqUtils.getCurrentTransientSession().revert();
      if (notifyAboutCommandFailure) {
        fetcher.commandFailed(message, (String) PrimitiveAssociationSemantics.get(entity, "newIssueCommand", String.class, null));

        if (log.isWarnEnabled()) {
          log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -X didn't create issue, command [" + (String) PrimitiveAssociationSemantics.get(entity, "newIssueCommand", String.class, null) + "] was not applied to just created issue");
        }
        DnqUtils.getCurrentTransientSession().flush();
      }
      return false;
    }
  }

  /**
   * False only when the message was already seen with the COMMAND_FAILED status; an unseen message
   * or any other status gives true.
   */
  private boolean shouldNotifyAboutCommandFailure(MailboxFetcher fetcher, FetchedMessage message, Entity entity) {
    Entity seenMessage = fetcher.findMessage(message.getId());
    return (EntityOperations.equals(seenMessage, null) || !EntityOperations.equals(AssociationSemantics.getToOne(seenMessage, "status"), SeenMessageStatusImpl.COMMAND_FAILED.get()));
  }

  /**
   * Builds the comment text from an optional subject heading plus the stripped body. It attaches
   * files to both the issue and the comment, then applies newCommentCommand, keeping the changes
   * only if the command succeeds.
   */
  private boolean createComment(MailboxFetcher fetcher, Entity author, String password, final Entity issue, FetchedMessage message, final Entity entity) throws MessagingException {
    StringBuilder builder = new StringBuilder();
    // The subject becomes a ==heading== unless it ends with the issue summary. Re: Crash on start
    // under the summary Crash on start adds no heading.
    if (isNotEmpty(message.getSubject()) && !message.getSubject().endsWith((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null))) {
      builder.append("==").append(message.getSubject()).append("==\n");
    }
    // Quoted text from known sender addresses is handled by getStrippedTextBody, using the list
    // built by getFromEmails.
    String wikiAdaptedTextBody = message.getStrippedTextBody(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getFromEmails(message, entity), (Boolean) PrimitiveAssociationSemantics.get(entity, "plainTextDescription", Boolean.class, null));

    StringBuilder attachmentsBuilder = new StringBuilder();

    // The names of attachments already on the issue are passed to the attachment collector
    // together with the message.
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.<String>fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    })));
    if (attachmentsVisitor != null) {
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        attachmentsBuilder.append("[file:").append(((PersistentFileImpl) (Object) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).getName(attach)).append("] ");
        wikiAdaptedTextBody = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).replaceAttachRefs(wikiAdaptedTextBody, attach, attachmentsVisitor, entity);
      }
    }
    builder.append(wikiAdaptedTextBody);

    // Text is empty only when there is no heading and the stripped body is empty; such a message
    // becomes invalid-format below.
    if (builder.length() > 0) {
      Entity comment = IssueCommentImpl.constructor(builder.toString(), author, issue);
      PrimitiveAssociationSemantics.set(comment, "usesMarkdown", Boolean.valueOf(false), Boolean.class);
      if ((Boolean) PrimitiveAssociationSemantics.get(entity, "originalTimestamps", Boolean.class, null)) {
        // As in createIssue, only an earlier received date backdates the comment's created time.
        if (DateTimeOperations.compare(message.getRecievedDate(), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(comment, "created", null), DateTimeFieldType.millisOfSecond())) {
          PrimitiveAssociationSemantics.set(comment, "created", message.getRecievedDate());
        }
      }
      if (attachmentsVisitor != null) {
        // The same files collected for the issue are also linked to the comment itself.
        for (Entity attachment : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
          ((IssueCommentImpl) (Object) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).addAttachment(attachment, comment);
        }
      }
      boolean notifyAboutCommandFailure = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).shouldNotifyAboutCommandFailure(fetcher, message, entity);
      if (applyCommand((String) PrimitiveAssociationSemantics.get(entity, "newCommentCommand", String.class, null), issue, message, notifyAboutCommandFailure, entity)) {
        addWatchers(message, issue, entity);
        fetcher.commentCreated(message, comment);
        if (log.isInfoEnabled()) {
          log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -> created comment in issue " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "issue"), "Issue")).getId(AssociationSemantics.getToOne(comment, "issue")));
        }
        // The comment is flushed before the issue's updated time is changed, and that change is
        // flushed separately.
        DnqUtils.getCurrentTransientSession().flush();
        if ((Boolean) PrimitiveAssociationSemantics.get(entity, "originalTimestamps", Boolean.class, null)) {
          // Unlike created, updated is set to the received date without comparison, so it can move
          // backwards or forwards.
          PrimitiveAssociationSemantics.set(issue, "updated", message.getRecievedDate());
          DnqUtils.getCurrentTransientSession().flush();
        }
        ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyAboutComment(comment, author, password, AssociationSemantics.getToOne(entity, "maintainer"), message, wikiAdaptedTextBody);
        return true;
      } else {
        // The revert removes the comment and the attachments added to the issue. The
        // command-failure record is flushed afterwards so it persists.
        DnqUtils.getCurrentTransientSession().revert();
        if (notifyAboutCommandFailure) {
          fetcher.commandFailed(message, (String) PrimitiveAssociationSemantics.get(entity, "newCommentCommand", String.class, null), issue);
          if (log.isWarnEnabled()) {
            log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -X didn't create comment, command [" + (String) PrimitiveAssociationSemantics.get(entity, "newCommentCommand", String.class, null) + "] was not applied to issue " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
          }
          DnqUtils.getCurrentTransientSession().flush();
        }
        return false;
      }
    } else {
      // Attachments already added to the issue are discarded, and the message is recorded as
      // invalid format with no exception to log.
      DnqUtils.getCurrentTransientSession().revert();
      ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).invalidEmailFormat(fetcher, message, null, entity);
      return false;
    }
  }

  /**
   * Records an auto-reply against the issue and counts it in statistics, flushing so the record
   * persists although processMessage returns false.
   */
  private void attachAutoReply(MailboxFetcher fetcher, FetchedMessage message, Entity issue, Entity entity) throws MessagingException {
    fetcher.autoReply(message, issue);
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ((StatisticsFeatureDescription) ServiceLocator.getBean("createdAutoReply")));
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isInfoEnabled()) {
      log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -> included in issue " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " thread as autoreply");
    }
  }

  /**
   * Records a YouTrack notification against the issue and flushes; processMessage counts this case
   * as processed.
   */
  private void attachYoutrackNotification(MailboxFetcher fetcher, FetchedMessage message, Entity issue, Entity entity) throws MessagingException {
    fetcher.youtrackNotification(message, issue);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isInfoEnabled()) {
      log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -> included in issue " + ((IssueImpl) (Object) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " thread as Youtrack notification");
    }
  }

  /**
   * Records a regex-filtered message and flushes immediately, since processMessage returns false
   * right after.
   */
  private void registerFilteredMessage(MailboxFetcher fetcher, FetchedMessage message, Entity entity) throws MessagingException {
    fetcher.filteredMessage(message);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isInfoEnabled()) {
      log.info(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -> marked as filtered");
    }
  }

  /**
   * The exception may be null when the comment text came out empty; the warning is then logged
   * without a stack trace.
   */
  private void invalidEmailFormat(MailboxFetcher fetcher, FetchedMessage message, @Nullable MessagingException e, Entity entity) throws MessagingException {
    fetcher.invalidEmailFormat(message);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -X invalid email format", e);
    }
  }

  /**
   * Records that no user could be resolved for the sender and counts it in statistics. The
   * maintainer was already notified in resolveAuthor.
   */
  private void unresolvedAuthor(MailboxFetcher fetcher, FetchedMessage message, Entity entity) throws MessagingException {
    fetcher.unresolvedUser(message);
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ((StatisticsFeatureDescription) ServiceLocator.getBean("reportedNotFound")));
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -X could not resolve message author");
    }
  }

  /**
   * Records the banned author on the message and counts it; the login defaults to <no user> in the
   * log line.
   */
  private void bannedAuthor(MailboxFetcher fetcher, FetchedMessage message, Entity author, Entity entity) throws MessagingException {
    fetcher.fromBannedUser(message, author);
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ((StatisticsFeatureDescription) ServiceLocator.getBean("messageFromBannedUser")));
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -X message author [" + (String) PrimitiveAssociationSemantics.get(author, "login", String.class, "<no user>") + "] is banned");
    }
  }

  /**
   * Records the refusal on the message and also notifies the maintainer about the author's missing
   * rights in the project.
   */
  private void noPermissionsUser(MailboxFetcher fetcher, FetchedMessage message, Entity maintainer, Entity author, Entity project, Entity entity) throws MessagingException {
    fetcher.noPermissionsUser(message, author);
    ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyResolvedUserHasNoRightsToCreateIssue(project, message, maintainer, author);
    DnqUtils.getCurrentTransientSession().flush();
    if (log.isWarnEnabled()) {
      log.warn(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getDebugInfo(message, entity) + " -X message author [" + (String) PrimitiveAssociationSemantics.get(author, "login", String.class, "<no user>") + "] has no permission to create issue");
    }
  }

  /**
   * Collects sender addresses in insertion order without duplicates. The list holds the rule's own
   * "to" address, the global SMTP from address when SMTP is enabled, and the sender of every
   * earlier seen message this one relates to.
   */
  private Set<String> getFromEmails(FetchedMessage message, Entity entity) throws MessagingException {
    Set<String> fromEmails = SetSequence.fromSet(new LinkedHashSet<String>());
    String ruleNotificationsFromEmail = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getNotificationsFromEmail(entity);
    if (ruleNotificationsFromEmail != null && ruleNotificationsFromEmail.length() > 0) {
      SetSequence.fromSet(fromEmails).addElement(ruleNotificationsFromEmail);
    }
    // enableSmtp is unboxed, so the notifications config must have it set; smtpFrom is added only
    // when non-empty.
    if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null) && isNotEmpty((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "smtpFrom", String.class, null))) {
      SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "smtpFrom", String.class, null));
    }
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds())) {
      // Related ids are looked up directly as SeenMessage entities, not through the fetcher as in
      // findAssociatedIssue.
      Entity seenMessage = QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", relatedId)));
      if (EntityOperations.equals(seenMessage, null)) {
        continue;
      }
      if (isNotEmpty((String) PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null))) {
        SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null));
      }
    }
    return fromEmails;
  }

  /**
   * Rewrites inline references to an image attachment as !fileName! wiki images. The first form is
   * a cid reference, optionally in brackets and matched without regard to case: [cid:img1] with
   * content id img1 becomes !photo.png!. The second form is [image: photo.png].
   */
  private String replaceAttachRefs(String text, Entity attachment, AttachmentCollectorPartsVisitor attachmentsVisitor, Entity entity) {
    String fileName = (String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null);
    // A name containing \E would end the \Q quote built below early, so such names are left
    // unreplaced.
    if (fileName.indexOf("\\E") < 0) {
      if (((PersistentFileImpl) (Object) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).isImage(attachment)) {

        // Replace cid: references to the attachment
        String contentId = attachmentsVisitor.getContentId(fileName);
        if (contentId != null && contentId.length() > 0) {
          // The content id is quoted with Pattern.quote, and quoteReplacement keeps $ or \ in the
          // file name from acting as group references.
          Pattern pattern = Pattern.compile("\\[?cid:" + Pattern.quote(contentId) + "\\]?", Pattern.CASE_INSENSITIVE);
          Matcher matcher = pattern.matcher(text);
          text = matcher.replaceAll("!" + Matcher.quoteReplacement(fileName) + "!");
        }

        // Replace [image: ...] references to the attachment
        Pattern pattern = Pattern.compile("\\[image:\\s*\\Q" + fileName + "\\E\\]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        text = matcher.replaceAll("!" + Matcher.quoteReplacement(fileName) + "!");
      }
    }
    return text;
  }

  /**
   * Runs the rule's command against the issue as the maintainer and returns whether it produced no
   * errors. A null or blank command succeeds without doing anything.
   */
  private boolean applyCommand(String commandText, Entity issue, FetchedMessage message, boolean notifyAboutCommandFailure, Entity entity) throws MessagingException {
    if (isEmpty(commandText == null ? null : commandText.trim())) {
      return true;
    }

    // Each placeholder is replaced with the matching header value after escaping double quotes. If
    // the sender is a"b@x, then ${from} becomes a\"b@x, which keeps quoted command arguments
    // intact.
    String command = commandText.replace(FROM_VARIABLE, message.getFromEmail().replace("\"", "\\\"")).replace(REPLY_TO_VARIABLE, message.getReplyTo().replace("\"", "\\\"")).replace(TO_VARIABLE, message.getRecipients(MimeMessage.RecipientType.TO).replace("\"", "\\\"")).replace(CC_VARIABLE, message.getRecipients(MimeMessage.RecipientType.CC).replace("\"", "\\\""));
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "maintainer"));

      ICommandList commandList = ((CommandService) ServiceLocator.getBean("commandService")).parse(command, issue);
      // Success is judged by hasErrors after execute. On failure the maintainer is notified only
      // when the caller allows it.
      commandList.execute(false);
      if (!commandList.hasErrors()) {
        return true;
      } else {
        if (notifyAboutCommandFailure) {
          ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyCantExecuteCommand(commandList, AssociationSemantics.getToOne(entity, "project"), message, AssociationSemantics.getToOne(entity, "maintainer"));
        }
        return false;
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * When starRecipients is on, every recipient whose address exactly matches a user's email gets
   * the star tag on the issue. Recipients without a matching user are skipped.
   */
  private void addWatchers(FetchedMessage message, final Entity issue, final Entity entity) throws MessagingException {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "starRecipients", Boolean.class, null)) {
      for (String recipient : Sequence.fromIterable(message.getRecipients())) {
        Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", recipient)));
        if (!EntityOperations.equals(user, null)) {
          IssueTagImpl.addTag(issue, user, ((StarService) ServiceLocator.getBean("starService")).getStarName());
        }
      }
    }
  }

  /**
   * Returns the rule's "to" filter address, so the address the rule filters on is also counted
   * among sender addresses in getFromEmails.
   */
  private String getNotificationsFromEmail(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "to", String.class, null);
  }

  /**
   * Maps the aggregated policy type to its display constant. Any policy that is neither
   * auto-create nor default is presented as predefined.
   */
  public String getFromPolicyPresentation(Entity entity) {
    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(entity, "fromPolicy"), "AutoCreateUserPolicy")) {
      return AutoCreateUserPolicyImpl.PRESENTATION;
    }
    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(entity, "fromPolicy"), "DefaultUserPolicy")) {
      return DefaultUserPolicyImpl.PRESENTATION;
    }
    return PredefinedUserPolicyImpl.PRESENTATION;
  }

  /**
   * Auto-create has no fixed user, so null is returned. The other two policy types supply their
   * configured user.
   */
  @Nullable()
  public Entity getFromPolicyUser(Entity entity) {
    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(entity, "fromPolicy"), "AutoCreateUserPolicy")) {
      return null;
    }
    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(entity, "fromPolicy"), "DefaultUserPolicy")) {
      return AssociationSemantics.getToOne(DnqUtils.as(AssociationSemantics.getToOne(entity, "fromPolicy"), "DefaultUserPolicy"), "user");
    }
    return AssociationSemantics.getToOne(DnqUtils.as(AssociationSemantics.getToOne(entity, "fromPolicy"), "PredefinedUserPolicy"), "user");
  }

  /**
   * Replaces the aggregated policy with a new one of the matching type. The user is ignored for
   * auto-create, and an unknown presentation leaves the current policy unchanged.
   */
  public void setFromPolicyFromPresentationAndUser(String policyPresentation, Entity user, Entity entity) {
    if (policyPresentation.equals(AutoCreateUserPolicyImpl.PRESENTATION)) {
      AggregationAssociationSemantics.setOneToOne(entity, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    } else if (policyPresentation.equals(DefaultUserPolicyImpl.PRESENTATION)) {
      AggregationAssociationSemantics.setOneToOne(entity, "fromPolicy", "mailMapping", DefaultUserPolicyImpl.constructor(user));
    } else if (policyPresentation.equals(PredefinedUserPolicyImpl.PRESENTATION)) {
      AggregationAssociationSemantics.setOneToOne(entity, "fromPolicy", "mailMapping", PredefinedUserPolicyImpl.constructor(user));
    }
  }

  /**
   * Creates a new rule through the instance registered by run(), so run() must have executed
   * first.
   */
  public static Entity constructor() {
    return ((MailRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns true when any value of a repeated header satisfies the predicate. A header that is
   * absent yields false without calling the predicate.
   */
  private static boolean headerMatches(Message message, String headerName, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> predicate) throws MessagingException {
    String[] headers = message.getHeader(headerName);
    if (headers != null) {
      for (String header : headers) {
        if ((Boolean) predicate.invoke(header)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only for non-null strings with at least one character; whitespace counts as content.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Exact complement of isNotEmpty: null and "" are empty, while " " is not.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
