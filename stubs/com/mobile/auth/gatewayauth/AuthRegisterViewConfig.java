// Stand-in for the number login SDK (a sign-in service, not served): a custom view on the page.
package com.mobile.auth.gatewayauth;

import android.view.View;

public class AuthRegisterViewConfig {
  View view;
  int rootViewId;
  CustomInterface customInterface;

  public static class Builder {
    private final AuthRegisterViewConfig config = new AuthRegisterViewConfig();

    public Builder setView(View view) {
      config.view = view;
      return this;
    }

    public Builder setRootViewId(int id) {
      config.rootViewId = id;
      return this;
    }

    public Builder setCustomInterface(CustomInterface onClick) {
      config.customInterface = onClick;
      return this;
    }

    public AuthRegisterViewConfig build() {
      return config;
    }
  }
}
