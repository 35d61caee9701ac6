// Stand-in for the number login SDK (a sign-in service, not served): its auth page.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.UUID;

/** Masked number, login button, privacy box and custom views from the helper's config (dp). */
public class LoginAuthActivity extends Activity {
  PhoneNumberAuthHelper helper;
  public RelativeLayout body;
  public TextView number;
  public Button loginButton;
  public CheckBox checkBox;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    helper = PhoneNumberAuthHelper.instance;
    if (helper == null) {
      finish();
      return;
    }
    helper.page = this;
    AuthUIConfig c = helper.uiConfig;
    body = new RelativeLayout(this);
    body.setBackground(c.pageBackgroundDrawable);

    number = new TextView(this);
    number.setText(maskedNumber());
    number.setTextColor(c.numberColor);
    number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, c.numberSizeDp);
    number.setTypeface(c.numberTypeface);
    number.setGravity(Gravity.CENTER_HORIZONTAL);
    place(number, 0, c.numFieldOffsetY, 0);

    loginButton = new Button(this);
    loginButton.setText(c.logBtnText);
    loginButton.setTextColor(c.logBtnTextColor);
    loginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, c.logBtnTextSizeDp);
    loginButton.setTypeface(c.logBtnTypeface);
    loginButton.setBackground(c.logBtnBackgroundDrawable);
    loginButton.setOnClickListener(v -> onLoginTap());
    place(loginButton, c.logBtnMarginLeftAndRight, c.logBtnOffsetY, c.logBtnHeight);

    checkBox = new CheckBox(this);
    checkBox.setChecked(c.privacyState);
    checkBox.setText(c.privacyBefore);
    place(checkBox, c.privacyMargin, c.privacyOffsetY, 0);

    for (AuthRegisterViewConfig config : helper.views.values()) {
      View view = config.view;
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      if (config.customInterface != null) {
        view.setOnClickListener(v -> config.customInterface.onClick(this));
      }
      body.addView(view);
    }
    setContentView(body);
    helper.post(true, PhoneNumberAuthHelper.json("600001", "auth page shown", null));
  }

  void place(View view, int sideMargin, int top, int height) {
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height > 0 ? dp(height) : ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(dp(sideMargin), dp(top), dp(sideMargin), 0);
    body.addView(view, lp);
  }

  int dp(int value) {
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  /** The SIM's number as 138****0000, or whatever digits the SIM gives. */
  String maskedNumber() {
    String n = null;
    try {
      n = getSystemService(TelephonyManager.class).getLine1Number();
    } catch (SecurityException e) {
      // Without the phone permission the number stays unknown.
    }
    n = n == null ? "" : n.replaceAll("\\D", "");
    if (n.length() > 11) {
      n = n.substring(n.length() - 11);
    }
    return n.length() == 11 ? n.substring(0, 3) + "****" + n.substring(7) : n;
  }

  void onLoginTap() {
    boolean checked = checkBox.isChecked();
    helper.click("700002", this, "{\"isChecked\":" + checked + "}");
    if (checked) {
      // The token here is a random UUID made on the device, whereas the real SDK's token comes
      // from the carrier's gateway.
      helper.post(true, PhoneNumberAuthHelper.json("600000", "token obtained", UUID.randomUUID().toString()));
    }
  }

  @Override
  public void onBackPressed() {
    helper.click("700000", this, "{}");
    helper.post(false, PhoneNumberAuthHelper.json("700000", "user cancelled", null));
    finish();
  }

  @Override
  protected void onDestroy() {
    if (helper != null && helper.page == this) {
      helper.page = null;
    }
    super.onDestroy();
  }
}
