/*
 * Static wrappers that construct platform notification and shortcut builders from a context and an
 * identifier, plus two static methods that do nothing.
 */
package androidx.core.graphics

import android.app.Notification
import android.content.Context
import android.content.pm.ShortcutInfo

public object ColorKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    public fun newNotificationBuilder(context: Context?, id: String?): Notification.Builder {
        // The id is the notification channel id; this constructor needs API 26 or later.
        return Notification.Builder(context, id)
    }

    @JvmStatic
    public fun newShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder {
        // The id identifies the shortcut; this constructor needs API 25 or later.
        return ShortcutInfo.Builder(context, id)
    }

    // Intentionally empty.
    @JvmStatic
    public fun noOp() {
    }

    // Intentionally empty.
    @JvmStatic
    public fun noOpSecond() {
    }
}
