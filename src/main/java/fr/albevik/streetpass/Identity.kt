/*
 * Gives a stable device identifier: 8 random bytes shown as 16 lowercase hex characters, created
 * once under a lock and then persisted.
 */
package fr.albevik.streetpass

import android.content.Context
import java.security.SecureRandom

object Identity {
    @Synchronized
    fun id(c: Context): String {
        prefs(c).getString("id", null)?.let { return it }
        return SecureRandom().generateSeed(8).joinToString("") { "%02x".format(it) }.also {
            check(prefs(c).edit().putString("id", it).commit())
        }
    }
}
