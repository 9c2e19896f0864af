/*
 * Persistent class for SeenMessage, the record kept for each processed e-mail. The package-private
 * constructor, called by MailboxFetcher, sets the message fields and adds the record to the
 * mailbox's seenMessages link, which findRelatedMessage and the fetcher's id snapshot read.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class SeenMessageImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "SeenMessage";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * relatedIds arrives already joined by spaces; adding to seenMessages ties the record to its
   * mailbox.
   */
  protected Entity _constructor(Entity mailbox, String id, String relatedIds, Long date, String fromEmail, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "id", id, String.class);
    PrimitiveAssociationSemantics.set(entity, "relatedIds", relatedIds, String.class);
    PrimitiveAssociationSemantics.set(entity, "recieveDate", date);
    PrimitiveAssociationSemantics.set(entity, "fromEmail", fromEmail, String.class);
    DirectedAssociationSemantics.createToMany(mailbox, "seenMessages", entity);
    return entity;
  }

  /**
   * Looks the user up by the stored login on each call instead of keeping a link, and may return
   * null.
   */
  public @Nullable Entity getUser(final Entity entity) {
    return UserImpl.findUser(PrimitiveAssociationSemantics.get(entity, "userLogin", String.class, null));
  }

  static Entity constructor(Entity mailbox, String id, String relatedIds, Long date, String fromEmail) {
    return ((SeenMessageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(mailbox, id, relatedIds, date, fromEmail, __ENTITY_TYPE__);
  }
}
