// Stand-in for Xodus-DNQ's link delegate functions: see kotlinx.dnq.link.
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.OnDeletePolicy.FAIL
import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.link.XdManyToOneOptionalLink
import kotlinx.dnq.link.XdManyToOneRequiredLink
import kotlinx.dnq.link.XdOneChildToParentLink
import kotlinx.dnq.link.XdOneToOneOptionalLink
import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.link.XdParentToOneRequiredChildLink
import kotlinx.dnq.link.XdToManyLink
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

/**
 * Unlike Xodus-DNQ's xdLink1, this stub takes no dbOppositePropertyName and always passes null for
 * it; xdLink0_1 and xdLink0_N below do the same.
 */
fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                        onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdManyToOneRequiredLink<R, T>(entityType, null, dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                          onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdManyToOneOptionalLink<R, T>(entityType, null, dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                          onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>(entityType, null, dbPropertyName, null, onDelete, onTargetDelete)

/** The many end of a link whose other end, [oppositeLink], is single. */
fun <R : XdEntity, T : XdEntity> xdLink0_N(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
                                          onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>(null, oppositeLink, dbPropertyName, null, onDelete, onTargetDelete)

/** One end of a one-to-one link. */
fun <R : XdEntity, T : XdEntity> xdLink0_1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
                                          onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdOneToOneOptionalLink<R, T>(null, oppositeLink, dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_1_opposite_single(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
                                                          onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    xdLink0_1(oppositeLink, dbPropertyName, onDelete, onTargetDelete)

/**
 * In Xodus-DNQ this form is an overload of xdLink0_1 that has this name only as its JVM name, so
 * here Kotlin code must call it by this name.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1_opposite_multi(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
                                                         onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdManyToOneOptionalLink<R, T>(null, oppositeLink, dbPropertyName, null, onDelete, onTargetDelete)

/**
 * Likewise, Xodus-DNQ offers this as an overload of xdLink1, not as a separately named function.
 */
fun <R : XdEntity, T : XdEntity> xdLink1_opposite_multi(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
                                                       onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdManyToOneRequiredLink<R, T>(null, oppositeLink, dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null) =
    XdManyChildrenToParentLink<R, T>(null, oppositeLink, dbPropertyName, null)

@JvmName("xdParentOfOneChild")
fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdOneChildToParentLink<R, T>(null, oppositeLink, dbPropertyName, null)

fun <R : XdEntity, T : XdEntity> xdChild1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdParentToOneRequiredChildLink<R, T>(null, oppositeLink, dbPropertyName, null)

fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdParentToManyChildrenLink<R, T>(null, oppositeLink, dbPropertyName, null, false)
