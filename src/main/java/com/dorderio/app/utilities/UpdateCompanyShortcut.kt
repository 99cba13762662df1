/*
 * Builds a launcher shortcut for a company from a bitmap and publishes it. An existing dynamic
 * shortcut with the same id is updated. Otherwise the shortcut is added and a pin request is made.
 * The context is held weakly and read again before each platform call, so the work stops quietly
 * once it is cleared. A run that gets through records the update time for that company.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.Company
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger2
import java.util.concurrent.CancellationException
import kotlin.math.max
import org.jetbrains.anko.intentFor

internal fun AsyncContext<Context>.updateCompanyShortcut(bitmap: Bitmap, company: Company) {
    val width = bitmap.width
    val height = bitmap.height

    val context = weakRef.get() ?: return
    // The id depends only on the company, so later runs for that company target the same shortcut.
    val id = "company_${company.companyId}"

    val builder = ShortcutInfoCompat.Builder(context, id)
    // Non-square logos are centered on a transparent square canvas
    val bitmap2 = if (width == height) {
        bitmap
    } else {
        try {
            // For example, a 200x100 logo gives a 200x200 canvas, drawn at offset (0, 50).
            val size = max(width, height)
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
                Canvas(it).drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // If the padded copy can't be made, the original non-square bitmap is used instead.
            Logger2.logException(6, e)
            bitmap
        }
    }
    val builder2 = builder
            .setIcon(IconCompat.createWithBitmap(bitmap2))
            .setShortLabel(company.name)
            .setLongLabel(company.name)

    // Opening the shortcut starts AppReopenActivity with the company id as the "argCompanyId"
    // extra.
    weakRef.get()?.let { ctx ->
        val intent = ctx.intentFor<AppReopenActivity>(
            "argCompanyId" to company.companyId
        ).setAction(Intent.ACTION_VIEW)
        val shortcutInfo = builder2.setIntent(intent).build()

        val dynamicShortcuts = ShortcutManagerCompat.getDynamicShortcuts(weakRef.get() ?: return)
        // The update is tried only when a dynamic shortcut with this id exists. The add-and-pin
        // path runs when none exists or when the update returns false.
        if (dynamicShortcuts.none { it.id == shortcutInfo.id }
                || !ShortcutManagerCompat.updateShortcuts(weakRef.get() ?: return, listOf(shortcutInfo))) {
            // On N and below the pin request is only made once per company
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N || !Prefs.getBoolean(Prefs.getPrefs(null), "prefsKeyAddedShortcutFor_${company.companyId}")) {
                try {
                    ShortcutManagerCompat.addDynamicShortcuts(weakRef.get() ?: return, listOf(shortcutInfo))
                    val broadcastContext = weakRef.get() ?: return
                    val callbackIntent = ShortcutManagerCompat.createShortcutResultIntent(weakRef.get() ?: return, shortcutInfo)
                    // The result intent is broadcast when the pin succeeds. FLAG_IMMUTABLE is set
                    // only above R.
                    val successCallback = PendingIntent.getBroadcast(
                        broadcastContext,
                        0,
                        callbackIntent,
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE else 0
                    )
                    ShortcutManagerCompat.requestPinShortcut(weakRef.get() ?: return, shortcutInfo, successCallback.intentSender)
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
                        // The flag is stored only after the pin request returns, so an attempt
                        // that throws can be repeated on a later run.
                        Prefs.putBoolean(Prefs.getPrefs(null), "prefsKeyAddedShortcutFor_${company.companyId}", true)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Logger2.logException(6, e)
                }
            }
        }

        // The time is stored even when adding or pinning threw, but not when a cleared context
        // caused an early return.
        Prefs.putLong(Prefs.getPrefs(null), "prefsKeyLastShortcutUpdateFor_${company.companyId}", System.currentTimeMillis())
    }
}
