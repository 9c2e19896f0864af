/*
 * Persistent sender policy that creates a new account when a sender's email matches no user. The
 * email lookup is inherited from FindUserPolicyImpl, and only the resolveUnknownUser fallback is
 * overridden here. run registers this instance for the AutoCreateUserPolicy entity type, and the
 * static constructor fetches that registered instance to build entities.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingConfig;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.core.user.PasswordGenerator;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AutoCreateUserPolicyImpl extends FindUserPolicyImpl {

    private static String __ENTITY_TYPE__ = "AutoCreateUserPolicy";

    public static String PRESENTATION = "SENDER_OR_NEW_USER";

    public AutoCreateUserPolicyImpl() {
        super();
    }

    @Override
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(String _entityType_) {
        final Entity ignored = super._constructor(_entityType_);

        return ignored;
    }

    @Override
    @NotNull
    public Tuples._2<Entity, String> resolveUnknownUser(String senderName, String senderEmail, Entity mailbox) {
        // The 30-character password is generated before the read-only check. In read-only mode the
        // returned tuple holds a null user alongside this password.
        final String password = PasswordGenerator.generate(30);
        Entity newUser = null;
        if (!((RingConfig) ServiceLocator.getBean("ringConfig")).isReadOnly()) {
            String login = StringUtils.substring(senderEmail, 0, senderEmail.indexOf('@'));
            login = UserUtil.findUniqueUserLogin(login);
            newUser = UserUtil.findOrCreateAndImport(login, senderEmail, password, senderName, null);
            // Statistics are counted only when findOrCreateAndImport returned a new entity, so an
            // existing account is not counted as autocreated. A new user who is already banned is
            // also counted under createdBannedUser.
            if (EntityOperations.isNew(newUser)) {
                ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("autocreatedReporter"));
                if (((UserImpl) (Object) DnqUtils.getPersistentClassInstance(newUser, "User")).isBanned(newUser)) {
                    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("createdBannedUser"));
                }
            }
            // Flushes the current transient session so the created user is saved before the tuple
            // is returned.
            DnqUtils.getCurrentTransientSession().flush();
        }
        return MultiTuple.from(newUser, password);
    }

    public static Entity constructor() {
        return ((AutoCreateUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }
}
