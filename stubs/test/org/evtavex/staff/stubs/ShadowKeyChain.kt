/* Stand-in for the device KeyChain: a Robolectric shadow of android.security.KeyChain serving the
 * identities of a PKCS#12 file installed beforehand, as an MDM would. */
package org.evtavex.staff.stubs

import android.content.Context
import android.security.KeyChain
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate

@Implements(KeyChain::class)
class ShadowKeyChain {
    companion object {
        private val identities = HashMap<String, KeyStore.PrivateKeyEntry>()

        fun install(pkcs12: String, password: CharArray) {
            val store = KeyStore.getInstance(File(pkcs12), password)
            for (alias in store.aliases()) identities[alias] = store.getEntry(alias, KeyStore.PasswordProtection(password)) as KeyStore.PrivateKeyEntry
        }

        @JvmStatic @Implementation
        fun getPrivateKey(context: Context, alias: String) = identities[alias]?.privateKey

        @JvmStatic @Implementation
        fun getCertificateChain(context: Context, alias: String) = identities[alias]?.certificateChain?.map { it as X509Certificate }?.toTypedArray()
    }
}
