/*
 * Persistent-class behaviour for Mailbox entities: default settings for new mailboxes, timeout
 * checks before each flush, and helpers that format, log and store fetch status. One instance is
 * registered for the "Mailbox" type by run. It is then reached through
 * DnqUtils.getPersistentClassInstance, which is how the methods here call one another and how
 * constructor creates entities. The helpers take the mailbox entity as an argument instead of
 * holding instance state.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.mail.MessagingException;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.scheduling.SchedulingOptions;
import jetbrains.youtrack.mailbox.notifications.NotificationsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class MailboxImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "Mailbox";

  /**
   * Largest allowed connection or socket timeout; hosted instances allow a fifth of it, 60.
   */
  public static final int MAX_TIMEOUT = 300;

  /**
   * Integer.MAX_VALUE, so no practical cap on the fetched count.
   */
  public static final int MAX_FETCHED_COUNT = Integer.MAX_VALUE;

  /**
   * Read once from the system property, and 100 when it is unset or not an integer.
   */
  public static final int MAX_FETCHED_COUNT_FOR_HOSTED_YOUTRACK = Integer.getInteger("jetbrains.youtrack.maxFetchedCountForHosted", 100);

  protected static Log log = LogFactory.getLog(MailboxImpl.class);

  /**
   * Registers this instance as the persistent class for "Mailbox", so constructor and the lookups
   * in this class find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * New mailboxes start on POP, with both timeouts at 30 and Exchange compatibility off.
   */
  @Override
  protected Entity _constructor(String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "protocol", MailProtocolImpl.POP.get());
    // The port is copied from the protocol's default port, so the protocol must be set first.
    PrimitiveAssociationSemantics.set(entity, "port", PrimitiveAssociationSemantics.get((Entity) AssociationSemantics.getToOne(entity, "protocol"), "defaultPort", Integer.class, null), Integer.class);
    PrimitiveAssociationSemantics.set(entity, "connectionTimeOut", 30, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "socketTimeOut", 30, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "exchangeCompatibilityMode", false, Boolean.class);
    return entity;
  }

  /**
   * Rejects a flush when a timeout is outside 1..maxTimeout. The check is skipped for an existing
   * mailbox whose value did not change, so a stored value above a lower limit does not block other
   * edits. Example: hosted, new mailbox with connectionTimeOut 90; 90 > 60, so the flush fails
   * with 60 in the message.
   */
  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    final Entity mailbox = entity;
    final int maxTimeout = ConfigurationUtil.isYoutrackHosted() ? MailboxImpl.MAX_TIMEOUT / 5 : MailboxImpl.MAX_TIMEOUT;
    // && binds tighter than ||, so this reads (not new and unchanged) or (0 < timeout <=
    // maxTimeout); the empty branch means valid.
    if (!(EntityOperations.isNew(mailbox)) && !(EntityOperations.hasChanges((TransientEntity) mailbox, "connectionTimeOut")) || (((Integer) PrimitiveAssociationSemantics.get(mailbox, "connectionTimeOut", Integer.class, null)).intValue() > 0 && ((Integer) PrimitiveAssociationSemantics.get(mailbox, "connectionTimeOut", Integer.class, null)).intValue() <= maxTimeout)) {
    } else {
      // For a removed mailbox the error is not bound to the entity; otherwise it carries the
      // mailbox.
      throw (EntityOperations.isRemoved(mailbox) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Connection_Timeout_should_be_integer_from_1_to", new Object[]{maxTimeout}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Connection_Timeout_should_be_integer_from_1_to", new Object[]{maxTimeout}), (TransientEntity) mailbox)));
    }
    // Same rule and limit for socketTimeOut.
    if (!(EntityOperations.isNew(mailbox)) && !(EntityOperations.hasChanges((TransientEntity) mailbox, "socketTimeOut")) || (((Integer) PrimitiveAssociationSemantics.get(mailbox, "socketTimeOut", Integer.class, null)).intValue() > 0 && ((Integer) PrimitiveAssociationSemantics.get(mailbox, "socketTimeOut", Integer.class, null)).intValue() <= maxTimeout)) {
    } else {
      throw (EntityOperations.isRemoved(mailbox) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Socket_Timeout_should_be_integer_from_1_to", new Object[]{maxTimeout}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Mailbox.Socket_Timeout_should_be_integer_from_1_to", new Object[]{maxTimeout}), (TransientEntity) mailbox)));
    }
  }

  public String getLastFetchPresentation(final Entity mailbox) {
    // Formats the lastFetch timestamp in the JVM default time zone, with the "optimal" format and
    // the localizer's locale.
    return DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(mailbox, "lastFetch", null), DateTimeZone.getDefault()), DateFormats.INSTANCE.getFormatter("optimal"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }

  /**
   * Logs the status at warn level with the exception when one is given, otherwise at info, then
   * stores it on the mailbox.
   */
  public void updateStatus(final LocalizationObject status, final Exception e, final Entity mailbox) {
    if (e != null) {
      if (log.isWarnEnabled()) {
        log.warn(((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).toDebugString(mailbox) + "[Status] " + status.getDefaultMessage(), e);
      }
    } else {
      if (log.isInfoEnabled()) {
        log.info(((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).toDebugString(mailbox) + "[Status] " + status.getDefaultMessage());
      }
    }
    // The entity gets the localized text, while the log line uses the default message.
    PrimitiveAssociationSemantics.set(mailbox, "status", status.getLocalizedMessage(), String.class);
    // Flushes the current session at once instead of waiting for the surrounding transaction to
    // end.
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Builds a log prefix such as "[<id>:<url>]: " from the entity id and getUrl.
   */
  public String toDebugString(final Entity mailbox) {
    return "[" + mailbox.toIdString() + ":" + ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getUrl(mailbox) + "]: ";
  }

  public String getUrl(final Entity mailbox) {
    return PrimitiveAssociationSemantics.get((Entity) AssociationSemantics.getToOne(mailbox, "protocol"), "name", String.class, null) + "://" + PrimitiveAssociationSemantics.get(mailbox, "login", String.class, null) + "@" + PrimitiveAssociationSemantics.get(mailbox, "host", String.class, null) + ":" + PrimitiveAssociationSemantics.get(mailbox, "port", Integer.class, null);
  }

  public boolean nextFetchIsAllowed(final Entity mailbox) {
    // Decides from the last fetch start time and the minimum interval that SchedulingOptions gives
    // for hosted instances.
    return SchedulingOptions.isNextCronJobAllowed((Long) PrimitiveAssociationSemantics.get(mailbox, "lastFetchStart", null), SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack());
  }

  /**
   * Sends one notification per rule to that rule's maintainer, so a maintainer of several rules
   * gets several.
   */
  public void notifyMaintainersAboutInacceptedCronExpression(final Entity mailbox) throws MessagingException {
    for (Entity rule : Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(mailbox, "rules"))) {
      ((NotificationsService) ServiceLocator.getBean("mailboxNotificationService")).notifyCronExpressionIsInvalid(AssociationSemantics.<Entity>getToOne(rule, "maintainer"));
    }
  }

  /**
   * Creates a Mailbox entity through the registered instance, so the defaults in _constructor
   * apply.
   */
  public static Entity constructor() {
    return ((MailboxImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
