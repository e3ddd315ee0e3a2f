/*
 * Gives JavaScript an async "attest" call that POSTs a 64-character lowercase hex value to the
 * gate origin's /attest path over TLS with a client certificate, then returns the short ASCII
 * reply. The origin and the KeyChain identity alias both come from the app's restrictions. Every
 * check uses require or requireNotNull, so any failed check throws before the request is sent or
 * before the reply is returned, and the call fails. An inline key manager offers the identity only
 * for the configured alias and the leaf certificate's key algorithm. Passing null trust managers
 * to init leaves server checking to the platform default.
 */
package org.evtavex.staff.gate

import android.content.RestrictionsManager
import android.security.KeyChain

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.URI
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509KeyManager

class GateWitnessModule : Module() {
    
    override fun definition() = ModuleDefinition {
        Name("EvtavexGateWitness")
        
        AsyncFunction("attest") { gateUrl: String, hash: String ->
            val ctx = requireNotNull(appContext.reactContext)
            val mgr = requireNotNull(ctx.getSystemService(RestrictionsManager::class.java))
            val restrictions = mgr.applicationRestrictions

            // The URL must equal the configured origin exactly. If that restriction is absent,
            // getString returns null and this check fails.
            require(gateUrl == restrictions.getString("EvtavexGateOrigin"))
            // matches tests the whole string, so "ab" repeated 32 times passes, while uppercase
            // hex or 63 or 65 characters fail.
            require(RE_HASH.matches(hash))

            var uri = URI(gateUrl)
            require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null && uri.rawPath.isEmpty() && uri.rawQuery == null && uri.fragment == null)

            val alias = requireNotNull(restrictions.getString("EvtavexGateIdentityAlias"))
            val key = requireNotNull(KeyChain.getPrivateKey(ctx, alias))
            val chain = requireNotNull(KeyChain.getCertificateChain(ctx, alias))
            require(chain.isNotEmpty())
            // Throws if the leaf certificate is expired or not yet valid at this moment.
            chain.first().checkValidity()

            val sslContext = SSLContext.getInstance("TLS").apply {
                init(arrayOf(object: X509KeyManager {
                    override fun chooseClientAlias(keyTypes: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? {
                        // The leaf key's algorithm name, for example "RSA" or "EC", must be among
                        // the key types the server asked for. Otherwise no client certificate is
                        // offered.
                        val keyType = chain.first().publicKey.algorithm
                        return if (keyTypes != null && keyTypes.contains(keyType)) {
                            alias
                        } else null
                    }
                    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? {
                        return if (keyType == chain.first().publicKey.algorithm) {
                            arrayOf(alias)
                        } else null
                    }
                    override fun getCertificateChain(requested: String?): Array<X509Certificate>? {
                        return if (requested == alias) {
                            chain
                        } else null
                    }
                    override fun getPrivateKey(requested: String?): PrivateKey? {
                        return if (requested == alias) {
                            key
                        } else null
                    }
                    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? {
                        return null
                    }
                    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? {
                        return null
                    }
                }), null, null)
            }
            
            // On a path-less origin, resolving "/attest" gives the origin followed by "/attest".
            uri = uri.resolve("/attest")
            val con = uri.toURL().openConnection() as HttpsURLConnection
            try {
                con.sslSocketFactory = sslContext.socketFactory
                // Redirects are not followed, so a 3xx reply fails the 200 check below.
                con.instanceFollowRedirects = false
                con.connectTimeout = 5000
                con.readTimeout = 5000
                con.useCaches = false
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "text/plain")
                // The body is the 64 validated hex characters, sent as 64 ASCII bytes.
                con.outputStream.use { it.write(hash.toByteArray(Charsets.US_ASCII)) }
                require(con.responseCode == 200)
                con.inputStream.bufferedReader(Charsets.US_ASCII).use {
                    // Read until the buffer is full or the stream ends; a full buffer means the reply is too long.
                    val buffer = CharArray(221)
                    var length = 0
                    while (length < buffer.size) {
                        val read = it.read(buffer, length, buffer.size - length)
                        if (read < 0) break
                        length += read
                    }
                    // An accepted reply has 1 to 220 characters. An empty reply, or one that fills
                    // all 221 slots, is rejected.
                    require(length in 1..buffer.lastIndex)
                    return@AsyncFunction String(buffer, 0, length)
                }
            } finally {
                // Runs whether the request succeeds or throws, so the connection is released in
                // both cases.
                con.disconnect()
            }
        }
    }
    
    private companion object {
        /**
         * Exactly 64 characters from 0-9 and a-f, equal to 32 bytes written as hex.
         */
        private val RE_HASH = Regex("[a-f0-9]{64}")
    }
}
