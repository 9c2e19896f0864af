// Stand-in for Xodus's entity type metadata: only named by the plug-in.
package jetbrains.exodus.query.metadata

interface EntityMetaData
