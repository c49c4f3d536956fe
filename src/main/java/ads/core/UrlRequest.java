/*
 * A GET-style o8_2 request for a URL. Errors reach the yj0 listener's c through
 * ResponseErrorForwarder. Successful responses are recorded on a gj0 builder, then passed to the
 * listener's b.
 */
package ads.core;

import com.google.android.gms.internal.ads.gj0;
import com.google.android.gms.internal.ads.j9_2;
import com.google.android.gms.internal.ads.k8_2;
import com.google.android.gms.internal.ads.o8_2;
import com.google.android.gms.internal.ads.u8_2;
import com.google.android.gms.internal.ads.yj0;

import java.util.Map;

public final class UrlRequest extends o8_2 {

  private final yj0 listener;
  private final gj0 requestBuilder;

  public UrlRequest(String url, Map<String, String> headers, yj0 listener) {
    super(0, url, new ResponseErrorForwarder(listener));
    this.listener = listener;
    this.requestBuilder = new gj0(null);
    requestBuilder.d(url, "GET", null, null);
  }

  @Override
  protected final void A(Object result) {
    k8_2 response = ( k8_2 ) result;
    this.requestBuilder.f(response.c, response.a);
    gj0 builder = this.requestBuilder;
    byte[] body = response.b;
    // The body is given to the builder only when gj0.l() is true and a body exists; the listener
    // is notified in every case.
    if (gj0.l() && body != null) {
      builder.h(body);
    }
    listener.b(response);
  }

  @Override
  protected final u8_2 q(k8_2 response) {
    return u8_2.b(response, j9_2.b(response));
  }

}
