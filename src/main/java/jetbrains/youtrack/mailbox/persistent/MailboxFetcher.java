/*
 * Records, for each fetched e-mail, a SeenMessage entity that stores the outcome of processing it
 * for one mailbox, and looks those records up again. Each public outcome method goes through
 * createSeenMessage. That method reuses an existing record for the message id or creates one,
 * clears its issue, comment and user login, and sets the status; the outcome method then fills in
 * its own links. When more than one mailbox exists, lookups are limited to the local ids of this
 * mailbox's seen messages. Those ids are gathered once in the constructor and extended as records
 * are created.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import javax.mail.MessagingException;

import jetbrains.charisma.persistent.DatabaseUtils;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;
import jetbrains.exodus.core.dataStructures.hash.LongSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.iterate.EntityIdSet;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

public class MailboxFetcher {

  private final Entity mailbox;
  /**
   * True when exactly one Mailbox entity existed at construction; every SeenMessage is then
   * treated as this mailbox's, and the local-id set is never read.
   */
  private final boolean iAmTheOnlyOne;
  /**
   * Local ids of this mailbox's SeenMessage entities, read and extended only when iAmTheOnlyOne is
   * false.
   */
  private final LongSet seenMessageLocalIds;

  public MailboxFetcher(Entity mailbox) {
    this.mailbox = mailbox;
    // The count is taken once, so a mailbox added or removed later does not change how this
    // instance looks messages up.
    iAmTheOnlyOne = QueryOperations.getSize(QueryOperations.queryGetAll("Mailbox")) == 1;
    if (iAmTheOnlyOne) {
      this.seenMessageLocalIds = LongSet.EMPTY;
    } else {
      // All entries of seenMessages are read under the type id of the first one, so the snapshot
      // holds only local ids of that type.
      EntityIdSet seenMessageIds = DatabaseUtils.toIdSet(AssociationSemantics.<Entity>getToMany(mailbox, "seenMessages"));
      Iterator<EntityId> itr = seenMessageIds.iterator();
      if (itr.hasNext()) {
        int typeId = itr.next().getTypeId();
        this.seenMessageLocalIds = seenMessageIds.getTypeSetSnapshot(typeId);
      } else {
        // No seen messages yet: start from an empty hash set that createSeenMessage fills.
        this.seenMessageLocalIds = new LongHashSet();
      }
    }
  }

  /**
   * Marks the message as having created the issue and stores the reporter's login, falling back to
   * "<no user>".
   */
  public Entity issueCreated(FetchedMessage message, Entity issue) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.ISSUE_CREATED.get());
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", issue);
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.get((Entity) AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  /**
   * Links both the commented issue and the comment itself, and stores the comment author's login.
   */
  public Entity commentCreated(FetchedMessage message, Entity comment) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.COMMENT_CREATED.get());
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", AssociationSemantics.<Entity>getToOne(comment, "issue"));
    DirectedAssociationSemantics.setToOne(seenMessage, "comment", comment);
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.get((Entity) AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  /**
   * Records an auto-reply attached to the issue, with the reporter's login like issueCreated.
   */
  public Entity autoReply(FetchedMessage message, Entity issue) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.AUTO_REPLY_ATTACHED.get());
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", issue);
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.get((Entity) AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  public Entity youtrackNotification(FetchedMessage message, Entity issue) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.YOUTRACK_NOTIFICATION.get());
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", issue); // may be null
    // The issue may be null; without one, the login stays null as createSeenMessage left it.
    if (!EntityOperations.equals(issue, null)) {
      PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.get((Entity) AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>"), String.class);
    }
    return seenMessage;
  }

  /**
   * Filtered, unresolved-user and invalid-format outcomes only set the status; issue, comment and
   * login stay cleared.
   */
  public Entity filteredMessage(FetchedMessage message) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.FILTERED_MESSAGE.get());
    return seenMessage;
  }

  public Entity unresolvedUser(FetchedMessage message) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.UNRESOLVED_USER.get());
    return seenMessage;
  }

  public Entity invalidEmailFormat(FetchedMessage message) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.INVALID_EMAIL_FORMAT.get());
    return seenMessage;
  }

  /**
   * Stores the given user's login, or "<no user>" when the login is missing.
   */
  public Entity fromBannedUser(FetchedMessage message, Entity user) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.BANNED_USER.get());
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  public Entity noPermissionsUser(FetchedMessage message, Entity user) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.NO_PERMISSIONS_USER.get());
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  /**
   * Records a failed command against the issue; the overload below records it with no issue.
   */
  public Entity commandFailed(FetchedMessage message, String command, Entity issue) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.COMMAND_FAILED.get());
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", issue);
    return seenMessage;
  }

  public Entity commandFailed(FetchedMessage message, String command) throws MessagingException {
    Entity seenMessage = createSeenMessage(message, SeenMessageStatusImpl.COMMAND_FAILED.get());
    return seenMessage;
  }

  /**
   * Returns the existing record for the message id or a new one, after clearing its outcome links
   * and setting the status. Callers add their own links afterwards.
   */
  private Entity createSeenMessage(FetchedMessage message, Entity status) throws MessagingException {
    Entity seenMessage = findMessage(message.getId());
    if (EntityOperations.equals(seenMessage, null)) {
      String from = "";
      try {
        // A sender that cannot be read is stored as an empty string instead of failing the whole
        // record.
        from = message.getFromEmail();
      } catch (MessagingException ignore) {
      }
      // related ids are stored as one space-separated string
      seenMessage = SeenMessageImpl.constructor(
          this.mailbox,
          message.getId(),
          trim(Sequence.fromIterable(message.getRelatedIds())
              .foldRight("", new IRightCombinator<String, String>() {
                public String combine(String it, String s) {
                  return s + it + " ";
                }
              })), message.getRecievedDate(), from);
      // Remember the new local id, so findMessage on this instance finds the record when the same
      // message id comes again.
      if (!iAmTheOnlyOne) {
        seenMessageLocalIds.add(seenMessage.getId().getLocalId());
      }
    }
    // Reset every outcome link before setting the new status, so a reprocessed message keeps
    // nothing from an earlier outcome.
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", null);
    DirectedAssociationSemantics.setToOne(seenMessage, "comment", null);
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", null, String.class);
    DirectedAssociationSemantics.setToOne(seenMessage, "status", status);
    return seenMessage;
  }

  /**
   * Returns the first SeenMessage with this message id, if any.
   */
  public Entity findMessage(final String messageId) {
    if (iAmTheOnlyOne) {
      return QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", messageId)));
    }
    // With several mailboxes, the same message id can have a record under each one; the filter
    // keeps only those whose local id belongs to this mailbox.
    return QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", messageId))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return seenMessageLocalIds.contains(it.getId().getLocalId());
      }
    }));
  }

  /**
   * Unlike findMessage, always walks this mailbox's seenMessages link. It also matches records
   * whose space-separated relatedIds string contains messageId as a substring, and returns the
   * first match, if any.
   */
  public Entity findRelatedMessage(final String messageId) {
    return QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(mailbox, "seenMessages")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return MailboxFetcher.equal(PrimitiveAssociationSemantics.get(it, "id", String.class, null), messageId) || MailboxFetcher.isNotEmpty(PrimitiveAssociationSemantics.get(it, "relatedIds", String.class, null)) && PrimitiveAssociationSemantics.get(it, "relatedIds", String.class, null).contains(messageId);
      }
    }));
  }

  /**
   * Null-safe trim: null stays null.
   */
  public static String trim(String str) {
    return str == null ? null : str.trim();
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean equal(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
