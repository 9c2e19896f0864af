// Stand-in for the MPS localisation object: see jetbrains.youtrack.core.l10n.LocalizationObject.
package jetbrains.mps.internationalization.runtime

class LocalizationObject(key: String, params: Array<out Any?>) : jetbrains.youtrack.core.l10n.LocalizationObject(key, *params)
