package com.lanravex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/** يعيد تشغيل آخر اتصال بعد إقلاع الجهاز لو إذن الـ VPN موجود. */
public final class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    Connections store = new Connections(ctx);
    String id = store.last();
    // prepare() returns null only when VPN permission is already granted. Otherwise nothing
    // starts, since a receiver cannot prompt the user.
    if (!id.isEmpty() && VpnService.prepare(ctx) == null) {
      PrVpnService.start(ctx, id);
    }
  }
}
