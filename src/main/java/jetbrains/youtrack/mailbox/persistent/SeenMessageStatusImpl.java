/*
 * Defines a persistent enumeration of statuses for incoming mail messages that have already been
 * processed, where each constant carries a localization key plus error and retry flags. run
 * registers this class instance and the constant container with DnqUtils under the
 * SeenMessageStatus entity type. Each constant's update delegates to updateConstructor, which
 * writes the three properties only onto a new entity. getPresentation turns the stored
 * localizationId into text through the localizer bean, and getDisplayName returns the stored
 * constant name.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SeenMessageStatusImpl extends BasePersistentClassImpl {

  /**
   * Entity type key used for both registrations in run, so the instance and the container are
   * found under the same name.
   */
  private static String __ENTITY_TYPE__ = "SeenMessageStatus";
  public SeenMessageStatusImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public String getPresentation(final Entity e) {
    // A null entity has no localizationId to read, so it falls back to the fixed key
    // SeenMessageStatus.Unknown_legacy.
    if (EntityOperations.equals(e, null)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SeenMessageStatus.Unknown_legacy", new Object[0]);
    }
    // Reads back the key that updateConstructor stored, for example mailbox.issue_created for
    // ISSUE_CREATED.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg((String) PrimitiveAssociationSemantics.get(e, "localizationId", String.class, null), new Object[0]);
  }

  @Override
  public String getDisplayName(Entity e) {
    super.getDisplayName(e);
    // The returned name is the stored constant name, such as BANNED_USER, rather than any
    // localized text.
    return (String) PrimitiveAssociationSemantics.get(e, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Declared before the constants because static fields initialize in text order; if it came
   * later, each EnumConst below would receive a null container.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {

    public final EnumConst[] getAll() {
      // A new constant must be listed here as well as declared, or getAll will not return it.
      return new EnumConst[]{ISSUE_CREATED, COMMENT_CREATED, AUTO_REPLY_ATTACHED, YOUTRACK_NOTIFICATION, FILTERED_MESSAGE, INVALID_EMAIL_FORMAT, COMMAND_FAILED, BANNED_USER, NO_PERMISSIONS_USER, UNRESOLVED_USER};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      // Returns an empty array because these constants reference no other enums.
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };

  public static final EnumConst ISSUE_CREATED = new EnumConst("ISSUE_CREATED", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.issue_created", false, false, e);
    }
  };

  public static final EnumConst COMMENT_CREATED = new EnumConst("COMMENT_CREATED", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.comment_created", false, false, e);
    }
  };

  public static final EnumConst AUTO_REPLY_ATTACHED = new EnumConst("AUTO_REPLY_ATTACHED", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.auto_reply_attached", false, false, e);
    }
  };

  public static final EnumConst YOUTRACK_NOTIFICATION = new EnumConst("YOUTRACK_NOTIFICATION", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.youtrack_notification", false, false, e);
    }
  };

  public static final EnumConst FILTERED_MESSAGE = new EnumConst("FILTERED_MESSAGE", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.filtered_message", false, false, e);
    }
  };

  public static final EnumConst INVALID_EMAIL_FORMAT = new EnumConst("INVALID_EMAIL_FORMAT", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.invalid_email_format", true, false, e);
    }
  };

  public static final EnumConst COMMAND_FAILED = new EnumConst("COMMAND_FAILED", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      // Only this constant sets retry to true; INVALID_EMAIL_FORMAT and the three user-related
      // statuses set error alone, and the first five constants set neither flag.
      updateConstructor("mailbox.command_apply_failed", true, true, e);
    }
  };

  public static final EnumConst BANNED_USER = new EnumConst("BANNED_USER", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.message_from_banned_user", true, false, e);
    }
  };

  public static final EnumConst NO_PERMISSIONS_USER = new EnumConst("NO_PERMISSIONS_USER", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.message_from_user_with_no_permissions", true, false, e);
    }
  };

  public static final EnumConst UNRESOLVED_USER = new EnumConst("UNRESOLVED_USER", "SeenMessageStatus", __CONTAINER__) {

    public final void update(Entity e) {
      updateConstructor("mailbox.message_from_unresolved_user", true, false, e);
    }
  };

  private static final String __CLASS_SIMPLE_NAME__gtobnj_ = "SeenMessageStatus";

  /**
   * Shared by every constant's update, so each constant differs only in the key and the two flag
   * values it passes.
   */
  private static void updateConstructor(String localizationId, boolean error, boolean retry, Entity e) {
    // Only a new entity is written, so calling update again on a stored entity leaves its
    // localizationId, error and retry unchanged.
    if (EntityOperations.isNew(e)) {
      PrimitiveAssociationSemantics.set(e, "localizationId", localizationId, String.class);
      PrimitiveAssociationSemantics.set(e, "error", error, Boolean.class);
      PrimitiveAssociationSemantics.set(e, "retry", retry, Boolean.class);
    }
  }
}
