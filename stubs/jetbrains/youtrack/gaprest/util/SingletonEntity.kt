// Stand-in for GAP-REST's singleton views: a view of settings that are not a stored entity.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

abstract class SingletonEntity : Entity()
