/*
 * Root persistent class of the sender policies. run registers this instance for the FromPolicy
 * type, and constructor builds entities through the registered instance. resolveUser here only
 * throws; FindUserPolicyImpl overrides it with a working lookup.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class FromPolicyImpl extends BasePersistentClassImpl {

    private static String __ENTITY_TYPE__ = "FromPolicy";

    public FromPolicyImpl() {
        super();
    }

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(String _entityType_) {
        final Entity ignored = super._constructor(_entityType_);

        return ignored;
    }

    @NotNull
    public Tuples._2<Entity, String> resolveUser(String senderName, String senderEmail, Entity mailbox) {
        // A removed or null mailbox is reported before the unsupported-operation error.
        if (EntityOperations.equals(mailbox, null)) {
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        }
        throw new UnsupportedOperationException("Abstract method called.");
    }

    public static Entity constructor() {
        return ((FromPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }
}
