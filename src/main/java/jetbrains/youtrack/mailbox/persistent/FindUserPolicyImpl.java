/*
 * Sender policy that maps an email address to a user. It first queries local User entities by
 * exact email. When ringConfig is enabled, it then asks the remote user service through ringApi
 * and turns the first hit into a local entity via hubUuidResolver. If both lookups miss,
 * resolveUser delegates to resolveUnknownUser, which subclasses override. The result pairs the
 * user with a password that stays null unless the fallback supplies one.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.HubUuidResolver;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingConfig;

import org.jetbrains.annotations.NotNull;

public class FindUserPolicyImpl extends FromPolicyImpl {

    private static String __ENTITY_TYPE__ = "FindUserPolicy";

    public FindUserPolicyImpl() {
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
    public Tuples._2<Entity, String> resolveUser(String senderName, String senderEmail, Entity mailbox) {
        // Takes only the first User whose 'email' property equals the sender's email.
        Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", senderEmail)));
        if (EntityOperations.equals(user, null) && ((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled()) {
            // The remote query filters on the email, requests only the user ID field, and uses
            // just the first result of the returned page.
            final List<UserJSON> users = ((RingAPI) ServiceLocator.getBean("ringApi")).getRingClient().getUserClient().getUserPage(BaseFilter.filter()
                    .query("email: " + senderEmail), Partial.user(Partial.User.ID)).getUsers();
            if (!users.isEmpty()) {
                user = ((HubUuidResolver) ServiceLocator.getBean("hubUuidResolver")).resolveUser(users.get(0).getId());
            }
        }
        Tuples._2<Entity, String> userAndPassword;
        // Example: an unknown email with the remote service disabled goes straight to
        // resolveUnknownUser, so the subclass decides what happens, for instance creating an
        // account or using a default.
        if (EntityOperations.equals(user, null)) {
            userAndPassword = resolveUnknownUser(senderName, senderEmail, mailbox);
        } else {
            userAndPassword = MultiTuple.from(user, null);
        }
        return userAndPassword;
    }

    @NotNull
    public Tuples._2<Entity, String> resolveUnknownUser(String senderName, String senderEmail, Entity mailbox) {
        // A null mailbox gives a NullPointerException. Otherwise this base version throws
        // UnsupportedOperationException, so a plain FindUserPolicy can't resolve unknown senders.
        if (EntityOperations.equals(mailbox, null)) {
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        }
        throw new UnsupportedOperationException("Abstract method called.");
    }

    public static Entity constructor() {
        return ((FindUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }
}
