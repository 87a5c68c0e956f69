/*
 * The answer of the call-screening judge (SharedUtils.classifyCall) for one incoming number.
 * ScamCallService reads action and reason as plain fields; detail is the one-line text for a
 * person.
 */
package app.actions

/**
 * action is "allow", "block" or "silence"; reason is "clear", "off", "strict", "reported",
 * "impersonated", "invalid", "neighbour" or "repeat".
 */
class Verdict(
    @JvmField val action: String,
    @JvmField val reason: String,
    @JvmField val detail: String,
) {
    override fun toString(): String = "Verdict(action=$action, reason=$reason, detail=$detail)"
}
