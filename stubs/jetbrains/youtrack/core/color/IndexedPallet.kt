// Stand-in for YouTrack core's colour palette: colours by index, as tags store them.
package jetbrains.youtrack.core.color

enum class IndexedPallet(val index: String) {
    C20("20")
}
