// Stand-in for Xodus's entity: a record of the in-memory entity store (kotlinx.dnq.store.XdStore).
package jetbrains.exodus.entitystore

interface Entity {
    val type: String

    fun toIdString(): String

    fun getProperty(name: String): Any?
}

class EntityRemovedInDatabaseException(type: String, id: String) : RuntimeException("$type $id was removed")
