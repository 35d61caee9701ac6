// Stand-in for the number login SDK (a sign-in service, not served): the helper apps call.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Checks SDK info and SIM carrier, shows the page; results go to the listener as JSON, on main. */
public class PhoneNumberAuthHelper {
  /** Taps on the page: a code, the page and a JSON detail. */
  public interface UIClickListener {
    void onClick(String code, Context context, String json);
  }

  public static class Reporter {
    boolean loggerEnabled;

    public void setLoggerEnable(boolean enable) {
      loggerEnabled = enable;
    }
  }

  static PhoneNumberAuthHelper instance;

  final Context context;
  final Reporter reporter = new Reporter();
  final Handler main = new Handler(Looper.getMainLooper());
  final Map<String, AuthRegisterViewConfig> views = new LinkedHashMap<>();
  TokenResultListener listener;
  UIClickListener clickListener;
  String sdkInfo;
  AuthUIConfig uiConfig = new AuthUIConfig.Builder().create();
  boolean checkedScopeExpanded;
  LoginAuthActivity page;

  private PhoneNumberAuthHelper(Context context, TokenResultListener listener) {
    this.context = context;
    this.listener = listener;
  }

  /** One helper per application. */
  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) {
      instance = new PhoneNumberAuthHelper(app, listener);
    }
    return instance;
  }

  public Reporter getReporter() {
    return reporter;
  }

  public void setAuthListener(TokenResultListener listener) {
    this.listener = listener;
  }

  public void setAuthSDKInfo(String info) {
    sdkInfo = info;
  }

  public void checkEnvAvailable(int type) {
    String failure = envFailure();
    post(failure == null, failure == null ? json("600024", "environment available", null) : failure);
  }

  public void accelerateLoginPage(int timeout, PreLoginResultListener prewarm) {
    String failure = envFailure();
    String carrier = getCurrentCarrierName();
    main.post(() -> {
      if (failure == null) {
        prewarm.onTokenSuccess(carrier);
      } else {
        prewarm.onTokenFailed(carrier, failure);
      }
    });
  }

  /** Opens the page, which reports 600001 once created, 600000 and a token after a login tap. */
  public void getLoginToken(Context from, int timeout) {
    String failure = envFailure();
    if (failure != null) {
      post(false, failure);
      return;
    }
    Intent intent = new Intent(from, LoginAuthActivity.class);
    if (!(from instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    from.startActivity(intent);
  }

  public void quitLoginPage() {
    if (page != null) {
      page.finish();
      page = null;
    }
  }

  public void hideLoginLoading() {
    // The stand-in's page shows no loading indicator.
  }

  public boolean queryCheckBoxIsChecked() {
    return page != null ? page.checkBox.isChecked() : uiConfig.privacyState;
  }

  /** CMCC, CUCC or CTCC from the SIM operator's MCC-MNC; "" without a SIM of those. */
  public String getCurrentCarrierName() {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String op = tm == null ? null : tm.getSimOperator();
    switch (op == null ? "" : op) {
      case "46000": case "46002": case "46004": case "46007": case "46008": case "46020":
        return "CMCC";
      case "46001": case "46006": case "46009": case "46010":
        return "CUCC";
      case "46003": case "46005": case "46011": case "46012":
        return "CTCC";
      default:
        return "";
    }
  }

  public void setUIClickListener(UIClickListener listener) {
    clickListener = listener;
  }

  public void setAuthUIConfig(AuthUIConfig config) {
    uiConfig = config;
  }

  public void expandAuthPageCheckedScope(boolean expand) {
    checkedScopeExpanded = expand;
  }

  public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) {
    views.put(id, config);
  }

  public void removeAuthRegisterViewConfig() {
    views.clear();
  }

  public void removeAuthRegisterXmlConfig() {
    // The stand-in takes no XML views, so there is none to remove.
  }

  /** The failed check as a result JSON, or null when the environment is available. */
  String envFailure() {
    if (sdkInfo == null || sdkInfo.isEmpty()) {
      return json("600901", "no SDK info set", null);
    }
    if (getCurrentCarrierName().isEmpty()) {
      return json("600902", "no SIM card or unknown operator", null);
    }
    return null;
  }

  void click(String code, Context page, String json) {
    if (clickListener != null) {
      clickListener.onClick(code, page, json);
    }
  }

  void post(boolean success, String json) {
    main.post(() -> {
      TokenResultListener l = listener;
      if (l != null && success) {
        l.onTokenSuccess(json);
      } else if (l != null) {
        l.onTokenFailed(json);
      }
    });
  }

  static String json(String code, String msg, String token) {
    try {
      return new JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
