/*
 * Declares the contract for ad settings and state. Callers attach a Context, query readiness,
 * queue Runnables for startup, and read two ji0 stores, the lq config, identifiers, counts and
 * time bounds. They can also set switches, numbers and strings, reset the state and export it as a
 * JSONObject. The interface itself fixes no order between these calls; that is left to
 * implementations.
 */
package ads.core;

import android.content.Context;

import com.google.android.gms.internal.ads.ji0;
import com.google.android.gms.internal.ads.lq;

import org.json.JSONObject;

/**
 * Interface for internal ad settings and state.
 */
public interface AdPreferences {
  void attachContext(Context context);

  void putPair(String key, String value);

  boolean isInitialized();

  boolean isReady();

  void runOnStartup(Runnable r);

  long getTimeoutMillis();

  ji0 getPrimaryStore();

  ji0 getSecondaryStore();

  lq getConfig();

  String getAppId();

  String getDeviceId();

  String getUserId();

  String getSessionId();

  int getPriority();

  int getMinCount();

  int getMaxCount();

  long getStartTime();

  long getEndTime();

  String getVersion();


  void setOptOut(boolean optOut);

  boolean isDebugMode();

  void setTestMode(boolean testMode);
  void setLoggingEnabled(boolean enabled);
  void setCollectionEnabled(boolean enabled);


  void setEndpoint(String endpoint);

  void setDelay(long delayMs);
  void setTimestamp(long timestamp);

  void setRetryCount(int retryCount);
  void setLevel(int level);
  void setName(String name);
  /**
   * The parameter names give mixed units: setDuration takes seconds, while setDelay and
   * getTimeoutMillis use milliseconds.
   */
  void setDuration(int durationSeconds);
  void setRegion(String region);

  void setCounter(int counter);
  void setToken(String token);

  void reset();
  void setSessionId(String sessionId);

  boolean isSecure();
  void setLastUpdate(long lastUpdate);

  void putFlagged(String key, String value, boolean overwrite);
  JSONObject toJson();
  void setUserAgent(String userAgent);

  String getStringValue(String key);
}
