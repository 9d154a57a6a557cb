/*
 * Turns app calls into analytics events and manages the session they belong to. Most event methods
 * follow one path: read the session id from activityService, build an event from it, the user
 * level and the progression location, queue it with eventsService, and sometimes flush the queue
 * through reportService. initSdk must run first. It reports resource accruals left from earlier
 * runs, opens a session, queues device and people data and requests config, and only then sets
 * `started`. startActivity and stopActivity bracket each session, and several calls (user switch,
 * tracking toggle, level change) stop and restart pieces in a set order so events are tagged with
 * the right session, user and level.
 */
package analytics.session

import android.content.Context

import com.devtodev.analytics.external.analytics.DTDAccrualType
import com.devtodev.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.devtodev.analytics.external.analytics.DTDReferralProperty
import com.devtodev.analytics.external.analytics.DTDStartProgressionEventParameters
import com.devtodev.analytics.internal.core.ServicesFactory
import com.devtodev.analytics.internal.domain.User
import com.devtodev.analytics.internal.logger.Logger
import com.devtodev.analytics.internal.services.IActivityService
import com.devtodev.analytics.internal.services.IConfigService
import com.devtodev.analytics.internal.services.IProjectService
import com.devtodev.analytics.internal.services.IUserService
import com.devtodev.analytics.internal.utils.Services
import com.devtodev.analytics.internal.validator.PaymentData
import com.devtodev.analytics.internal.validator.SocialNetworkPostData
import com.devtodev.analytics.internal.validator.ValidateAdImpressionData
import com.devtodev.analytics.internal.validator.Validator

import app.level.LocationState
import app.level.LevelResult
import app.level.ProgressionFinishParams
import analytics.activity.SessionStartEvent
import analytics.activity.SessionEndEvent
import analytics.api.SdkCallbacks
import analytics.custom.CustomEvent
import analytics.events.AdImpressionEvent
import analytics.events.BalanceEvent
import analytics.events.LevelUpEvent
import analytics.events.PurchaseInfo
import analytics.events.ReferralEvent
import event.ResourceBalance
import analytics.events.TrackingStatusEvent
import analytics.payments.PaymentType
import analytics.payments.PurchaseEvent
import analytics.payments.RealPaymentEvent
import analytics.payments.RestoredPurchasesEvent
import analytics.payments.SubscriptionPaymentEvent
import analytics.people.PeopleEvent
import analytics.resources.CurrencyAccrualRecord
import analytics.resources.ResourceRecord
import analytics.resources.ResourceType
import analytics.resources.ResourcesEvent
import analytics.social.SocialNetworkEvent
import analytics.social.SocialNetworkPostEvent
import analytics.tutorial.TutorialStepEvent
import analytics.util.MessageBuilder

import org.json.JSONObject

import kotlin.math.ceil

/**
 * Serves both the SessionControl and SdkCallbacks interfaces. Its only own state is the `started`
 * flag and the backend-id listener; everything else lives in the factory's services.
 */
internal class AnalyticsSessionManager(
    val servicesFactory: ServicesFactory,
    val context: Context
) : SessionControl, SdkCallbacks {

    /**
     * Each service reference is read from the factory once, at construction, so a later change to
     * a factory property is not seen here.
     */
    val projectService: IProjectService = servicesFactory.projectService
    val userService: IUserService = servicesFactory.userService
    val activityService: IActivityService = servicesFactory.activityService
    val configService: IConfigService = servicesFactory.configService
    val currencyService = servicesFactory.currencyAccrualService
    val eventsService = servicesFactory.eventsService
    val reportService = servicesFactory.reportService
    val levelResourceService = servicesFactory.levelResourceService
    val timerService = servicesFactory.timerService
    val peopleService = servicesFactory.peopleService
    val subscriptionService = servicesFactory.subscriptionService

    /**
     * Set to true only at the end of a successful initSdk; nothing in this class resets it.
     * setTrackingAvailable uses it to choose between restarting individual pieces and running
     * initSdk in full.
     */
    var started = false
    /**
     * Held so notifyDevtodevId can call it; setBackendIdListener also hands the same listener to
     * the config service.
     */
    private var backendIdListener: ((Long) -> Unit)? = null

    /**
     * Reports the bought and earned currency accruals for one user as a ResourcesEvent, then
     * clears those accruals so the next flush does not count them again. With `user` null, both
     * the query and the clearing apply to the active user.
     */
    fun sendResourceEvent(sessionId: Long, level: Int, time: Long? = null, user: User? = null) {
        val resourceEvent = ResourcesEvent(level, currencyService.boughtResources(user), currencyService.earnedResources(user), sessionId)
        // When no time is given, createdTime keeps whatever ResourcesEvent sets itself; initSdk
        // passes the last accrual time so old leftovers keep their original timestamp.
        time?.let { resourceEvent.createdTime = it }

        // The add and remove calls always target the same user, so an event is never queued for
        // one user while another user's accruals are cleared.
        if (user != null) {
            eventsService.addEvent(resourceEvent, user)
            currencyService.removeResources(user)
        } else {
            eventsService.addEvent(resourceEvent)
            currencyService.removeResourcesForActiveUser()
        }
    }

    /**
     * Reads the identifiers on every call; does nothing beyond that read when no listener is set.
     */
    override fun notifyDevtodevId() {
        val deviceIdentifiers = projectService.getDeviceIdentifiers()
        backendIdListener?.invoke(deviceIdentifiers.devtodevId)
    }

    /**
     * Runs only while a session is open and accruals are pending. It tags the event with the level
     * current at call time, which is why setUserLevel, setUserId and sendLevelUp call it before
     * the level or user changes.
     */
    fun flushCurrencyAccruals() {
        val sessionId = activityService.sessionId
        if (sessionId != null && currencyService.isContainsCurrencyAccrual) {
            sendResourceEvent(sessionId.toLong(), userService.getUserLevel())
        }
    }

    /**
     * Returns null when no progression is active, otherwise a single-element list with the
     * location name, which events carry as context.
     */
    fun getLocationNames(): List<String>? {
        return userService.getLocation()?.let { location ->
            listOf(location.name)
        }
    }

    /**
     * The device-info event is skipped entirely when Validator excludes this key; it carries no
     * session id, so it can be queued before a session exists.
     */
    fun sendDeviceInfo() {
        if (Validator.isExcluded("di", null)) return
        eventsService.addEvent(projectService.getDeviceInfo())
    }

    /**
     * One-time start-up. The order matters: old accruals are reported before the new session
     * opens, buffered events are flushed after device info and people data are queued so they go
     * out together, and `started` is set last.
     */
    fun initSdk() {
        // A second call only logs and exits, so the start-up sequence below runs at most once per
        // instance.
        if (started) return Logger.error("The SDK is already running!", null)

        // An activity that is already active before start-up is treated as an error, and start-up
        // stops here with `started` still false.
        if (activityService.isActive()) {
            Logger.error("Activity cannot be launched before the SDK starts!", null)
            return
        }

        // For every stored user that has a session id and a last accrual time, sends a resource
        // event stamped with that time and that user's level, then clears those accruals. Users
        // without either are skipped.
        userService.getAllUsers().sortedWith(UserComparator()).forEach { user ->
            val sessionId = user.sessionId
            if (sessionId != null) {
                currencyService.getLastCreatedTime(user)?.let { createDate ->
                    sendResourceEvent(sessionId.toLong(), user.level, createDate, user)
                }
            }
        }

        startActivity()
        sendDeviceInfo()

        // The referrer is requested only once: when Validator does not exclude the key and the
        // project has not recorded it as sent.
        if (!Validator.isExcluded("rf", null) && !projectService.isRefererSent())
            projectService.getReferrerData(ReferrerCallback(this))

        // People
        sendPeopleProperties(true)

        reportService.sendBufferedEvents()

        // SDK and A/B configs are requested on every start; user backend ids only when they are
        // missing.
        configService.receiveSdkConfig()
        configService.receiveABConfig()

        if (!userService.hasBackendIds())
            configService.receiveUserBackendIds()

        // Reached only when every step above ran, so an early return leaves the flag false and a
        // later call can retry.
        started = true
    }

    /**
     * The handler is called synchronously, before this method returns.
     */
    override fun fetchTrackingAvailable(completionHandler: (Boolean) -> Unit) {
        completionHandler(projectService.getTrackingAvailable())
    }

    /**
     * Passing null clears both this listener and the one held by the config service.
     */
    fun setBackendIdListener(listener: ((Long) -> Unit)?) {
        backendIdListener = listener
        configService.setOnSdkBackendIdentifierUpdate(listener)
    }

    /**
     * Queues people properties only if they changed (no force), then flushes everything buffered.
     */
    override fun sendBufferedEvents() {
        sendPeopleProperties(false)
        reportService.sendBufferedEvents()
    }

    /* #region lifecycle */
    override fun startActivity() {
        // The session service is started on every call, before the active and tracking checks, so
        // it also runs when no new session opens.
        Services(context.applicationContext).startSessionService()

        // Prevents a second SessionStartEvent while a session is already open.
        if (activityService.isActive()) {
            return
        }

        // With tracking disabled, it returns before opening a session or starting timers.
        if (projectService.getTrackingAvailable()) {
            Logger.debug("Start activity", null)
        } else {
            Logger.info(
                "SDK not active!\n" +
                        "\t Tracking status is Disable!", null
            )
            return
        }

        // A start event is queued and flushed only when activityService reports that a new
        // activity started and a session id exists.
        if (activityService.startActivity()) {
            val sessionId = activityService.sessionId
            if (sessionId != null) {
                val startSessionEvent = SessionStartEvent(
                    sessionId,
                    userService.getUserLevel(),
                    getLocationNames()
                )
                eventsService.addEvent(startSessionEvent)

                reportService.sendBufferedEvents()
            }
        }

        // Timers start whenever tracking is available, even if startActivity above returned false.
        timerService.startTimers()
    }

    /**
     * Ends the open session. Accruals and people properties are queued first, while the session id
     * is still usable, and the end event is queued before the final flush.
     */
    override fun stopActivity() {
        if (!activityService.isActive()) return
        Logger.debug("Stop activity", null)

        //send resources info
        flushCurrencyAccruals()
        sendPeopleProperties(false)

        // Read before stopActivity so the end event carries the id of the session that is ending.
        val sessionId = activityService.sessionId
        val activityLength = activityService.stopActivity()

        if (sessionId != null && activityLength != null) {
            // A length of zero produces no end event, only a debug log; the flush and timer stop
            // still run.
            if (activityLength > 0) {
                val sessionEndEvent = SessionEndEvent(
                    sessionId,
                    userService.getUserLevel(),
                    activityLength,
                    getLocationNames()
                )
                eventsService.addEvent(sessionEndEvent)
            } else {
                Logger.debug("The user engagement event was not generated, session length is zero", null)
            }
        }

        reportService.sendBufferedEvents()

        timerService.stopTimers()
    }
    /* #endregion */

    /* #region sending frequent events */
    fun sendPeopleProperties(isForce: Boolean) {
        if (!projectService.getTrackingAvailable()) return
        if (!peopleService.isNeedToSend && !isForce) return

        // Without a session, it returns before the marks are reset, so pending changes stay queued
        // for a later call.
        val sessionId = activityService.sessionId ?: return
        val level = userService.getUserLevel()

        val commit = if (!peopleService.isNeedToClear)
            peopleService.getParameters(isForce)
        else null

        if (commit != null && commit.isEmpty()) return

        val peopleEvent = PeopleEvent(level, sessionId, commit, getLocationNames())
        eventsService.addEvent(peopleEvent)

        // Marks are reset only after the event is queued, so the same changes are not sent twice.
        peopleService.removeNulls()
        peopleService.unmarkUpdated()
        peopleService.unmarkCleared()
    }
    /* #endregion */

    /* #region public messages */
    override fun fetchObfuscatedAccountId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.getObfuscatedAccountId())
    }

    /**
     * This is the same flag that restorePurchases checks before it restores anything.
     */
    override fun fetchRestoreHistoryFlag(block: (Boolean) -> Unit) {
        block(subscriptionService.isNeedRestoreHistory())
    }

    override fun fetchSdkVersion(completionHandler: (String) -> Unit) {
        completionHandler(projectService.getSDKVersion())
    }

    override fun fetchDeviceId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.getDeviceIdentifiers().deviceIdentifier)
    }

    /**
     * Switches the active user. It returns silently when there is no active user, and with a
     * warning when the new id equals the current id or the device id, or when the current user is
     * already default and the new id is empty.
     */
    override fun setUserId(newUserId: String) {
        val curUserId = userService.getActiveUserId() ?: return

        if (curUserId == newUserId) {
            Logger.warning("The current userId is equal to the new userId [$newUserId]!", null)
            return
        }

        if (newUserId == projectService.getDeviceIdentifiers().deviceIdentifier) {
            Logger.warning(
                "The userId matches the deviceId [$newUserId]!\n" +
                        "\tSetting up a userId is not possible", null
            )
            return
        }

        if (userService.isDefaultUser() && newUserId == "") {
            Logger.warning("The current user is already a default user", null)
            return
        }

        // The balance-sent mark is cleared before leaving a non-default user, so
        // sendCurrentBalance can run again after the switch.
        if (!userService.isDefaultUser()) {
            userService.changeCurBalanceSentMark(false)
        }

        // Leaving a non-default user while user counting is on hands the session over. Accruals
        // are flushed and the session is stopped under the old user; then the new user is
        // activated, its location cleared, a new session started and device info sent. In every
        // other case only the active user changes.
        if (!userService.isDefaultUser() && projectService.isUserCounting()) {
            flushCurrencyAccruals()
            stopActivity()
            userService.activateUser(newUserId)
            userService.clearLocation(true)
            startActivity()
            sendDeviceInfo()
            reportService.sendBufferedEvents()
        } else {
            userService.activateUser(newUserId)
        }

        // The new id is read back after activation, so the log shows the id that is actually
        // active.
        Logger.info("The userId [$curUserId] changed to [${userService.getActiveUserId() ?: ""}]!", null)

        if (userService.isDefaultUser()) {
            Logger.debug("Default user activated", null)
        }

        // Backend ids are fetched for the new user only while tracking is on.
        if (!userService.hasBackendIds() && projectService.getTrackingAvailable())
            configService.receiveUserBackendIds()
    }

    /**
     * Drops the given users from all six stores that keep per-user data, so none keeps records for
     * a removed user.
     */
    fun removeInactiveUsers(users: List<User>) {
        Logger.debug("Remove inactive users ${users.map { it.userId ?: "" }}", null)

        userService.removeInactiveUsers(users)
        eventsService.removeInactiveUsers(users)
        currencyService.removeInactiveUsers(users)
        levelResourceService.removeInactiveUsers(users)
        reportService.removeInactiveUsers(users)
        peopleService.removeInactiveUsers(users)
    }

    /**
     * Renames a stored user. If `toUserId` already exists, that user is removed first. If it was
     * the active user, `fromUserId` is activated before the removal. Example: users A and B with B
     * active, rename A→B: A is activated, B is removed, and A becomes B.
     */
    override fun renameUser(fromUserId: String, toUserId: String) {
        val users = userService.getAllUsers()

        if (users.firstOrNull { it.userId == fromUserId } == null)
        {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!", null)
            return
        }

        val deviceIdentifier = projectService.getDeviceIdentifiers().deviceIdentifier
        if (toUserId == deviceIdentifier)
        {
            Logger.warning("The toUserId matches the device ID [$deviceIdentifier]!\n\tReplace not possible!", null)
            return
        }

        if (fromUserId == toUserId)
        {
            Logger.warning(
                "The fromUserId is equal to the toUserId [$toUserId]!\n" +
                        "\tReplace not possible!", null
            )
            return
        }

        val curUserId = userService.getActiveUserId()

        users.firstOrNull { it.userId == toUserId }?.let { needRemove ->

            if (curUserId == toUserId) {
                userService.activateUser(fromUserId)
            }

            removeInactiveUsers(listOf(needRemove))
        }

        // `first` cannot fail: the check above found `fromUserId`, and the removed user has a
        // different id, because equal ids return earlier.
        userService.replaceUserId(users.first { it.userId == fromUserId }, toUserId)

        if (!userService.hasBackendIds() && projectService.getTrackingAvailable())
            configService.receiveUserBackendIds()

        // Clears the location when the active id differs from the one read before the rename.
        // Example: active A renamed to C gives "A" != "C", so the location is cleared, provided
        // the user is not default and user counting is on.
        if (!userService.isDefaultUser() && projectService.isUserCounting() && curUserId != userService.getActiveUserId()) {
            userService.clearLocation(true)
        }

        sendDeviceInfo()
        sendBufferedEvents()

        Logger.info("User: [$fromUserId] renamed to [$toUserId]", null)
    }

    override fun fetchUserLevel(completionHandler: (Int) -> Unit) {
        completionHandler(userService.getUserLevel())
    }

    /**
     * Each tutorial step is queued once per user; marking happens after queuing. The warning
     * branch is also reached when there is no session id.
     */
    override fun markTutorialStep(step: Int) {
        val sessionId = activityService.sessionId

        if (sessionId != null && !userService.isTutorialStepMarked(step)) {
            val tutorialStepEvent =
                TutorialStepEvent(userService.getUserLevel(), sessionId, step, getLocationNames())
            eventsService.addEvent(tutorialStepEvent)
            userService.markTutorialStep(step)
        } else {
            Logger.warning("Tutorial step [$step] is already used", null)
        }
    }

    override fun sendSocialNetworkJoin(socialNetwork: String) {
        val sessionId = activityService.sessionId ?: return

        val socialNetworkEvent = SocialNetworkEvent(
            userService.getUserLevel(),
            sessionId,
            socialNetwork,
            getLocationNames()
        )
        eventsService.addEvent(socialNetworkEvent)
    }

    /**
     * Hands back an empty string when no user is active, so the handler is always called exactly
     * once.
     */
    override fun fetchActiveUserId(completionHandler: (String) -> Unit) {
        userService.getActiveUserId()?.let { userId ->
            completionHandler(userId)
        } ?: completionHandler("")
    }

    /**
     * On a real level change, accruals are flushed at the old level, the queue is sent, level
     * resources are cleared and aggregation is turned off before the new level is stored. Setting
     * the same level only stores it. No LevelUpEvent is produced here.
     */
    override fun setUserLevel(level: Int) {
        val curUserId = userService.getActiveUserId()
        if (level != userService.getUserLevel()) {
            flushCurrencyAccruals()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(false)
        }
        userService.setUserLevel(level)
        Logger.info("Set level [$level] for user [${curUserId ?: ""}]", null)
    }

    /**
     * Repeating the current status only logs; a repeated enable still queues another
     * enabled-status event.
     */
    override fun setTrackingAvailable(isAvailable: Boolean) {
        if (projectService.getTrackingAvailable() == isAvailable) {
            Logger.info("Tracking status is already ${if (isAvailable) "Enable" else "Disable"}", null)

            if (isAvailable) {
                eventsService.addEvent(TrackingStatusEvent(true))
            }

            return
        }

        // The flag is set before startActivity or initSdk, because both check tracking
        // availability and would do nothing otherwise.
        if (isAvailable) {
            projectService.setTrackingAvailable(isAvailable)
            eventsService.addEvent(TrackingStatusEvent(true))

            if (started) {
                reportService.sendBufferedEvents()
                startActivity()
                configService.receiveSdkConfig()
                configService.receiveABConfig()
                configService.receiveUserBackendIds()
            } else {
                initSdk()
            }
        } else {
            // Disabling first deletes everything queued, then stops the session. The
            // disabled-status event is sent while the flag is still on, since sendPeopleProperties
            // returns early once tracking is off. The flag is switched off and backend ids are
            // reset last.
            eventsService.removeAllEvents()
            reportService.removeAllReports()
            levelResourceService.removeAllResources()
            currencyService.removeAllResources()

            stopActivity()

            eventsService.addEvent(TrackingStatusEvent(false))
            sendBufferedEvents()

            projectService.setTrackingAvailable(isAvailable)

            configService.resetUserBackendIds()
        }
    }

    override fun sendCustomEvent(eventName: String, parameters: Map<String, Any>) {
        val sessionId = activityService.sessionId ?: return

        val customEvent = CustomEvent(
            userService.getUserLevel(),
            sessionId,
            eventName,
            parameters,
            getLocationNames()
        )
        eventsService.addEvent(customEvent)
    }

    /**
     * Each accrual is recorded twice: as a level resource, which feeds the LevelUp totals, and as
     * a currency accrual, which feeds ResourcesEvent. `first` throws if no ResourceType has the
     * accrual type's value.
     */
    override fun addCurrencyAccrual(
        currencyName: String,
        amount: Long,
        source: String,
        accrualType: DTDAccrualType
    ) {

        levelResourceService.addLevelResource(
            ResourceRecord(
                -1,
                -1,
                ResourceType.values().first { it.value == accrualType.value },
                currencyName,
                amount
            )
        )

        currencyService.addCurrencyAccrual(
            CurrencyAccrualRecord(
                -1,
                -1,
                accrualType,
                currencyName,
                amount,
                source,
                System.currentTimeMillis()
            )
        )
    }

    /**
     * Without a session, nothing is recorded. Otherwise each entry in the balance is first
     * recorded as a Spent level resource, then the purchase event is queued.
     */
    override fun sendPurchase(
        purchaseId: String,
        purchaseType: String,
        amount: Long,
        resources: ResourceBalance
    ) {
        val sessionId = activityService.sessionId ?: return

        val userLevel = userService.getUserLevel()
        for ((key, value) in resources.amounts) {
            levelResourceService.addLevelResource(ResourceRecord(-1, -1, ResourceType.Spent, key, value))
        }
        val locations = getLocationNames()

        val purchaseEvent = PurchaseEvent(
            userLevel,
            sessionId,
            amount,
            resources,
            purchaseType,
            purchaseId,
            locations
        )
        eventsService.addEvent(purchaseEvent)
    }

    /**
     * Accruals are flushed at the old level first. Resource totals are attached only for a step of
     * exactly one: current 3 → 4 attaches them, while 3 → 6 leaves all three null. Both resource
     * stores are cleared after the flush.
     */
    override fun sendLevelUp(level: Int, balances: ResourceBalance) {
        val sessionId = activityService.sessionId ?: return
        flushCurrencyAccruals()
        val userLevel = userService.getUserLevel()
        val locations = getLocationNames()

        val levelUpEvent = LevelUpEvent(level, sessionId, balances, null, null, null, locations)

        if (level == userLevel + 1) {
            levelUpEvent.spentResources = levelResourceService.spentResources
            levelUpEvent.earnedResources = levelResourceService.earnedResources
            levelUpEvent.boughtResources = levelResourceService.boughtResources
        }

        userService.resourceAggregation(true)
        userService.setUserLevel(level)

        eventsService.addEvent(levelUpEvent)

        sendPeopleProperties(false)
        reportService.sendBufferedEvents()

        levelResourceService.removeResourcesForActiveUser()
        currencyService.removeResourcesForActiveUser()
    }

    /**
     * Sent at most once until the mark is cleared again; setUserId clears it when it leaves a
     * non-default user.
     */
    override fun sendCurrentBalance(balances: ResourceBalance) {
        val sessionId = activityService.sessionId ?: return
        if (userService.isBalanceSentForActiveUser()) {
            Logger.warning("The CurrentBalance event is already sent, in this game session", null)
            return
        }

        val userLevel = userService.getUserLevel()
        val balanceEvent = BalanceEvent(sessionId, balances, userLevel)
        eventsService.addEvent(balanceEvent)
        userService.changeCurBalanceSentMark(true)
    }

    /**
     * Only stores the progression's location; nothing is queued until finishProgression runs with
     * the same name.
     */
    override fun startProgression(eventName: String, parameters: DTDStartProgressionEventParameters) {
        val location = LocationState(eventName, parameters.source, parameters.difficulty)
        userService.activateLocation(location)
    }

    /**
     * Finishes only the progression whose name matches the stored one; on a mismatch or a missing
     * location, it warns and keeps the stored state.
     */
    override fun finishProgression(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ) {
        val location = userService.getLocation()
        if (location == null) {
            Logger.warning(
                "Progression event can't be finished!\n" +
                        "\tDoesn't have any started progression events", null
            )
            return
        }

        if (location.name != eventName) {
            Logger.warning(
                MessageBuilder
                    .create("Progression event can't be finished!\n")
                    .append("\tStarted progression event name is [").append(location.name).append("]\n")
                    .append("\tCurrent event name is [").append(eventName).append("]")
                    .toString(), null
            )
            return
        }

        val sessionId = activityService.sessionId ?: return

        val currentTimestamp = System.currentTimeMillis()
        // A duration of zero or less is replaced by the elapsed seconds, rounded up. Example:
        // started 2500 ms ago gives ceil(2.5) = 3. A computed 0 is sent as null.
        var duration: Int = parameters.duration
        if (duration <= 0)
            duration =
                ceil((currentTimestamp - location.startTime).toDouble() / 1000).toInt()

        val finishParams = ProgressionFinishParams(
            parameters.successfulCompletion,
            if (duration == 0) null else duration,
            location.difficulty,
            location.source
        )

        val userLevel = userService.getUserLevel()
        val spent = ResourceBalance(parameters.spent)
        val earned = ResourceBalance(parameters.earned)
        val event = LevelResult(
            sessionId,
            userLevel,
            eventName,
            finishParams,
            spent,
            earned
        )

        eventsService.addEvent(event)

        sendPeopleProperties(false)
        reportService.sendBufferedEvents()

        // The location is cleared only after the result is queued and flushed, so those events
        // still carry its name.
        userService.clearLocation(false)

        Logger.info("The ProgressionEvent: [$eventName] is finished", null)
    }

    /**
     * Each orderId is reported once; it is marked only after its event is queued, and people
     * properties and the queue are flushed afterwards.
     */
    override fun sendPayment(
        paymentData: PaymentData,
        paymentType: PaymentType
    ) {
        val sessionId = activityService.sessionId
        if (sessionId != null && !projectService.isCurrencyPaymentMarked(paymentData.orderId)) {
            val userLevel = userService.getUserLevel()

            val event: PurchaseInfo = when (paymentType) {
                PaymentType.Real -> RealPaymentEvent(
                    sessionId,
                    userLevel,
                    paymentData.price,
                    paymentData.orderId,
                    paymentData.productId,
                    paymentData.currencyCode,
                    getLocationNames()
                )
                PaymentType.Subscription -> SubscriptionPaymentEvent(
                    sessionId,
                    userLevel,
                    paymentData.price,
                    paymentData.orderId,
                    paymentData.productId,
                    paymentData.currencyCode,
                    getLocationNames()
                )
            }

            eventsService.addEvent(event)
            projectService.markCurrencyPayment(paymentData.orderId)

            sendPeopleProperties(false)
            reportService.sendBufferedEvents()

        } else {
            // The else branch is also taken when there is no session; for subscriptions, a
            // repeated orderId is logged as a renewal.
            Logger.debug(
                when (paymentType) {
                    PaymentType.Real -> MessageBuilder.create("Real payment with orderId [")
                        .append(paymentData.orderId)
                        .append("] is already used").toString()
                    PaymentType.Subscription -> MessageBuilder.create("Subscription payment with orderId [")
                        .append(paymentData.orderId)
                        .append("] is renewal").toString()
                }, null
            )
        }
    }

    /**
     * The restore flag is marked before the purchase list is filtered, so restoration runs once
     * even when no active purchases remain and nothing is sent.
     */
    override fun restorePurchases(list: List<JSONObject>) {
        if (!subscriptionService.isNeedRestoreHistory()) return

        subscriptionService.markAsSendRestoredHistory()

        val activePurchases = projectService.getActualPurchaseList(list)

        if (activePurchases.isEmpty()) return

        val event = RestoredPurchasesEvent(activePurchases)
        eventsService.addEvent(event)

        sendBufferedEvents()
    }
    override fun sendSocialNetworkPost(socialNetworkPostData: SocialNetworkPostData) {
        val sessionId = activityService.sessionId ?: return

        val event = SocialNetworkPostEvent(
            userService.getUserLevel(),
            sessionId,
            socialNetworkPostData.name,
            socialNetworkPostData.reason,
            getLocationNames()
        )
        eventsService.addEvent(event)
    }

    /**
     * The referrer is marked as sent only after its event is queued, so a call made without a
     * session leaves it unmarked and can be retried.
     */
    override fun sendReferralData(utmData: Map<DTDReferralProperty, String>) {
        if (projectService.isRefererSent()) {
            Logger.info("The referrer has been sent", null)
            return
        }

        val sessionId = activityService.sessionId ?: return

        val referralEvent = ReferralEvent(
            sessionId, utmData[DTDReferralProperty.Source], campaign = utmData[DTDReferralProperty.Campaign],
            content = utmData[DTDReferralProperty.Content], medium = utmData[DTDReferralProperty.Medium],
            term = utmData[DTDReferralProperty.Term]
        )
        eventsService.addEvent(referralEvent)

        sendPeopleProperties(false)
        reportService.sendBufferedEvents()

        projectService.setRefererSent(true)
    }

    /**
     * Every ad impression from this path gets the fixed source "sdk".
     */
    override fun sendAdImpression(adImpression: ValidateAdImpressionData) {
        val sessionId = activityService.sessionId ?: return

        val adImpressionEvent = AdImpressionEvent(
            sessionId,
            adImpression.network,
            adImpression.revenue,
            "sdk",
            adImpression.placement,
            adImpression.unit,
            getLocationNames()
        )
        eventsService.addEvent(adImpressionEvent)
    }
    /* #endregion */

    override fun getParamsCount(): Int {
        // Returns the project service's count unchanged.
        return projectService.paramsCount()
    }
}
