// Stand-in for the number login SDK (a sign-in service, not served): a custom view's tap.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
  void onClick(Context context);
}
