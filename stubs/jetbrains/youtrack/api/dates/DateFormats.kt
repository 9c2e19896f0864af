// Stand-in for YouTrack's date formats (Joda-Time).
package jetbrains.youtrack.api.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class DateFormats {
    val optimal: DateTimeFormatter = DateTimeFormat.forPattern("d MMM yyyy HH:mm")
}

val dateFormats = DateFormats()
