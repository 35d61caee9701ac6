// Stand-in for the number login SDK (a sign-in service, not served): answers a page prewarm.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
  void onTokenSuccess(String carrier);

  void onTokenFailed(String carrier, String json);
}
