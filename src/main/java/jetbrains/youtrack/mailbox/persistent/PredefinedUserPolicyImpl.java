/*
 * From-policy that always attributes incoming mail to one fixed user stored on the policy entity,
 * whatever the sender. run registers the instance for the "PredefinedUserPolicy" type, and the
 * static constructor creates entities through it.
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

public class PredefinedUserPolicyImpl extends FromPolicyImpl {

  private static String __ENTITY_TYPE__ = "PredefinedUserPolicy";

  public static String PRESENTATION = "ALWAYS_PREDEFINED";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the fixed user after the base constructor creates the entity.
   */
  protected Entity _constructor(Entity user, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  /**
   * Ignores the name and e-mail, counts one use of the predefined-reporter feature, and returns
   * the stored user with a null second element.
   */
  @Override
  public Tuples._2<Entity, String> resolveUser(String name, String email, Entity entity) {
    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance((StatisticsFeatureDescription) ServiceLocator.getBean("predefinedReporter"));
    return MultiTuple.<Entity,String>from(AssociationSemantics.<Entity>getToOne(entity, "user"), null);
  }

  public static Entity constructor(Entity user) {
    return ((PredefinedUserPolicyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }
}
