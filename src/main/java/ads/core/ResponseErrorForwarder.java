/*
 * Adapts the s8_2 error callback to a yj0 listener by passing each zzakm error to the listener's c
 * unchanged.
 */
package ads.core;

import com.google.android.gms.internal.ads.s8_2;
import com.google.android.gms.internal.ads.yj0;
import com.google.android.gms.internal.ads.zzakm;

final class ResponseErrorForwarder implements s8_2 {
  final yj0 delegate;

  ResponseErrorForwarder(yj0 delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void a(zzakm error) {
    delegate.c(error);
  }

}
