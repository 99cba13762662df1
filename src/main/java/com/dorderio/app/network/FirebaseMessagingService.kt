/*
 * Receives Firebase push messages and turns them into system notifications unless the app consumes
 * them first. A message with a "custom" data key is never shown by this code. A message that
 * `Dorderio.onNotificationReceived` reports as handled is also not shown, and neither is a silent
 * Pinpoint push. Title and body come from the payload, with localization keys resolved as string
 * resources. The notification is posted once at once, then reposted in place by up to three image
 * downloads that share one builder behind a mutex. `getNotificationChannel` maps each combination
 * of priority, visibility, color and vibration to its own channel on Android O and later. It
 * records known channel ids in `notificationChannelIds`. Token refreshes are forwarded as a
 * registration event.
 */
package com.dorderio.app.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.prepareMessage
import com.dorderio.core.base.formatTextResource
import com.dorderio.core.base.getResourceId
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.channel
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fetch
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadUri
import com.dorderio.core.util.notificationChannelIds
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.withNotificationManager
import com.dorderio.presentations.R
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso
import org.jetbrains.anko.internals.AnkoInternals
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("SpellCheckingInspection")
class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    /**
     * Creates channels before any message arrives. With a null notification and null data,
     * `getNotificationChannel` keeps the base id unchanged, because no importance, visibility,
     * color or vibration is set. It creates that channel with high importance, named "marketing"
     * when the id is the literal "default_notification_channel_id". The "4.error" channel matches
     * the id that `getNotificationChannel` composes for a channel id of "error" at high priority,
     * since `IMPORTANCE_HIGH` is 4.
     */
    override fun onCreate() {
        super.onCreate()

        withNotificationManager {
            getNotificationChannel(null, this@FirebaseMessagingService, this, null)
            channel("fcm_fallback_notification_channel", getTextResource(R.string.system))
            channel("4.error", getTextResource(R.string.error))
        }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        Logger2.log("notification received: ${m.messageId}")

        // All later reads use the prepared message, not the raw `m`.
        val message = prepareMessage(m, this)

        val notification = message.notification

        // An explicit title wins. Otherwise the localization key is looked up as a "string"
        // resource name and formatted with the args when there are any. A lookup or format failure
        // is logged and leaves the title null, so the notification still posts without it.
        // `CancellationException` is rethrown rather than logged.
        val title = notification?.run { this.title ?: titleLocalizationKey?.let {
            try {
                if (titleLocalizationArgs != null)
                    formatTextResource(it.getResourceId("string"), *titleLocalizationArgs!!)
                else
                    getTextResource(it.getResourceId("string"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger2.logException(6, e)
                null
            }
        } }

        // Resolved the same way as the title, from the body fields and body localization key.
        val body = notification?.run { this.body ?: bodyLocalizationKey?.let {
            try {
                if (bodyLocalizationArgs != null)
                    formatTextResource(it.getResourceId("string"), *bodyLocalizationArgs!!)
                else
                    getTextResource(it.getResourceId("string"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger2.logException(6, e)
                null
            }
        } }

        val data = JSONObject(message.data)
        // Used both as the notify id and as the `PendingIntent` request code. Every repost below
        // therefore replaces the same notification. Messages with different ids get distinct
        // pending intents instead of sharing one.
        val notificationId = message.messageId?.hashCode() ?: message.hashCode()
        val imageUrl = notification?.imageUrl

        withNotificationManager {
            // Inbox messages are checked first, so the app callback is not called for them.
            val isInAppInboxMessage = data.has("custom")
            if (isInAppInboxMessage || Dorderio.onNotificationReceived(this@FirebaseMessagingService, title, body, data, notificationId))
                return@withNotificationManager

            // A data-only message with no notification payload posts nothing here once the
            // callback has declined it.
            if (notification != null) {
                val extras = message.toIntent().extras
                
                // A silent push is still delivered to the callback above but never displayed.
                val silentPush = extras?.getString("pinpoint.notification.silentPush")
                if (silentPush == "1")
                    return@withNotificationManager

                // Tapping opens `NotificationRedirectActivity` with the data map serialized as
                // JSON under "DATA", plus every extra of the original message intent.
                val intent = PendingIntent.getActivity(
                    this@FirebaseMessagingService,
                    notificationId,
                    AnkoInternals.createIntent(
                        this@FirebaseMessagingService,
                        NotificationRedirectActivity::class.java,
                        arrayOf("DATA" to data.toString())
                    ).putExtras(message.toIntent()),
                    pendingIntentFlags()
                )

                // An empty URL string counts as absent, so it falls into the `NotificationCompat`
                // branch.
                val smallIconUrl = extras
                    ?.getString("pinpoint.notification.imageSmallIconUrl")
                    ?.nullIfEmpty()

                // Serializes the updates made by the image downloads below
                val notificationLock = Mutex()

                // The framework builder is used only when a small-icon URL exists and the API
                // level is at least M, because `Icon.createWithBitmap` for a bitmap small icon
                // needs API 23. In every other case the compat branch is used, which never
                // downloads a small icon.
                if (smallIconUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On O and later the builder is bound to the channel chosen from this
                    // message's settings. Below O there is no channel, so the deprecated
                    // constructor is used.
                    val _notificationBuilder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        Notification.Builder(this@FirebaseMessagingService, getNotificationChannel(notification, this@FirebaseMessagingService, this, data))
                    else
                        @Suppress("DEPRECATION") Notification.Builder(this@FirebaseMessagingService))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(notification.ticker)
                        .setAutoCancel(!notification.sticky)
                        .setContentIntent(intent)

                    notification.visibility?.let {
                        _notificationBuilder.setVisibility(it)
                    }

                    // From O on, priority is carried by the channel's importance instead, which
                    // `getNotificationChannel` derives from the same priority.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        @Suppress("DEPRECATION")
                        notification.notificationPriority?.let(_notificationBuilder::setPriority)

                    // The try expression yields false when the named drawable resolves and is set.
                    // It yields true after logging a lookup failure. So the default icon is used
                    // when the icon name is missing or does not resolve.
                    if (notification.icon == null || try {
                            _notificationBuilder.setSmallIcon(notification.icon!!.getResourceId("drawable")); false } catch (e: Throwable) { if (e is CancellationException) throw e; Logger2.logException(6, e); true }
                    )
                        _notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default)

                    // An unparsable color string gives null and leaves the color unset rather than
                    // failing.
                    notification.color?.let { parseColorOrNull(6, it) }?.let(_notificationBuilder::setColor)

                    // Lights and vibration are builder settings only below O. On O and later they
                    // live on the channel.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        notification.lightSettings?.let {
                            // `lightSettings` is read as color, on-milliseconds and
                            // off-milliseconds, so it must hold at least three entries.
                            _notificationBuilder.setLights(it[0], it[1], it[2])
                        }

                        notification.vibrateTimings?.let(_notificationBuilder::setVibrate)
                    }

                    // Posted immediately with text only, so the user does not wait for downloads.
                    // Each download that succeeds rebuilds and reposts under the same id.
                    notify(notificationId, _notificationBuilder.build())

                    val largeIconUrl = extras
                        ?.getString("pinpoint.notification.imageIconUrl")
                        ?.nullIfEmpty()

                    // A failed download delivers a null bitmap and leaves the notification as it
                    // was.
                    loadPath(smallIconUrl, Picasso.Priority.HIGH).fetch(this@FirebaseMessagingService) { _, bitmap ->
                        if (bitmap == null)
                            return@fetch

                        withNotificationManager {
                            // Up to three callbacks mutate this one builder. The lock makes each
                            // set-and-notify pair finish before another starts, so no update is
                            // lost or built half-applied.
                            notificationLock.withLock {
                                _notificationBuilder.setSmallIcon(Icon.createWithBitmap(bitmap))
                                notify(notificationId, _notificationBuilder.build())
                            }
                        }
                    }

                    // Downloaded in parallel with the small icon. Whichever finishes later reposts
                    // with both changes applied.
                    if (largeIconUrl != null) {
                        loadPath(largeIconUrl, Picasso.Priority.HIGH).fetch(this@FirebaseMessagingService) { _, bitmap ->
                            if (bitmap == null)
                                return@fetch

                            withNotificationManager {
                                notificationLock.withLock {
                                    _notificationBuilder.setLargeIcon(bitmap)
                                    notify(notificationId, _notificationBuilder.build())
                                }
                            }
                        }
                    }

                    // The `imageUrl` comes from the notification payload itself, not the Pinpoint
                    // extras, and is loaded as a URI.
                    if (imageUrl != null) {
                        loadUri(imageUrl).fetch(this@FirebaseMessagingService) { _, bitmap ->
                            if (bitmap == null)
                                return@fetch

                            withNotificationManager {
                                notificationLock.withLock {
                                    // The big picture doubles as the large icon only when no
                                    // separate large-icon URL was given. This way it never
                                    // overwrites a dedicated large icon, whatever order the
                                    // downloads finish in.
                                    if (largeIconUrl == null)
                                        _notificationBuilder.setLargeIcon(bitmap)

                                    // When expanded, the title replaces the content title and the
                                    // body is shown as summary text under the picture. Null values
                                    // are simply not set.
                                    val style = Notification.BigPictureStyle()
                                        .bigPicture(bitmap)

                                    title?.let {
                                        style.setBigContentTitle(it)
                                    }

                                    body?.let {
                                        style.setSummaryText(it)
                                    }

                                    _notificationBuilder.setStyle(style)
                                    notify(notificationId, _notificationBuilder.build())
                                }
                            }
                        }
                    }
                } else {
                    // Also taken below M even when a small-icon URL is present; that URL is then
                    // ignored. The channel id only takes effect on O and later.
                    val _notificationBuilder = NotificationCompat.Builder(this@FirebaseMessagingService, getNotificationChannel(notification, this@FirebaseMessagingService, this, data))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(notification.ticker)
                        .setAutoCancel(!notification.sticky)
                        .setContentIntent(intent)

                    notification.visibility?.let {
                        _notificationBuilder.setVisibility(it)
                    }

                    // Unlike the framework branch, priority is set on every API level here.
                    notification.notificationPriority?.let(_notificationBuilder::setPriority)

                    if (notification.icon == null || try {
                            _notificationBuilder.setSmallIcon(notification.icon!!.getResourceId("drawable")); false } catch (e: Throwable) { if (e is CancellationException) throw e; Logger2.logException(6, e); true }
                    )
                        _notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default)

                    notification.color?.let { parseColorOrNull(6, it) }?.let(_notificationBuilder::setColor)

                    // Lights and vibration are set unconditionally in this branch. On O and later
                    // the channel settings decide what actually happens.
                    notification.lightSettings?.let {
                        _notificationBuilder.setLights(it[0], it[1], it[2])
                    }

                    notification.vibrateTimings?.let(_notificationBuilder::setVibrate)

                    notify(notificationId, _notificationBuilder.build())

                    // Only the large icon and big picture are downloaded in this branch.
                    val largeIconUrl = extras
                        ?.getString("pinpoint.notification.imageIconUrl")
                        ?.nullIfEmpty()

                    if (largeIconUrl != null) {
                        loadPath(largeIconUrl, Picasso.Priority.HIGH).fetch(this@FirebaseMessagingService) { _, bitmap ->
                            if (bitmap == null)
                                return@fetch

                            withNotificationManager {
                                notificationLock.withLock {
                                    _notificationBuilder.setLargeIcon(bitmap)
                                    notify(notificationId, _notificationBuilder.build())
                                }
                            }
                        }
                    }

                    if (imageUrl != null) {
                        loadUri(imageUrl).fetch(this@FirebaseMessagingService) { _, bitmap ->
                            if (bitmap == null)
                                return@fetch

                            withNotificationManager {
                                notificationLock.withLock {
                                    if (largeIconUrl == null)
                                        _notificationBuilder.setLargeIcon(bitmap)

                                    val style = NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)

                                    title?.let {
                                        style.setBigContentTitle(it)
                                    }

                                    body?.let {
                                        style.setSummaryText(it)
                                    }

                                    _notificationBuilder.setStyle(style)
                                    notify(notificationId, _notificationBuilder.build())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each new token is posted as a "cmdRegisterPushSubscription" event with no delay.
     */
    override fun onNewToken(token: String) {
        Event("cmdRegisterPushSubscription", token).postDelayed(0L)
    }

    /**
     * Runs on `defaultDispatcher` and returns the channel id to post to. The base id is chosen in
     * this order: the message's own `channelId`, then the manifest meta-data default, then the
     * literal "default_notification_channel_id". Below O the base id is returned without creating
     * anything.
     */
    private suspend fun getNotificationChannel(
        notification: RemoteMessage.Notification?,
        service: FirebaseMessagingService,
        notificationManager: NotificationManager,
        data: JSONObject?
    ): String = withContext(defaultDispatcher) {
        val notificationChannelId = notification?.channelId
            ?: service.packageManager
                .getApplicationInfo(service.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getString("com.google.firebase.messaging.default_notification_channel_id")
            ?: "default_notification_channel_id"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            val importance = when (notification?.notificationPriority) {
                Notification.PRIORITY_DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
                Notification.PRIORITY_HIGH -> NotificationManager.IMPORTANCE_HIGH
                Notification.PRIORITY_MAX -> NotificationManager.IMPORTANCE_MAX
                Notification.PRIORITY_LOW -> NotificationManager.IMPORTANCE_LOW
                Notification.PRIORITY_MIN -> NotificationManager.IMPORTANCE_MIN
                else -> null
            }
            val visibility = notification?.visibility
            val _color = notification?.color?.let { parseColorOrNull(6, it) }
            val vibrateTimings = notification?.vibrateTimings

            // A channel's settings can't be changed once created, so each combination gets its own channel
            val notificationChannelIdToTry = if (importance == null && visibility == null && _color == null && vibrateTimings == null)
                // With no extra settings the base id is used unchanged. Otherwise the id is
                // composed from importance, base id and each present setting. For example, base
                // "promo" with high priority, visibility 1 and a color whose Int is -65536 becomes
                // "4.promo.!#!v=1.!#!c=-65536".
                notificationChannelId
            else
                StringBuilder()
                    .append(importance ?: NotificationManager.IMPORTANCE_HIGH)
                    .append('.')
                    .append(notificationChannelId)
                    .apply {
                        if (visibility != null)
                            append(".!#!v=").append(visibility)

                        if (_color != null)
                            append(".!#!c=").append(_color.toInt())

                        if (vibrateTimings != null)
                            // Vibration patterns are keyed by the hash of their values, so equal
                            // patterns reuse the same channel.
                            append(".!#!vt=").append(vibrateTimings.toList().hashCode())
                    }
                    .toString()

            // `notificationChannelIds` holds ids already confirmed or created, and skips the
            // system lookup for them.
            if (notificationChannelIdToTry !in notificationChannelIds) {
                try {
                    // A channel that already exists in the system is recorded and reused without
                    // being recreated. A lookup failure is logged and falls through to creation.
                    if (notificationManager.getNotificationChannel(notificationChannelIdToTry) != null)
                        return@withContext notificationChannelIdToTry.also { notificationChannelIds.add(it) }
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e
                    Logger2.logException(6, e)
                }

                // A "channel_name" value in the data wins. Otherwise the literal default id is
                // named "marketing". Any other id gets a label from its base id plus one
                // enumerated suffix per present setting. "error" is checked before "system", so a
                // base id containing both is labelled "error".
                val name = data?.let { optStringNull("channel_name", null, it) }
                    ?: if (notificationChannelIdToTry == "default_notification_channel_id")
                        getTextResource(R.string.marketing)
                    else
                        StringBuilder(
                            getTextResource(
                                when {
                                    "error" in notificationChannelId -> R.string.error
                                    "system" in notificationChannelId -> R.string.system
                                    // The final "marketing" case is reached only when the base id
                                    // is the literal default but settings changed the composed id.
                                    notificationChannelId != "default_notification_channel_id" -> R.string.other
                                    else -> R.string.marketing
                                }
                            )
                        ).apply {
                            if (importance != null)
                                append(formatTextResource(R.string.syntax_enumeration, importance.toString()))

                            if (visibility != null)
                                append(formatTextResource(R.string.syntax_enumeration, visibility.toString()))

                            if (_color != null)
                                append(formatTextResource(R.string.syntax_enumeration, _color.toString()))

                            if (vibrateTimings != null)
                                append(formatTextResource(R.string.syntax_enumeration, vibrateTimings.toList().hashCode()))
                        }.toString()

                // Importance defaults to high here, matching the prefix used when composing the
                // id.
                val channel = NotificationChannel(notificationChannelIdToTry, name, importance ?: NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(true)
                channel.enableVibration(true)

                visibility?.let(channel::setLockscreenVisibility)

                _color?.let { channel.lightColor = it.toInt() }

                vibrateTimings?.let(channel::setVibrationPattern)

                notificationManager.createNotificationChannel(channel)

                // Recorded only after creation, so later messages with the same settings skip both
                // the lookup and the creation.
                notificationChannelIds.add(notificationChannelIdToTry)

                notificationChannelIdToTry
            } else notificationChannelIdToTry
        } else notificationChannelId
    }

    companion object
}
