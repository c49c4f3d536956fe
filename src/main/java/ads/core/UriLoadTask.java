package ads.core;

import adservices.AdServices;

import android.net.Uri;


import java.util.concurrent.Callable;

/**
 * Callable that passes the stored URI to {@link com.google.android.gms.ads.internal.util.n0_2}.
 */
public final class UriLoadTask implements Callable {
  /**
   * Runs the URI step as a callable so it can be submitted to an executor.
   */
  public final Uri uri;

  public UriLoadTask(Uri uri) {
    this.uri = uri;
  }

  @Override
  public final Object call() {
    AdServices.getUtil();
    return com.google.android.gms.ads.internal.util.n0_2.l(uri);
  }

}
