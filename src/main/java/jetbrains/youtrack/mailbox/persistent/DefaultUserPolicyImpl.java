/*
 * Persistent sender policy that falls back to a fixed user when the sender's email matches no
 * account. The email lookup comes from FindUserPolicyImpl. resolveUnknownUser is overridden to
 * count the notFoundAndUsedDefault statistic and return the user linked to the mailbox.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

import org.jetbrains.annotations.NotNull;

public class DefaultUserPolicyImpl extends FindUserPolicyImpl {

    private static String __ENTITY_TYPE__ = "DefaultUserPolicy";

    public static String PRESENTATION = "SENDER_OR_DEFAULT";

    public DefaultUserPolicyImpl() {
        super();
    }

    @Override
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * Creates the policy entity and links it to the given default user through the 'user'
     * association.
     */
    protected Entity _constructor(Entity user, String _entityType_) {
        final Entity ignored = super._constructor(_entityType_);
        DirectedAssociationSemantics.setToOne(ignored, USER, user);
        return ignored;
    }

    private static final String USER = "user";

    @Override
    @NotNull
    public Tuples._2<Entity, String> resolveUnknownUser(String senderName, String senderEmail, Entity mailbox) {
        ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("notFoundAndUsedDefault"));
        // The 'user' link is read from the mailbox entity, not from this policy entity. The
        // password slot is null because no account is created.
        return MultiTuple.from(AssociationSemantics.getToOne(mailbox, USER), (String) null);
    }

    /**
     * Builds through the instance that run registered for the DefaultUserPolicy type.
     */
    public static Entity constructor(Entity user) {
        return ((DefaultUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
    }
}
