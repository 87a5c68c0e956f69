/*
 * The three outside addresses the app talks to, one setting each. Each is read from a Java system
 * property and falls back to the address the code was written for, so runs and tests point them at
 * this machine: -Dobnovan.api=..., -Dobnovan.updates=..., -Dobnovan.dns=host:port.
 */
package app.actions

object Endpoints {

    const val API_PROPERTY = "obnovan.api"
    const val UPDATES_PROPERTY = "obnovan.updates"
    const val DNS_PROPERTY = "obnovan.dns"

    /** The backend script; an action is called as `<apiBase>?action=<action>`. */
    @JvmStatic
    val apiBase: String
        get() = System.getProperty(API_PROPERTY)?.takeUnless { it.isBlank() } ?: "https://obnovan.example/obnovan-api.php"

    /** The update manifest (versionCode, versionName, the APK and its SHA-256). */
    @JvmStatic
    val updateUrl: String
        get() = System.getProperty(UPDATES_PROPERTY)?.takeUnless { it.isBlank() } ?: "https://updates.example/obnovan-version.json"

    /** The DNS upstream as `host:port`. */
    @JvmStatic
    val dnsUpstream: String
        get() = System.getProperty(DNS_PROPERTY)?.takeUnless { it.isBlank() } ?: "8.8.8.8:53"

    /** The host part of [dnsUpstream]. */
    @JvmStatic
    val dnsHost: String
        get() = dnsUpstream.substringBeforeLast(':').removePrefix("[").removeSuffix("]")

    /** The port part of [dnsUpstream], 53 when none is given. */
    @JvmStatic
    val dnsPort: Int
        get() = dnsUpstream.substringAfterLast(':', "53").toIntOrNull() ?: 53

    /** The URL of one backend action. */
    @JvmStatic
    fun actionUrl(action: String): String = apiBase + (if (apiBase.contains('?')) "&" else "?") + "action=" + action
}
