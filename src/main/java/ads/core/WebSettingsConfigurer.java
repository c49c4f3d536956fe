/*
 * When called, applies fixed WebView settings and returns Boolean.TRUE. It sets a database path
 * under the app's database directory and turns database and DOM storage on. It enables pinch zoom
 * with hidden on-screen controls, optionally pins text zoom to 100 percent, and turns off content
 * URL access.
 */
package ads.core;

import adclient.ClientFlags;

import android.content.Context;
import android.webkit.WebSettings;

import com.google.android.gms.internal.ads.dx;

import java.util.concurrent.Callable;

/**
 * Callable wrapper for configuring WebSettings in a background thread.
 */
public final class WebSettingsConfigurer implements Callable {
  public final WebSettings settings;
  public final Context context;

  public WebSettingsConfigurer(WebSettings settings, Context context) {
    this.settings = settings;
    this.context = context;
  }

  @Override
  public final Object call() {
    settings.setDatabasePath(context.getDatabasePath("com.google.android.gms.ads.db").getAbsolutePath());
    settings.setDatabaseEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDisplayZoomControls(false);
    settings.setBuiltInZoomControls(true);
    settings.setSupportZoom(true);
    // Text zoom is set only when flag dx.y0 is true; otherwise the WebView keeps its current text
    // zoom.
    if ((Boolean) ClientFlags.getStore().b(dx.y0)) {
      settings.setTextZoom(100);
    }
    settings.setAllowContentAccess(false);
    return Boolean.TRUE;
  }
}
