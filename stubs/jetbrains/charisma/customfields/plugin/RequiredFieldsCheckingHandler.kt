// Stand-in for YouTrack's required-fields check on new issues: no field is required here, so there is nothing to skip.
package jetbrains.charisma.customfields.plugin

object RequiredFieldsCheckingHandler {
    fun ignoreRequiredFields() {}
}
