/*
 * ApiCompat.forApiLevel picks this class for levels 21 to 23. Every override here is final, so the
 * level 24 and 26 subclasses inherit these versions unchanged.
 */
package ads.core;

import adservices.AdServices;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.google.android.gms.internal.ads.hj0;
import com.google.android.gms.internal.ads.lp0;
import com.google.android.gms.internal.ads.ls;
import com.google.android.gms.internal.ads.pq0;
import com.google.android.gms.internal.ads.sp0;

import java.io.InputStream;
import java.util.Map;

/**
 * API level 21: CookieManager without CookieSyncManager, full WebResourceResponse and the
 * Material alert dialog theme.
 */
@TargetApi(21)
public class ApiLevel21Compat extends ApiCompat {
  @Override
  public final int getThemeResId() {
    return android.R.style.Theme_Material_Dialog_Alert;
  }

  @Override
  public final CookieManager getCookieManager(Context context) {
    AdServices.getUtil();
    // When n0_2.b() is true, null is returned without touching CookieManager at all.
    if (com.google.android.gms.ads.internal.util.n0_2.b()) {
      return null;
    }
    // If getInstance throws, the error is logged, reported under the ApiLevelUtil.getCookieManager
    // label and null is returned, so callers must handle a null manager.
    try {
      return CookieManager.getInstance();
    } catch (Throwable e) {
      hj0.e("Failed to obtain CookieManager.", e);
      AdServices.getReporter().t(e, "ApiLevelUtil.getCookieManager");
      return null;
    }
  }

  @Override
  public final WebResourceResponse createWebResourceResponse(final String mimeType, final String encoding, final int statusCode, final String reasonPhrase, final Map<String, String> responseHeaders, final InputStream data) {
    // The base ApiCompat uses the three-argument constructor, which drops statusCode, reasonPhrase
    // and responseHeaders; this one passes them through.
    return new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data);
  }

  @Override
  public final sp0 createAdapter(final lp0 host, final ls source, final boolean enabled) {
    // pq0 replaces the base class's nq0 and takes the same host, source and enabled arguments.
    return new pq0(host, source, enabled);
  }
}
