/*
 * Robolectric tests of MainActivity and the EvtavexGateWitness module it loads through the Expo
 * wrapper. launchApp writes the gate origin and identity alias into the app restrictions, fills
 * the shadow KeyChain and returns the activity's delegate wrapper. attest then runs the module's
 * attest off the main thread and returns a Result holding either the reply or the exception. Each
 * test starts a local HTTPS gate on a free port, and stop shuts down whichever gate the field
 * holds at that point.
 */
package com.evtavex.staff

import android.content.RestrictionsManager
import android.os.Build
import android.os.Bundle
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.sun.net.httpserver.HttpServer
import expo.modules.ReactActivityDelegateWrapper
import org.evtavex.staff.stubs.GateServer
import org.evtavex.staff.stubs.ShadowKeyChain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.IOException
import java.security.cert.CertificateExpiredException

val HEX = "0123456789abcdef".repeat(4)

fun origin(gate: HttpServer) = "https://localhost:${gate.address.port}"

fun launchApp(origin: String?, alias: String?): ReactActivityDelegateWrapper {
    val restrictions = Bundle().apply {
        putString("EvtavexGateOrigin", origin)
        putString("EvtavexGateIdentityAlias", alias)
    }
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(restrictions)
    ShadowKeyChain.install("keys/device.p12", "changeit".toCharArray())
    return Robolectric.setupActivity(MainActivity::class.java).reactActivityDelegate as ReactActivityDelegateWrapper
}

fun ReactActivityDelegateWrapper.attest(url: String?, hex: String?) = callMethod("EvtavexGateWitness", "attest", url, hex)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var gate = GateServer.start()

    @After
    fun stop() = gate.stop(0)

    // The defaults make a valid call whose origin restriction equals the url, so each argument a
    // test passes changes exactly one input; exceptionOrNull gives null on success.
    private fun error(url: String = origin(gate), hex: String = HEX, origin: String? = url, alias: String? = "staff") =
        launchApp(origin, alias).attest(url, hex).exceptionOrNull()

    private fun assertRejected(error: Throwable?) = assertTrue("$error", error is IllegalArgumentException)

    @Test
    fun launchLoadsMainInTheExpoWrapperWithoutSavedState() {
        // A saved-state bundle is passed, yet the delegate is expected to load with null, so
        // MainActivity must not forward its saved state.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create(Bundle().apply { putInt("screen", 2) }).get()
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        val delegate = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).delegate as DefaultReactActivityDelegate
        assertEquals("main" to null, delegate.loaded)
        assertEquals(DefaultNewArchitectureEntryPoint.fabricEnabled, delegate.fabricEnabled)
    }

    @Test
    fun backMovesTheRootTaskToTheBackOnRAndFinishesOtherwise() {
        val (activity, child) = List(2) { Robolectric.setupActivity(MainActivity::class.java) }
        shadowOf(child).setIsTaskRoot(false)
        // Both presses run with SDK_INT at 30 (Android R); it is then set to 35, where the last
        // press expects the root activity to finish instead.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        activity.onBackPressed()
        child.onBackPressed()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
        assertTrue(child.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun attestPostsTheHexAndResolvesWithTheGateReply() {
        val app = launchApp(origin(gate), "staff")
        for (hex in listOf(HEX, "ab".repeat(32))) {
            // The gate stub echoes the posted hex and the client certificate's subject, so this
            // reply shows that the staff identity was presented.
            assertEquals("witnessed $hex for CN=staff,O=Evtavex\n", app.attest(origin(gate), hex).getOrThrow())
        }
    }

    @Test
    fun attestCallsThatTheRestrictionsOrTheHexDoNotAllowFail() {
        // Each call changes one input from the valid default: an origin restriction naming another
        // port, no origin, no alias, uppercase hex, 63 hex characters, a url with a path, and an
        // http url.
        assertRejected(error(origin = "https://localhost:1"))
        assertRejected(error(origin = null))
        assertRejected(error(alias = null))
        assertRejected(error(hex = HEX.uppercase()))
        assertRejected(error(hex = HEX.drop(1)))
        assertRejected(error(url = origin(gate) + "/gate"))
        assertRejected(error(url = origin(gate).replace("https", "http")))
    }

    @Test
    fun attestWithAMissingExpiredOrRefusedIdentityFails() {
        assertRejected(error(alias = "nobody"))
        assertTrue(error(alias = "expired") is CertificateExpiredException)
        // The rogue identity is expected to be one that the gate's default trust store refuses, so
        // the handshake fails; SSLHandshakeException is an IOException.
        assertTrue(error(alias = "rogue") is IOException)
    }

    @Test
    fun attestAcceptsOnlyStatus200WithOneTo220Characters() {
        for ((status, reply) in listOf(500 to "x", 200 to "", 200 to "x".repeat(221), 200 to "x".repeat(220))) {
            gate.stop(0)
            gate = GateServer.start {
                // HttpExchange takes -1 for no body, since 0 would mean chunked; the replies are
                // ASCII, so their length equals their byte count.
                it.sendResponseHeaders(status, reply.length.toLong().takeIf { it > 0 } ?: -1)
                it.responseBody.write(reply.toByteArray())
            }
            // Only the 220-character reply passes; status 500, an empty body and 221 characters
            // must all fail.
            if (reply.length == 220) assertEquals(null, error()) else assertRejected(error())
        }
    }
}

/** The app's start (see the README); its name keeps it out of the default test run. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val gate = GateServer.start()
        // The url comes from the origin system property when it is set, otherwise from the local
        // gate; hex comes only from the hex property.
        val result = launchApp(origin(gate), "staff").attest(System.getProperty("origin") ?: origin(gate), System.getProperty("hex"))
        System.err.println(result.fold({ "reply: $it" }, { "error: $it" }))
        gate.stop(0)
    }
}
