/*
 * forApiLevel selects this class for levels 26 and 27. It creates the offline notification channel
 * and reports the data connection state from TelephonyManager.isDataEnabled.
 */
package ads.core;

import adservices.AdServices;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;

@TargetApi(26)
public class ApiLevel26Compat extends ApiLevel24Compat {
  @Override
  public final void createNotificationChannels(Context context) {
    // Importance 2 is NotificationManager.IMPORTANCE_LOW, and badges are turned off for the
    // channel.
    NotificationChannel channel = new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", 2);
    channel.setShowBadge(false);
    ((NotificationManager)context.getSystemService(NotificationManager.class)).createNotificationChannel(channel);
  }

  @Override
  public final int getDataConnectionState(Context context, TelephonyManager telephonyManager) {
    AdServices.getUtil();
    // Returns 2 only when n0_2.U approves the network-state permission and data is enabled, and
    // otherwise 1. The && skips isDataEnabled when U is false.
    if (com.google.android.gms.ads.internal.util.n0_2.U(context, "android.permission.ACCESS_NETWORK_STATE") && telephonyManager.isDataEnabled()) {
      return 2;
    }
    return 1;
  }
}
