// Stand-in for the Hub login rules: a login keeps letters, digits and . _ - @; other characters become _.
package jetbrains.jetpass.pojo.api.authority.profile

object LoginUtils {
    fun fix(login: String?): String? = login?.replace(Regex("[^\\p{L}\\p{N}._@-]"), "_")
}
