// Stand-in for the number login SDK (a sign-in service, not served): receives its JSON results.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String json);

  void onTokenFailed(String json);
}
