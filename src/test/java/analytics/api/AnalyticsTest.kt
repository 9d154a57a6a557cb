/*
 * Exercises the SDK end to end under Robolectric against the in-process AnalyticsServer. That
 * server answers a config with userCounting, paramsCount 7 and an "ab" part. Each test starts from
 * Analytics.initialize and asks the SDK to send its buffer. It then idles the main looper and
 * waits on the network executor, and finally reads the events the server received, selected by
 * code and optionally by the report's userId. fetch turns the callback-style fetch methods into
 * return values.
 */
package analytics.api

import analytics.payments.PaymentType
import android.app.Activity
import android.os.Build
import android.os.Looper.getMainLooper
import com.android.installreferrer.api.InstallReferrerClient
import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.external.analytics.DTDStartProgressionEventParameters
import com.devtodev.analytics.internal.domain.User
import com.devtodev.analytics.internal.services.UserService
import com.devtodev.analytics.internal.utils.SessionService
import com.devtodev.analytics.internal.validator.PaymentData
import com.devtodev.analytics.internal.validator.SocialNetworkPostData
import com.devtodev.analytics.internal.validator.ValidateAdImpressionData
import event.ResourceBalance
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AnalyticsServer
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * The paramsCount of 7 and the ab color "red" are the values checked right after startup.
     */
    private val server = AnalyticsServer(JSONObject("""{"userCounting":true,"paramsCount":7,"ab":{"color":"red"}}"""))
    private lateinit var sdk: SdkCallbacks

    @Before
    fun start() {
        // Tests also call start again to simulate a restart. The application's preferences are
        // kept between the two calls, so stored users, level and the tracking flag are restored.
        sdk = Analytics.initialize(RuntimeEnvironment.getApplication(), server.url)
        settle()
    }

    @After
    fun stop() {
        server.close()
        // Resets the referrer, so the next test's referrer connection reports no referrer and the
        // callback is never called.
        InstallReferrerClient.referrer = null
    }

    /** Runs what the main looper and the network thread have queued. */
    private fun settle() {
        shadowOf(getMainLooper()).idle()
        // Blocks until an empty task submitted to the executor has run. The second idle then runs
        // whatever that executor work posted back to the main looper.
        Analytics.manager!!.servicesFactory.executor.submit {}.get()
        shadowOf(getMainLooper()).idle()
    }

    private fun sent(code: String, userId: String? = null): List<JSONObject> {
        // server.events returns everything received so far. Repeated calls within a test therefore
        // accumulate, and single() fails if an event arrived twice.
        sdk.sendBufferedEvents()
        settle()
        return server.events(code, userId)
    }

    private fun <T> fetch(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        // The callback must run before call returns, otherwise result!! throws.
        call { result = it }
        return result!!
    }

    /**
     * Casts to the concrete UserService so that tests can edit the active user's people properties
     * directly.
     */
    private fun activeUser(): User = (Analytics.manager!!.userService as UserService).activeUser

    @Test
    fun startUpSendsSessionAndDeviceAndReceivesConfigAndBackendId() {
        var heard = 0L
        Analytics.setBackendIdListener { heard = it }
        Analytics.manager!!.stopActivity()
        Analytics.manager!!.initSdk()
        // Even after stopActivity and a second initSdk, exactly one "ss" event reaches the server.
        assertEquals(1, sent("ss").size)
        assertEquals(Build.MODEL, sent("di").single().getString("model"))
        assertEquals(7, sdk.getParamsCount())
        assertEquals("red", Analytics.manager!!.servicesFactory.configService.abConfig.getString("color"))
        sdk.notifyDevtodevId()
        // The server hands out backend ids in order of first request per device and user pair, so
        // the default user's pair gets 1.
        assertEquals(1L, heard)
    }

    @Test
    fun sessionsFollowTheActivitiesAndGoOnAfterAQuickReturn() {
        // The activity stays resumed for 5 seconds, is paused and resumed, and then runs 2 more
        // seconds before the task is removed. The "ue" lengths 5 and 2 show that the quick return
        // kept the same sessionId.
        val sessionId = sent("ss").single().getLong("sessionId")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.pause().resume()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        Robolectric.buildService(SessionService::class.java).create().get().onTaskRemoved(null)
        assertEquals(listOf(5L, 2L), sent("ue").map { it.getLong("length") })
        assertEquals(setOf(sessionId), sent("ue").map { it.getLong("sessionId") }.toSet())

        // After two minutes away, the next resume starts a new session, which makes two "ss"
        // events in total.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2))
        activity.pause().resume()
        assertEquals(2, sent("ss").size)
    }

    @Test
    fun nothingIsSentWhileTrackingIsOff() {
        sdk.setTrackingAvailable(false)
        sdk.sendCustomEvent("hidden", emptyMap())
        assertFalse(fetch(sdk::fetchTrackingAvailable))
        sdk.setTrackingAvailable(true)
        // Both tracking changes arrive as "ts" events in order, false and then true. The custom
        // event sent while tracking was off never arrives.
        assertEquals(listOf(false, true), sent("ts").map { it.getBoolean("isEnabled") })
        assertTrue(sent("ce").isEmpty())
    }

    @Test
    fun setUserIdSwitchesUsersAndACountedSwitchOpensASession() {
        var heard = 0L
        Analytics.setBackendIdListener { heard = it }
        val deviceId = fetch(sdk::fetchDeviceId)
        assertEquals(deviceId, fetch(sdk::fetchActiveUserId))
        sdk.setUserId("anna")
        settle()
        // anna is the second pair the server sees, after the default user's, so anna gets backend
        // id 2.
        assertEquals(2L, heard)
        // Passing the device id, which is what the default user shows as its id, does not switch
        // users, so anna stays active.
        sdk.setUserId(deviceId)
        assertEquals("anna", fetch(sdk::fetchActiveUserId))
        sdk.setUserId("bob")
        assertEquals("bob", fetch(sdk::fetchActiveUserId))
        // bob gets exactly one "ss" event among the reports filed under the userId "bob".
        assertEquals(1, sent("ss", "bob").size)
    }

    @Test
    fun renameUserRenamesTheActiveUser() {
        sdk.setUserId("anna")
        // The rename changes the userId of the active user, and the later "di" event is found
        // among reports filed under "bea".
        sdk.renameUser("anna", "bea")
        assertEquals("bea", fetch(sdk::fetchActiveUserId))
        assertEquals(1, sent("di", "bea").size)
    }

    @Test
    fun levelUpCarriesTheTotalsOfItsLevel() {
        sdk.addCurrencyAccrual("gold", 10, "quest", DTDAccrualType.Earned)
        sdk.sendPurchase("sword", "weapon", 1, ResourceBalance(mapOf("gold" to 3L)))
        sdk.sendLevelUp(2, ResourceBalance(mapOf("gold" to 7L)))
        val levelUp = sent("lu").single()
        // The "lu" totals come from the recorded level resources: 3 spent by the purchase and 10
        // earned by the accrual.
        assertEquals("{\"gold\":3}", levelUp.getJSONObject("spent").toString())
        assertEquals("{\"gold\":10}", levelUp.getJSONObject("earned").toString())
        // "rc" groups the earned amount by resource and then by source, here gold from quest.
        assertEquals("{\"gold\":{\"quest\":10}}", sent("rc").single().getJSONObject("earned").toString())
        assertEquals("sword", sent("ip").single().getString("purchaseId"))
        assertEquals(2, fetch(sdk::fetchUserLevel))
        sdk.setUserLevel(5)
        sdk.sendLevelUp(7, ResourceBalance(emptyMap()))
        // After setUserLevel the next level-up has no spent records to report, so the "spent" key
        // is left out.
        assertFalse(sent("lu").last().has("spent"))
    }

    @Test
    fun theCurrentBalanceIsSentOnce() {
        sdk.sendCurrentBalance(ResourceBalance(mapOf("gold" to 1L)))
        sdk.sendCurrentBalance(ResourceBalance(mapOf("gold" to 2L)))
        // Only the first balance, gold 1, reaches the server. The second call sends nothing.
        assertEquals(1L, sent("cb").single().getJSONObject("balances").getLong("gold"))
    }

    @Test
    fun onlyTheStartedProgressionFinishesIntoALevelResult() {
        sdk.startProgression("boss", DTDStartProgressionEventParameters("map", 3))
        sdk.finishProgression("other", DTDFinishProgressionEventParameters(true, 15, emptyMap(), emptyMap()))
        // Finishing "other", which was never started, sends nothing. The "boss" result combines
        // source and difficulty from the start parameters with success and duration from the
        // finish parameters.
        sdk.finishProgression("boss", DTDFinishProgressionEventParameters(true, 15, mapOf("hp" to 2L), emptyMap()))
        val result = sent("pe").single()
        assertEquals("boss", result.getString("name"))
        assertEquals("{\"success\":true,\"source\":\"map\",\"difficulty\":3,\"duration\":15}", result.getJSONObject("parameters").toString())
        assertEquals(2L, result.getJSONObject("spent").getLong("hp"))
    }

    @Test
    fun paymentsAreSentOnceAndRestoredPurchasesLeaveThemOut() {
        assertTrue(fetch(sdk::fetchRestoreHistoryFlag))
        sdk.sendPayment(PaymentData("o1", 0.99, "coins", "USD"), PaymentType.Real)
        sdk.sendPayment(PaymentData("o1", 0.99, "coins", "USD"), PaymentType.Real)
        sdk.sendPayment(PaymentData("o2", 4.99, "vip", "USD"), PaymentType.Subscription)
        sdk.restorePurchases(listOf(JSONObject().put("orderId", "o1"), JSONObject().put("orderId", "o3")))
        assertEquals("coins", sent("rp").single().getString("productId"))
        assertEquals("vip", sent("sb").single().getString("productId"))
        // o1 is already marked by its payment, so the restore list keeps only o3, and the restore
        // flag turns false afterwards.
        assertEquals("[{\"orderId\":\"o3\"}]", sent("rh").single().getJSONArray("purchases").toString())
        assertFalse(fetch(sdk::fetchRestoreHistoryFlag))
    }

    @Test
    fun sessionEventsReachTheServerAndATutorialStepOnce() {
        sdk.sendCustomEvent("click", mapOf("button" to "play"))
        sdk.markTutorialStep(1)
        // The repeated step is sent once, as the single "tr" event shows.
        sdk.markTutorialStep(1)
        sdk.sendSocialNetworkJoin("fb")
        sdk.sendSocialNetworkPost(SocialNetworkPostData("fb", "win"))
        sdk.sendAdImpression(ValidateAdImpressionData("net", 0.5, "menu", null))
        assertEquals("play", sent("ce").single().getJSONObject("parameters").getString("button"))
        assertEquals(1, sent("tr").size)
        assertEquals("fb", sent("sc").single().getString("socialNetwork"))
        assertEquals("win", sent("sp").single().getString("reason"))
        assertEquals(0.5, sent("adrv").single().getDouble("revenue"), 0.0)
    }

    @Test
    fun referralDataIsSentOnceFromTheAppOrTheInstallReferrer() {
        sdk.sendReferralData(mapOf(DTDReferralProperty.Source to "ad"))
        sdk.sendReferralData(mapOf(DTDReferralProperty.Source to "again"))
        assertEquals(listOf("ad"), sent("rf").map { it.getString("source") })

        // Clearing the "analytics" preferences also drops the referrer-sent mark. The restart
        // therefore reads the install referrer, and utm_campaign=spring becomes the "campaign"
        // property.
        RuntimeEnvironment.getApplication().getSharedPreferences("analytics", 0).edit().clear().commit()
        InstallReferrerClient.referrer = "utm_source=shop&utm_campaign=spring"
        start()
        assertEquals("spring", sent("rf").last().getString("campaign"))
    }

    @Test
    fun peoplePropertiesAreSentWhenUpdatedOrCleared() {
        activeUser().people["age"] = 30
        activeUser().updatedPeople.add("age")
        // Only keys listed in updatedPeople are committed, so the commit holds just age 30.
        assertEquals("{\"age\":30}", sent("pp").single().getJSONObject("commit").toString())
        activeUser().clearPeople = true
        // Setting clearPeople alone is enough to send a "pp" event, and its commit is null.
        assertTrue(sent("pp").last().isNull("commit"))
    }

    @Test
    fun versionAndObfuscatedAccountId() {
        // Matches the trimmed content of analytics/version.txt.
        assertEquals("1.0.0", fetch(sdk::fetchSdkVersion))
        // With no userId set, the active user id is the device id, so the expected hash is taken
        // over the device id.
        val hash = MessageDigest.getInstance("SHA-256").digest(fetch(sdk::fetchDeviceId).toByteArray())
        assertEquals(hash.joinToString("") { "%02x".format(it) }, fetch(sdk::fetchObfuscatedAccountId))
    }

    @Test
    fun aRestartKeepsUserLevelAndTrackingAndSendsEachUsersLeftAccruals() {
        sdk.addCurrencyAccrual("gold", 2, "quest", DTDAccrualType.Earned)
        sdk.setUserId("anna")
        sdk.setUserLevel(3)
        sdk.addCurrencyAccrual("gems", 5, "shop", DTDAccrualType.Bought)
        start()
        assertEquals("anna", fetch(sdk::fetchActiveUserId))
        assertEquals(3, fetch(sdk::fetchUserLevel))
        // The gold accrual belongs to the default user, whose reports carry userId "" because
        // ReportService writes "" for a null userId. After the restart that user's "rc" event
        // holds only gold, and bought is an empty object. The gems accrual belongs to anna.
        val resources = sent("rc", "").single()
        assertEquals("{\"gold\":{\"quest\":2}}", resources.getJSONObject("earned").toString())
        assertEquals("{}", resources.getJSONObject("bought").toString())

        sdk.setTrackingAvailable(false)
        start()
        // The tracking flag is stored in preferences, so false survives a second restart.
        assertFalse(fetch(sdk::fetchTrackingAvailable))
    }
}
