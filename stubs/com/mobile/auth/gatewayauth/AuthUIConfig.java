// Stand-in for the number login SDK (a sign-in service, not served): the auth page's look.
package com.mobile.auth.gatewayauth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class AuthUIConfig {
  int screenOrientation, statusBarColor, statusBarUIFlag, bottomNavColor, webNavColor, webNavTextColor,
      webViewStatusBarColor, numberColor, numberSizeDp, numFieldOffsetY, logBtnTextColor, logBtnTextSizeDp,
      logBtnHeight, logBtnMarginLeftAndRight, logBtnOffsetY, checkBoxWidth, checkBoxHeight, privacyOffsetY,
      privacyMargin, privacyTextSizeDp, alertAlignment, alertWidth, alertHeight, alertBackgroundColor,
      alertMaskColor, alertTitleTextSize, alertTitleColor, alertTitleBackgroundColor, alertTitleAlignment,
      alertTitleOffsetY, alertContentTextSize, alertContentBaseColor, alertContentColor,
      alertContentBackgroundColor, alertContentAlignment, alertContentHorizontalMargin,
      alertContentVerticalMargin, alertProtocolLineSpaceDp, alertBtnTextSize, alertBtnTextColor, alertBtnWidth,
      alertBtnHeight, alertBtnHorizontalMargin, alertBtnVerticalMargin, alertCloseImgWidth, alertCloseImgHeight;
  int[] appPrivacyColor, alertCornerRadii;
  float alertMaskAlpha;
  boolean lightColor, navHidden, logoHidden, sloganHidden, switchAccHidden, logBtnToastHidden, privacyState,
      alertIsNeedShow, tapAlertMaskCloseAlert, alertCloseBtnShow;
  String protocolAction, packageName, logBtnText, privacyBefore, vendorPrivacyPrefix, vendorPrivacySuffix,
      alertTitleContent, alertBefore, alertEnd, alertBtnContent;
  String[] authPageActIn, authPageActOut, appPrivacyOne, appPrivacyTwo, privacyConectTexts;
  Typeface numberTypeface, logBtnTypeface, alertTitleTypeface, alertBtnTypeface;
  Drawable pageBackgroundDrawable, logBtnBackgroundDrawable, alertBtnBackgroundDrawable, alertCloseDrawable,
      checkedImgDrawable, uncheckedImgDrawable;
  ImageView.ScaleType alertCloseScaleType;

  public static class Builder {
    private final AuthUIConfig c = new AuthUIConfig();

    public AuthUIConfig create() { return c; }

    public Builder setScreenOrientation(int v) { c.screenOrientation = v; return this; }
    public Builder setStatusBarColor(int v) { c.statusBarColor = v; return this; }
    public Builder setStatusBarUIFlag(int v) { c.statusBarUIFlag = v; return this; }
    public Builder setLightColor(boolean v) { c.lightColor = v; return this; }
    public Builder setBottomNavColor(int v) { c.bottomNavColor = v; return this; }
    public Builder setPageBackgroundDrawable(Drawable v) { c.pageBackgroundDrawable = v; return this; }
    public Builder setNavHidden(boolean v) { c.navHidden = v; return this; }
    public Builder setAuthPageActIn(String enter, String exit) { c.authPageActIn = new String[] {enter, exit}; return this; }
    public Builder setAuthPageActOut(String enter, String exit) { c.authPageActOut = new String[] {enter, exit}; return this; }
    public Builder setProtocolAction(String v) { c.protocolAction = v; return this; }
    public Builder setPackageName(String v) { c.packageName = v; return this; }
    public Builder setWebNavColor(int v) { c.webNavColor = v; return this; }
    public Builder setWebNavTextColor(int v) { c.webNavTextColor = v; return this; }
    public Builder setWebViewStatusBarColor(int v) { c.webViewStatusBarColor = v; return this; }
    public Builder setLogoHidden(boolean v) { c.logoHidden = v; return this; }
    public Builder setSloganHidden(boolean v) { c.sloganHidden = v; return this; }
    public Builder setSwitchAccHidden(boolean v) { c.switchAccHidden = v; return this; }
    public Builder setNumberColor(int v) { c.numberColor = v; return this; }
    public Builder setNumberSizeDp(int v) { c.numberSizeDp = v; return this; }
    public Builder setNumberTypeface(Typeface v) { c.numberTypeface = v; return this; }
    public Builder setNumFieldOffsetY(int v) { c.numFieldOffsetY = v; return this; }
    public Builder setLogBtnText(String v) { c.logBtnText = v; return this; }
    public Builder setLogBtnTextColor(int v) { c.logBtnTextColor = v; return this; }
    public Builder setLogBtnTextSizeDp(int v) { c.logBtnTextSizeDp = v; return this; }
    public Builder setLogBtnTypeface(Typeface v) { c.logBtnTypeface = v; return this; }
    public Builder setLogBtnHeight(int v) { c.logBtnHeight = v; return this; }
    public Builder setLogBtnMarginLeftAndRight(int v) { c.logBtnMarginLeftAndRight = v; return this; }
    public Builder setLogBtnOffsetY(int v) { c.logBtnOffsetY = v; return this; }
    public Builder setLogBtnBackgroundDrawable(Drawable v) { c.logBtnBackgroundDrawable = v; return this; }
    public Builder setLogBtnToastHidden(boolean v) { c.logBtnToastHidden = v; return this; }
    public Builder setPrivacyState(boolean v) { c.privacyState = v; return this; }
    public Builder setCheckBoxWidth(int v) { c.checkBoxWidth = v; return this; }
    public Builder setCheckBoxHeight(int v) { c.checkBoxHeight = v; return this; }
    public Builder setPrivacyOffsetY(int v) { c.privacyOffsetY = v; return this; }
    public Builder setPrivacyMargin(int v) { c.privacyMargin = v; return this; }
    public Builder setPrivacyBefore(String v) { c.privacyBefore = v; return this; }
    public Builder setAppPrivacyOne(String name, String url) { c.appPrivacyOne = new String[] {name, url}; return this; }
    public Builder setAppPrivacyTwo(String name, String url) { c.appPrivacyTwo = new String[] {name, url}; return this; }
    public Builder setAppPrivacyColor(int base, int link) { c.appPrivacyColor = new int[] {base, link}; return this; }
    public Builder setVendorPrivacyPrefix(String v) { c.vendorPrivacyPrefix = v; return this; }
    public Builder setVendorPrivacySuffix(String v) { c.vendorPrivacySuffix = v; return this; }
    public Builder setPrivacyConectTexts(String[] v) { c.privacyConectTexts = v; return this; }
    public Builder setPrivacyTextSizeDp(int v) { c.privacyTextSizeDp = v; return this; }
    public Builder setPrivacyAlertIsNeedShow(boolean v) { c.alertIsNeedShow = v; return this; }
    public Builder setPrivacyAlertAlignment(int v) { c.alertAlignment = v; return this; }
    public Builder setPrivacyAlertWidth(int v) { c.alertWidth = v; return this; }
    public Builder setPrivacyAlertHeight(int v) { c.alertHeight = v; return this; }
    public Builder setPrivacyAlertCornerRadiusArray(int[] v) { c.alertCornerRadii = v; return this; }
    public Builder setPrivacyAlertBackgroundColor(int v) { c.alertBackgroundColor = v; return this; }
    public Builder setPrivacyAlertMaskColor(int v) { c.alertMaskColor = v; return this; }
    public Builder setPrivacyAlertMaskAlpha(float v) { c.alertMaskAlpha = v; return this; }
    public Builder setTapPrivacyAlertMaskCloseAlert(boolean v) { c.tapAlertMaskCloseAlert = v; return this; }
    public Builder setPrivacyAlertTitleContent(String v) { c.alertTitleContent = v; return this; }
    public Builder setPrivacyAlertTitleTextSize(int v) { c.alertTitleTextSize = v; return this; }
    public Builder setPrivacyAlertTitleTypeface(Typeface v) { c.alertTitleTypeface = v; return this; }
    public Builder setPrivacyAlertTitleColor(int v) { c.alertTitleColor = v; return this; }
    public Builder setPrivacyAlertTitleBackgroundColor(int v) { c.alertTitleBackgroundColor = v; return this; }
    public Builder setPrivacyAlertTitleAlignment(int v) { c.alertTitleAlignment = v; return this; }
    public Builder setPrivacyAlertTitleOffsetY(int v) { c.alertTitleOffsetY = v; return this; }
    public Builder setPrivacyAlertBefore(String v) { c.alertBefore = v; return this; }
    public Builder setPrivacyAlertEnd(String v) { c.alertEnd = v; return this; }
    public Builder setPrivacyAlertContentTextSize(int v) { c.alertContentTextSize = v; return this; }
    public Builder setPrivacyAlertContentBaseColor(int v) { c.alertContentBaseColor = v; return this; }
    public Builder setPrivacyAlertContentColor(int v) { c.alertContentColor = v; return this; }
    public Builder setPrivacyAlertContentBackgroundColor(int v) { c.alertContentBackgroundColor = v; return this; }
    public Builder setPrivacyAlertContentAlignment(int v) { c.alertContentAlignment = v; return this; }
    public Builder setPrivacyAlertContentHorizontalMargin(int v) { c.alertContentHorizontalMargin = v; return this; }
    public Builder setPrivacyAlertContentVerticalMargin(int v) { c.alertContentVerticalMargin = v; return this; }
    public Builder privacyAlertProtocolLineSpaceDp(int v) { c.alertProtocolLineSpaceDp = v; return this; }
    public Builder setPrivacyAlertBtnContent(String v) { c.alertBtnContent = v; return this; }
    public Builder setPrivacyAlertBtnTextSize(int v) { c.alertBtnTextSize = v; return this; }
    public Builder setPrivacyAlertBtnTypeface(Typeface v) { c.alertBtnTypeface = v; return this; }
    public Builder setPrivacyAlertBtnTextColor(int v) { c.alertBtnTextColor = v; return this; }
    public Builder setPrivacyAlertBtnBackgroundImgDrawable(Drawable v) { c.alertBtnBackgroundDrawable = v; return this; }
    public Builder setPrivacyAlertBtnWidth(int v) { c.alertBtnWidth = v; return this; }
    public Builder setPrivacyAlertBtnHeigth(int v) { c.alertBtnHeight = v; return this; }
    public Builder setPrivacyAlertBtnHorizontalMargin(int v) { c.alertBtnHorizontalMargin = v; return this; }
    public Builder setPrivacyAlertBtnVerticalMargin(int v) { c.alertBtnVerticalMargin = v; return this; }
    public Builder setPrivacyAlertCloseBtnShow(boolean v) { c.alertCloseBtnShow = v; return this; }
    public Builder setPrivacyAlertCloseImagDrawable(Drawable v) { c.alertCloseDrawable = v; return this; }
    public Builder setPrivacyAlertCloseScaleType(ImageView.ScaleType v) { c.alertCloseScaleType = v; return this; }
    public Builder setPrivacyAlertCloseImgWidth(int v) { c.alertCloseImgWidth = v; return this; }
    public Builder setPrivacyAlertCloseImgHeight(int v) { c.alertCloseImgHeight = v; return this; }
    public Builder setCheckedImgDrawable(Drawable v) { c.checkedImgDrawable = v; return this; }
    public Builder setUncheckedImgDrawable(Drawable v) { c.uncheckedImgDrawable = v; return this; }
  }
}
