// Stand-in for the number login SDK (a sign-in service, not served): one result, read from JSON.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only code, msg and token exist here; the SDK's TokenRet carries more fields.
 */
public class TokenRet {
  private final String code;
  private final String msg;
  private final String token;

  private TokenRet(String code, String msg, String token) {
    this.code = code;
    this.msg = msg;
    this.token = token;
  }

  public static TokenRet fromJson(String json) {
    try {
      JSONObject o = new JSONObject(json);
      return new TokenRet(o.optString("code"), o.optString("msg"), o.optString("token", null));
    } catch (JSONException e) {
      throw new IllegalArgumentException("not a token result: " + json, e);
    }
  }

  public String getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }

  public String getToken() {
    return token;
  }
}
