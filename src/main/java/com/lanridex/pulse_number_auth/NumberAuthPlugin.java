/*
 * Connects a Flutter method channel to the phone-number auth SDK. Dart sends "prepare" to run an
 * environment check, "login" to show the SDK's authorization page and "dismiss" to close it. The
 * pending channel replies are kept in precheckResult and loginResult. prepareSdk refuses while a
 * login is waiting, and startLogin first ends any waiting check, so at most one of the two is
 * pending. SDK callbacks are posted to the main thread and routed to whichever reply is pending.
 * While the page is shown, static colour fields written by buildAuthUiConfig style the SDK
 * activity's window, and a night-mode change cancels the login.
 */
package com.lanridex.pulse_number_auth;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class NumberAuthPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

  public static final String CHANNEL_NAME = "pulse_x/number_auth";
  /**
   * Compared against the class name of every created or resumed activity so that only the SDK's
   * login page gets restyled.
   */
  public static final String LOGIN_ACTIVITY_CLASS = "com.mobile.auth.gatewayauth.LoginAuthActivity";

  /**
   * These statics are written by buildAuthUiConfig on each login and read by the static
   * styleAuthPageWindow. They keep the last login's values until the next login overwrites them.
   */
  public static int PAGE_BACKGROUND_COLOR = Color.WHITE;
  public static int TEXT_COLOR = 0xFF111111;
  public static boolean LIGHT_STATUS_BAR = true;

  /**
   * Passed as both the enter and the exit animation names of the authorization page.
   */
  public static final String NO_ANIMATION = "pulse_number_auth_none";
  /**
   * Handed to the SDK through setProtocolAction, together with the app's package name.
   */
  public static final String PROTOCOL_ACTION = "com.lanridex.pulse_number_auth.PROTOCOL";

  /** Flutter 侧通过 backgroundImage 传入的底图；未设置时为 null，退化为纯色。 */
  @Nullable
  public static Drawable BACKGROUND_DRAWABLE;

  public Context context;
  public Activity activity;
  public MethodChannel channel;
  @Nullable
  public PhoneNumberAuthHelper authHelper;
  @Nullable
  public Result precheckResult;
  @Nullable
  public Result loginResult;
  @Nullable
  public String sdkInfo;

  /**
   * Holds only the night-mode bits (uiMode masked with UI_MODE_NIGHT_MASK), captured in startLogin
   * so later configuration changes can be compared against them.
   */
  public int initialUiMode;

  // 授权页展示期间深浅色模式变化时，关闭授权页并以 cancelled 结束登录
  public final ComponentCallbacks configChangeCallbacks = new ComponentCallbacks() {
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
      int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
      // Acts only while a login is pending. For example, a login started under UI_MODE_NIGHT_NO
      // that sees UI_MODE_NIGHT_YES ends as "cancelled" with code "theme_changed". Changes that
      // leave the night bits alone, such as rotation, are ignored.
      if (loginResult != null && nightMode != initialUiMode) {
        // finishLoginWith runs on the main thread and does nothing if the login has already ended
        // by the time the post runs.
        mainHandler.post(() -> finishLoginWith(
            buildResultMap("cancelled", null, "theme_changed", "")));
      }
    }

    @Override
    public void onLowMemory() {
    }
  };

  // 授权页 Activity 创建和恢复时设置其窗口背景与系统栏样式
  public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
    @Override
    public void onActivityCreated(@NonNull Activity act, @Nullable Bundle savedInstanceState) {
      // Styling is applied on both create and resume, so the background and system-bar settings
      // are set again whenever the page comes back to the front.
      if (LOGIN_ACTIVITY_CLASS.equals(act.getClass().getName())) {
        styleAuthPageWindow(act.getWindow());
      }
    }

    @Override
    public void onActivityResumed(@NonNull Activity act) {
      if (LOGIN_ACTIVITY_CLASS.equals(act.getClass().getName())) {
        styleAuthPageWindow(act.getWindow());
      }
    }

    @Override
    public void onActivityPaused(@NonNull Activity act) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity act) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity act, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity act) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity act) {
    }
  };

  /**
   * Uses the decoded background image if there is one, otherwise a solid PAGE_BACKGROUND_COLOR. It
   * lays the window out edge to edge behind transparent bars and picks bar icon contrast from
   * LIGHT_STATUS_BAR.
   */
  public static void styleAuthPageWindow(Window window) {
    window.setBackgroundDrawable(
        BACKGROUND_DRAWABLE != null ? BACKGROUND_DRAWABLE : new ColorDrawable(PAGE_BACKGROUND_COLOR));
    // With decor fitting turned off, content lays out under the system bars, so the window
    // background shows through the transparent bar colours set next.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    // Android 10+ 关闭系统栏的对比度遮罩
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    // Android 9+ 允许内容延伸到短边的刘海区域
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attributes);
    }
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    // True asks for dark icons on both bars, which suits a light page background.
    controller.setAppearanceLightStatusBars(LIGHT_STATUS_BAR);
    controller.setAppearanceLightNavigationBars(LIGHT_STATUS_BAR);
  }

  /**
   * Creates the helper lazily, only once per plugin instance. The listener is set again on every
   * call because onDetachedFromEngine clears it. The secret is pushed only when it is non-null and
   * differs from the last one, so prepare("abc") twice calls setAuthSDKInfo once, and startLogin's
   * null keeps the stored secret.
   */
  public void configureSdk(@Nullable String secret) {
    if (authHelper == null) {
      authHelper = PhoneNumberAuthHelper.getInstance(context, tokenListener);
      authHelper.getReporter().setLoggerEnable(false);
    }
    authHelper.setAuthListener(tokenListener);
    if (secret != null && !secret.equals(sdkInfo)) {
      sdkInfo = secret;
      authHelper.setAuthSDKInfo(secret);
    }
  }

  /**
   * Every SDK callback and overlay tap is re-posted here, so the pending-result fields are read
   * and written on the main thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Success callbacks go to onTokenSuccessResult, which handles both the environment check and
   * the login token.
   */
  public final TokenResultListener tokenListener = new TokenResultListener() {
    @Override
    public void onTokenSuccess(String json) {
      // SDK 回调切回主线程处理
      mainHandler.post(() -> handleTokenSuccess(json));
    }

    @Override
    public void onTokenFailed(String json) {
      // Failure callbacks go to onTokenFailedResult, which ends a pending check first and otherwise
      // fails or cancels the login.
      mainHandler.post(() -> handleTokenFailed(json));
    }

    // A malformed payload reaches the result handlers as null, which they treat as an empty code.
    public void handleTokenSuccess(String json) {
      onTokenSuccessResult(parseToken(json));
    }

    public void handleTokenFailed(String json) {
      onTokenFailedResult(parseToken(json));
    }
  };

  @Nullable
  public static TokenRet parseToken(String json) {
    try {
      return TokenRet.fromJson(json);
    } catch (RuntimeException e) {
      return null;
    }
  }

  // ----- FlutterPlugin -----

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    // The application context is kept for resources, the package name and component callbacks, and
    // it outlives any single activity.
    context = binding.getApplicationContext();
    channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
    channel.setMethodCallHandler(this);
    // Activity lifecycle callbacks can only be registered on an Application, so without one the
    // login window is never restyled.
    if (context instanceof Application) {
      ((Application) context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    if (context instanceof Application) {
      ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
    channel.setMethodCallHandler(null);
    channel = null;
    if (authHelper != null) {
      // Stops SDK callbacks from reaching this detached instance. The next configureSdk call binds
      // the listener again.
      authHelper.setAuthListener(null);
    }
  }

  // ----- ActivityAware -----

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // While no activity is attached, startLogin answers "failed" with its page-not-ready message
    // instead of opening the page.
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  // ----- MethodCallHandler -----

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "prepare":
        prepareSdk(call.argument("secret"), result);
        break;
      case "login":
        startLogin(call, result);
        break;
      case "dismiss":
        // When no login is pending, finishLoginWith does nothing. The dismiss call itself always
        // succeeds with null.
        finishLoginWith(buildResultMap("cancelled", null, "dismissed", ""));
        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * A blank secret is answered as an unavailable check rather than a channel error, while a
   * showing page gives a "busy" error. Otherwise the outcome arrives later through tokenListener,
   * in onTokenSuccessResult or onTokenFailedResult.
   */
  public void prepareSdk(@Nullable String secret, Result result) {
    if (secret == null || secret.trim().isEmpty()) {
      result.success(buildPrecheckMap(false, "", "未配置方案密钥"));
      return;
    }
    if (loginResult != null) {
      result.error("busy", "授权页正在展示", null);
      return;
    }
    // 先结束尚未返回的旧检测
    sendPrecheckResult(buildPrecheckMap(false, "", "已被新的检测替代"));
    // The trimmed secret is both stored and compared, so " abc " and "abc" count as the same
    // secret in configureSdk.
    configureSdk(secret.trim());
    precheckResult = result;
    authHelper.checkEnvAvailable(2);
  }

  /**
   * Checks run in order: a completed prepare (helper plus stored secret), an attached activity,
   * then no login already pending. Each failed check returns early without touching SDK state.
   */
  public void startLogin(MethodCall call, Result result) {
    if (authHelper == null || sdkInfo == null) {
      result.success(buildResultMap("failed", null, "", "请先完成环境检测"));
      return;
    }
    Activity host = activity;
    if (host == null) {
      result.success(buildResultMap("failed", null, "", "页面未就绪"));
      return;
    }
    if (loginResult != null) {
      result.error("busy", "授权页正在展示", null);
      return;
    }
    // 结束尚未返回的环境检测
    sendPrecheckResult(buildPrecheckMap(false, "", "已开始登录"));
    // 沿用 prepare 写入的方案密钥
    configureSdk(null);
    // Set before any callback is registered or the page is requested, so every click, token or
    // configuration callback finds the login pending.
    loginResult = result;
    initialUiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    context.registerComponentCallbacks(configChangeCallbacks);
    // completeLogin swaps this for an empty listener, so clicks after the result has been sent are
    // ignored.
    authHelper.setUIClickListener((code, c, json) -> onUiClick(code, c, json));
    // 清空上一次注册的自定义视图，再按本次参数重新注册
    authHelper.removeAuthRegisterXmlConfig();
    authHelper.removeAuthRegisterViewConfig();
    // Overlays are registered after the old views are removed and before getLoginToken opens the
    // page, so only this call's overlays appear.
    addOverlays(call);
    authHelper.setAuthUIConfig(buildAuthUiConfig(call));
    authHelper.expandAuthPageCheckedScope(true);
    Integer timeoutArg = call.argument("timeoutMs");
    // Falls back to 5000 when Dart sends no timeoutMs.
    int timeoutMs = timeoutArg != null ? timeoutArg : 5000;
    authHelper.getLoginToken(host, timeoutMs);
  }

  public void onUiClick(String code, Context c, String dataJson) {
    // 700001：切换其他登录方式；700000：用户取消
    if ("700001".equals(code)) {
      completeLogin(buildResultMap("switched", null, code, ""));
    } else if ("700000".equals(code)) {
      completeLogin(buildResultMap("cancelled", null, code, ""));
    }
  }

  /**
   * A pending check only resolves on code 600024. While a login waits, 600001 is ignored and
   * 600000 ends the login with the token. Any other success code changes nothing.
   */
  public void onTokenSuccessResult(@Nullable TokenRet ret) {
    String code = ret == null ? "" : orEmpty(ret.getCode());
    // 环境检测阶段 600024 表示可用；登录阶段只处理 600000（取到 token）
    if (precheckResult != null && "600024".equals(code)) {
      sendPrecheckResult(buildPrecheckMap(true, getCarrierName(), ""));
      // 环境检测通过后预热授权页
      prewarmLoginPage();
      return;
    }
    if (loginResult != null) {
      if ("600001".equals(code)) {
        return;
      }
      if ("600000".equals(code)) {
        // ret cannot be null here, because a null ret produces code "" and never matches "600000".
        authHelper.quitLoginPage();
        completeLogin(buildResultMap("token", ret.getToken(), code, ""));
      }
    }
  }

  /**
   * A pending check always ends here, with the message falling back to the code: code "X" with an
   * empty message gives msg "X". Otherwise a pending login gets its page closed, and 700000,
   * 700001 and all other codes map to cancelled, switched and failed.
   */
  public void onTokenFailedResult(@Nullable TokenRet ret) {
    String code = ret == null ? "" : orEmpty(ret.getCode());
    String msg = ret == null ? "" : orEmpty(ret.getMsg());
    if (precheckResult != null) {
      // 环境检测失败：把 SDK 的错误码与信息带回 Dart 层
      Map<String, Object> res = buildPrecheckMap(false, "", msg.isEmpty() ? code : msg);
      // Only failed check replies carry a "code" key, so Dart can tell SDK failures apart from the
      // local messages.
      res.put("code", code);
      sendPrecheckResult(res);
      return;
    }
    if (loginResult == null) {
      return;
    }
    authHelper.hideLoginLoading();
    authHelper.quitLoginPage();
    if ("700000".equals(code)) {
      completeLogin(buildResultMap("cancelled", null, code, msg));
    } else if ("700001".equals(code)) {
      completeLogin(buildResultMap("switched", null, code, msg));
    } else {
      completeLogin(buildResultMap("failed", null, code, msg));
    }
  }

  /**
   * 结束登录等待并回传结果；结果为 action 或 switched 时预热授权页。
   */
  public void completeLogin(Map<String, Object> result) {
    // The field is cleared before replying, so a second callback arriving for the same login finds
    // nothing pending and cannot answer the channel twice. The config callback is unregistered
    // even when nothing was pending.
    Result pending = loginResult;
    loginResult = null;
    context.unregisterComponentCallbacks(configChangeCallbacks);
    if (pending == null) {
      return;
    }
    PhoneNumberAuthHelper helper = authHelper;
    if (helper != null) {
      // 解除 UI 点击回调，避免结果回传后再次触发
      helper.setUIClickListener((uiCode, c, json) -> {
      });
      Object outcome = result.get("outcome");
      // Only the "action" and "switched" outcomes warm the page up again; token, failed and
      // cancelled results do not.
      if ("action".equals(outcome) || "switched".equals(outcome)) {
        prewarmLoginPage();
      }
    }
    pending.success(result);
  }

  /**
   * 把 overlays 中的图片注册为授权页的自定义视图。
   * frame 为 [x, y, width, height]（dp）；带 action 的图片被点击时以该 action 结束登录。
   */
  public void addOverlays(MethodCall call) {
    // A non-list argument registers nothing. Items that are not maps, or whose image does not
    // decode, are skipped without using up an index, so view ids stay consecutive:
    // "pulse_overlay_0", "pulse_overlay_1", and so on.
    Object overlaysArg = call.argument("overlays");
    if (!(overlaysArg instanceof java.util.List)) {
      return;
    }
    int index = 0;
    for (Object item : (java.util.List<?>) overlaysArg) {
      if (!(item instanceof Map)) {
        continue;
      }
      Map<?, ?> overlay = (Map<?, ?>) item;
      Drawable image = decodeDrawable(overlay.get("image"));
      if (image == null) {
        continue;
      }
      // A missing or malformed frame gives all zeros, which makes a 0×0 view at the top-left
      // corner.
      double[] frame = parseFrame(overlay.get("frame"));
      ImageView view = new ImageView(context);
      view.setImageDrawable(image);
      view.setScaleType(ImageView.ScaleType.FIT_XY);
      // Frame values are in dp. For example, [16, 100, 328, 48] at density 2.0 gives margins 32
      // and 200 and a size of 656×96 px.
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
          dpToPx(frame[2]), dpToPx(frame[3]));
      lp.leftMargin = dpToPx(frame[0]);
      lp.topMargin = dpToPx(frame[1]);
      view.setLayoutParams(lp);
      // 首张图片在屏幕上的纵坐标对齐到 topMargin
      if (index == 0) {
        // Only the first overlay that registers is aligned. Its on-screen top is forced to match
        // its requested topMargin even if the SDK's layout pushes it down, for instance below
        // bars.
        alignView(view, lp.topMargin);
      }
      Object action = overlay.get("action");
      com.mobile.auth.gatewayauth.AuthRegisterViewConfig.Builder config =
          new com.mobile.auth.gatewayauth.AuthRegisterViewConfig.Builder()
              .setView(view)
              .setRootViewId(0);
      if (action instanceof String && !((String) action).isEmpty()) {
        String actionName = (String) action;
        // Only overlays with a non-empty action string get a tap handler. Tapping one ends the
        // login with outcome "action".
        config.setCustomInterface(c -> onOverlayTapped(actionName, c));
      }
      authHelper.addAuthRegistViewConfig("pulse_overlay_" + index, config.build());
      index++;
    }
  }

  /**
   * 在下一次绘制前，把 view 在屏幕上的纵坐标对齐到 targetTop（像素）。
   */
  public static void alignView(final View view, final int targetTop) {
    alignViewOnPreDraw(view, targetTop, /* adjustAncestors= */ true);
  }

  // 先尝试收缩祖先的上边距、BELOW 依赖或上内边距；做不到时放开裁剪并整体平移 content 下的子视图
  public static void alignViewOnPreDraw(
      final View view, final int targetTop, final boolean adjustAncestors) {
    // A one-shot listener that removes itself first. It measures the offset between the view's
    // screen top and the target, ignoring any translation already applied, and tolerates 1 px. The
    // first pass may change an ancestor's layout, then skips this frame and schedules one more
    // pass that can only translate. As a fallback, clipping is turned off up the chain and content
    // is shifted by −delta.
    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        final View content = findDirectContentChild(view);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Subtracting the existing translation keeps repeated passes idempotent. A view drawn at
        // y=200 with translation −60 and target 200 gives 200+60−200 = 60, which sets the same −60
        // again.
        final int delta = location[1] - Math.round(content.getTranslationY()) - targetTop;
        if (Math.abs(delta) <= 1) {
          return true;
        }
        if (adjustAncestors && tryAdjustAncestors(view, content, delta)) {
          alignViewOnPreDraw(view, targetTop, /* adjustAncestors= */ false);
          // Returning false cancels this draw, so the frame is not shown at the old position
          // before the re-layout.
          return false;
        }
        for (ViewParent parent = content.getParent();
             parent instanceof ViewGroup;
             parent = parent.getParent()) {
          ViewGroup group = (ViewGroup) parent;
          // Clipping is disabled so that content shifted upward is not cut off by ancestor bounds
          // or padding.
          group.setClipChildren(false);
          group.setClipToPadding(false);
        }
        // For example, a view at y=260 with a target of 200 gives delta 60, and translationY −60
        // lifts the whole content by 60 px.
        content.setTranslationY(-delta);
        return false;
      }
    });
  }

  /**
   * Walks up to the child whose parent has the id android.R.id.content. If no such ancestor
   * exists, it returns the immediate parent, or the view itself when there is no parent.
   */
  public static View findDirectContentChild(View view) {
    View current = view;
    while (current.getParent() instanceof View) {
      View parent = (View) current.getParent();
      if (parent.getId() == android.R.id.content) {
        return current;
      }
      current = parent;
    }
    return view.getParent() instanceof View ? (View) view.getParent() : view;
  }

  /**
   * Walks from startView's parent up to contentView and applies the first change that works, one
   * per call. First it shrinks a positive top margin on a parent with top > 0; then it removes a
   * RelativeLayout BELOW rule; then it cuts the grandparent's top padding. A fixed height grows by
   * delta so the bottom edge stays put.
   */
  public static boolean tryAdjustAncestors(View startView, View contentView, int delta) {
    View child = startView;
    View parent = child.getParent() instanceof View ? (View) child.getParent() : null;
    while (parent != null) {
      ViewGroup.LayoutParams lp = parent.getLayoutParams();
      if (parent.getTop() > 0 && lp instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
        if (margins.topMargin > 0) {
          // Clamped at zero. For example, topMargin 80 with delta 60 gives 20, and with delta 100
          // gives 0.
          margins.topMargin = Math.max(0, margins.topMargin - delta);
          if (margins.height > 0) {
            margins.height += delta;
          }
          parent.setLayoutParams(margins);
          return true;
        }
      }
      if (parent.getTop() > 0 && lp instanceof RelativeLayout.LayoutParams) {
        RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) lp;
        if (relative.getRule(RelativeLayout.BELOW) != 0) {
          relative.removeRule(RelativeLayout.BELOW);
          if (relative.height > 0) {
            relative.height += delta;
          }
          parent.setLayoutParams(relative);
          return true;
        }
      }
      if (parent.getParent() instanceof ViewGroup) {
        ViewGroup insetParent = (ViewGroup) parent.getParent();
        if (insetParent.getPaddingTop() > 0) {
          insetParent.setPadding(
              insetParent.getPaddingLeft(),
              Math.max(0, insetParent.getPaddingTop() - delta),
              insetParent.getPaddingRight(),
              insetParent.getPaddingBottom());
          return true;
        }
      }
      child = parent;
      // The walk stops once contentView itself has been examined, or when the chain leaves the
      // View hierarchy.
      parent = child == contentView || !(child.getParent() instanceof View)
          ? null
          : (View) child.getParent();
    }
    return false;
  }

  /**
   * 叠加图片点击：切回主线程，以 action 结束登录。
   */
  public void onOverlayTapped(String action, Context c) {
    mainHandler.post(() -> dispatchAction(action));
  }

  /**
   * Goes through finishLoginWith, so the page is closed and the checkbox state is attached, and
   * completeLogin then warms the page up because the outcome is "action".
   */
  public void dispatchAction(String action) {
    Map<String, Object> res = buildResultMap("action", null, "", "");
    res.put("action", action);
    finishLoginWith(res);
  }

  @Nullable
  public Drawable decodeDrawable(@Nullable Object bytes) {
    // Only raw byte arrays are accepted. Bytes that BitmapFactory cannot decode give null, and
    // callers then use their fallback (solid colour, capsule, or skipping the overlay).
    if (!(bytes instanceof byte[])) {
      return null;
    }
    byte[] data = (byte[]) bytes;
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    if (bitmap == null) {
      return null;
    }
    return new BitmapDrawable(context.getResources(), bitmap);
  }

  public static double[] parseFrame(@Nullable Object raw) {
    // [x, y, width, height]；不是 4 个元素的列表时全部为 0
    double[] f = new double[4];
    if (raw instanceof java.util.List) {
      java.util.List<?> list = (java.util.List<?>) raw;
      if (list.size() == 4) {
        for (int i = 0; i < 4; i++) {
          Object v = list.get(i);
          // Non-numeric entries become 0, so [10, null, 200, 40] gives {10, 0, 200, 40}.
          f[i] = v instanceof Number ? ((Number) v).doubleValue() : 0;
        }
      }
    }
    return f;
  }

  public static double getDoubleArg(MethodCall call, String key, double def) {
    Object value = call.argument(key);
    return value instanceof Number ? ((Number) value).doubleValue() : def;
  }

  public static int getIntArg(MethodCall call, String key, int def) {
    Object value = call.argument(key);
    // Goes through longValue because ARGB values above the int range, such as 0xFF7C5CFF, can
    // arrive as Long. The cast keeps the low 32 bits, which are the same colour bits as a negative
    // int.
    return value instanceof Number ? (int) ((Number) value).longValue() : def;
  }

  public static String getStringArg(MethodCall call, String key) {
    Object value = call.argument(key);
    // A missing argument becomes "", and any non-string value is passed through toString.
    return value == null ? "" : value.toString();
  }

  public static String orEmpty(@Nullable String value) {
    return value == null ? "" : value;
  }

  /** dp 转像素，四舍五入。 */
  public int dpToPx(double dp) {
    // For example, 15 dp at density 3.0 gives 45 px.
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        (float) dp,
        context.getResources().getDisplayMetrics()));
  }

  public String getCarrierName() {
    // Runtime exceptions from the SDK are caught here, so a carrier lookup failure gives an empty
    // carrier name instead of breaking the successful check reply.
    try {
      return orEmpty(authHelper.getCurrentCarrierName());
    } catch (RuntimeException e) {
      return "";
    }
  }

  /**
   * 预热授权页；预热自身的结果回调不做处理。
   */
  public void prewarmLoginPage() {
    authHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
      @Override
      public void onTokenSuccess(String vendor) {
      }

      @Override
      public void onTokenFailed(String vendor, String json) {
      }
    });
  }

  public void finishLoginWith(Map<String, Object> result) {
    // Unlike completeLogin, this closes the page and records the checkbox state. It acts only
    // while a login is pending and the helper exists.
    if (loginResult != null && authHelper != null) {
      // 带回关闭时的勾选状态，供下一次登录延续
      result.put("privacyChecked", authHelper.queryCheckBoxIsChecked());
      authHelper.quitLoginPage();
      completeLogin(result);
    }
  }

  public void sendPrecheckResult(Map<String, Object> result) {
    // Cleared before replying, so each check reply is sent at most once.
    Result pending = precheckResult;
    precheckResult = null;
    if (pending != null) {
      pending.success(result);
    }
  }

  public static Map<String, Object> buildPrecheckMap(boolean available, String carrier, String msg) {
    Map<String, Object> res = new HashMap<>();
    res.put("available", available);
    res.put("carrier", carrier);
    res.put("msg", msg);
    return res;
  }

  public static Map<String, Object> buildResultMap(
      String outcome, @Nullable String token, String code, String msg) {
    Map<String, Object> res = new HashMap<>();
    res.put("outcome", outcome);
    // The token is null for every outcome except "token", and the key is always present.
    res.put("token", token);
    res.put("code", code);
    res.put("msg", msg);
    return res;
  }

  /**
   * Besides building the config, this writes the static colours, the status-bar flag and
   * BACKGROUND_DRAWABLE. startLogin calls it before getLoginToken, so styleAuthPageWindow reads
   * this login's values when the page activity starts.
   */
  public AuthUIConfig buildAuthUiConfig(MethodCall call) {
    int backgroundColor = getIntArg(call, "backgroundColor", Color.WHITE);
    int textColor = getIntArg(call, "textColor", 0xFF111111);
    int mutedColor = getIntArg(call, "mutedColor", 0xFF888888);
    int primaryColor = getIntArg(call, "primaryColor", 0xFF7C5CFF);
    // 登录按钮文字色，默认白色
    int loginBtnTextColor = getIntArg(call, "buttonTextColor", Color.WHITE);

    Object light = call.argument("lightStatusBar");
    // Only an explicit false selects light icons; a missing or null value keeps the dark-icon
    // default.
    boolean lightStatusBar = !Boolean.FALSE.equals(light);

    // 记下页面配色，供授权页窗口使用
    PAGE_BACKGROUND_COLOR = backgroundColor;
    TEXT_COLOR = textColor;
    LIGHT_STATUS_BAR = lightStatusBar;

    double[] frame = parseFrame(call.argument("numberFrame"));
    double[] loginBtnFrame = parseFrame(call.argument("loginButtonFrame"));
    double[] privacyFrame = parseFrame(call.argument("privacyFrame"));
    // Fractional sizes are rounded, so 27.6 gives 28.
    int numberFontSize = (int) Math.round(getDoubleArg(call, "numberFontSize", 28));
    int checkBoxSize = (int) Math.round(getDoubleArg(call, "checkBoxSize", 18));
    double screenWidth = getDoubleArg(call, "screenWidth", 360);
    // 竖屏；API 26 上改为跟随下层 Activity 的方向
    final int orientation = Build.VERSION.SDK_INT == Build.VERSION_CODES.O
        ? ActivityInfo.SCREEN_ORIENTATION_BEHIND
        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    // 全屏布局；浅色状态栏时使用深色状态栏图标，API 26+ 导航栏图标同样改为深色
    int systemUIFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    if (lightStatusBar) {
      systemUIFlag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        systemUIFlag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
    }

    // 自定义授权页背景
    BACKGROUND_DRAWABLE = decodeDrawable(call.argument("backgroundImage"));
    // 登录按钮背景：未传图片时用主色圆角矩形
    Drawable loginBackground = decodeDrawable(call.argument("loginButtonImage"));
    if (loginBackground == null) {
      GradientDrawable capsule = new GradientDrawable();
      capsule.setColor(primaryColor);
      capsule.setCornerRadius(dpToPx(15));
      loginBackground = capsule;
    }
    // 号码垂直居中于 numberFrame：偏移 = frameY + frameH/2 - fontSize * 0.6
    int numberOffsetY = (int) Math.round(frame[1] + frame[3] / 2.0 - numberFontSize * 0.6);
    // 按钮左右边距取 loginButtonFrame 的 x
    int loginBtnMargin = (int) Math.round(Math.max(0, loginBtnFrame[0]));
    // 协议区左右边距取两侧空白中较小者
    int privacyMargin = (int) Math.round(Math.max(0,
        Math.min(privacyFrame[0], screenWidth - privacyFrame[0] - privacyFrame[2])));

    // When a background image exists, the page background is transparent so the window background
    // set by styleAuthPageWindow shows through.
    AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
        .setScreenOrientation(orientation)
        .setStatusBarColor(Color.TRANSPARENT)
        .setStatusBarUIFlag(systemUIFlag)
        .setLightColor(lightStatusBar)
        .setBottomNavColor(Color.TRANSPARENT)
        .setPageBackgroundDrawable(new ColorDrawable(BACKGROUND_DRAWABLE != null ? Color.TRANSPARENT : PAGE_BACKGROUND_COLOR))
        // 隐藏授权页自身导航栏
        .setNavHidden(true)
        // 去掉进出动画
        .setAuthPageActIn(NO_ANIMATION, NO_ANIMATION)
        .setAuthPageActOut(NO_ANIMATION, NO_ANIMATION)
        .setProtocolAction(PROTOCOL_ACTION)
        .setPackageName(context.getPackageName())
        // 协议页配色跟随页面
        .setWebNavColor(PAGE_BACKGROUND_COLOR)
        .setWebNavTextColor(TEXT_COLOR)
        .setWebViewStatusBarColor(PAGE_BACKGROUND_COLOR)
        // 隐藏 logo
        .setLogoHidden(true)
        // 隐藏 slogan
        .setSloganHidden(true)
        // 隐藏切换其他登录方式
        .setSwitchAccHidden(true)
        // 号码样式
        .setNumberColor(textColor)
        .setNumberSizeDp(numberFontSize)
        .setNumberTypeface(Typeface.DEFAULT_BOLD)
        .setNumFieldOffsetY(numberOffsetY)
        // 登录按钮文案与样式
        .setLogBtnText(getStringArg(call, "loginButtonText"))
        .setLogBtnTextColor(loginBtnTextColor)
        .setLogBtnTextSizeDp((int) Math.round(getDoubleArg(call, "loginButtonFontSize", 16)))
        .setLogBtnTypeface(Typeface.DEFAULT_BOLD)
        // 登录按钮高度
        .setLogBtnHeight((int) Math.round(loginBtnFrame[3]))
        // 登录按钮左右边距与纵向位置
        .setLogBtnMarginLeftAndRight(loginBtnMargin)
        .setLogBtnOffsetY((int) Math.round(loginBtnFrame[1]))
        .setLogBtnBackgroundDrawable(loginBackground)
        // 不显示原生 toast 提示
        .setLogBtnToastHidden(true)
        .setPrivacyState(Boolean.TRUE.equals(call.argument("privacyChecked")))
        .setCheckBoxWidth(checkBoxSize)
        .setCheckBoxHeight(checkBoxSize)
        // 隐私协议条款（位置 + 文案 + 样式）
        .setPrivacyOffsetY((int) Math.round(privacyFrame[1]))
        .setPrivacyMargin(privacyMargin)
        .setPrivacyBefore("我已阅读并同意 ")
        .setAppPrivacyOne(getStringArg(call, "userAgreementName"), getStringArg(call, "userAgreementUrl"))
        .setAppPrivacyTwo(getStringArg(call, "privacyPolicyName"), getStringArg(call, "privacyPolicyUrl"))
        .setAppPrivacyColor(mutedColor, primaryColor)
        .setVendorPrivacyPrefix("《")
        .setVendorPrivacySuffix("》")
        .setPrivacyConectTexts(new String[]{"、", "和"})
        .setPrivacyTextSizeDp((int) Math.round(getDoubleArg(call, "privacyFontSize", 12)))
        // 启用协议确认浮层
        .setPrivacyAlertIsNeedShow(true);

    // 协议确认浮层：未传入的参数按页面主题取默认值
    int alertBg = getIntArg(call, "alertBackgroundColor", backgroundColor);
    // A width of 0 or less means the alert width is derived: min(360, screenWidth − 56), so a
    // 360-wide screen gives 304.
    double alertWidthArg = getDoubleArg(call, "alertWidth", 0);
    int alertWidth = alertWidthArg > 0 ? (int) Math.round(alertWidthArg)
        : (int) Math.round(Math.min(360.0, screenWidth - 56.0));
    int alertHeight = (int) Math.round(getDoubleArg(call, "alertHeight", 216));
    // 协议确认按钮背景：未传图片时用主色圆角矩形
    Drawable alertBtnDrawable = decodeDrawable(call.argument("alertButtonImage"));
    if (alertBtnDrawable == null) {
      GradientDrawable alertBtn = new GradientDrawable();
      alertBtn.setColor(primaryColor);
      alertBtn.setCornerRadius(dpToPx(13));
      alertBtnDrawable = alertBtn;
    }
    // 关闭按钮图标，着色为次要文字色
    Drawable closeDrawable = context.getResources()
        .getDrawable(R.drawable.ic_close, null)
        .mutate();
    closeDrawable.setTint(mutedColor);

    // The button width of alertWidth − 44 matches the 22 horizontal margin on each side; for
    // example, 304 gives 260.
    builder.setPrivacyAlertAlignment(Gravity.CENTER)
        .setPrivacyAlertWidth(alertWidth)
        .setPrivacyAlertHeight(alertHeight)
        .setPrivacyAlertCornerRadiusArray(new int[]{22, 22, 22, 22})
        .setPrivacyAlertBackgroundColor(alertBg)
        // 半透明黑色遮罩，点击遮罩关闭浮层
        .setPrivacyAlertMaskColor(Color.BLACK)
        .setPrivacyAlertMaskAlpha(0.45f)
        .setTapPrivacyAlertMaskCloseAlert(true)
        .setPrivacyAlertTitleContent("请阅读并同意相关协议")
        .setPrivacyAlertTitleTextSize(18)
        .setPrivacyAlertTitleTypeface(Typeface.DEFAULT_BOLD)
        .setPrivacyAlertTitleColor(textColor)
        .setPrivacyAlertTitleBackgroundColor(alertBg)
        .setPrivacyAlertTitleAlignment(Gravity.CENTER)
        .setPrivacyAlertTitleOffsetY(24)
        .setPrivacyAlertBefore("继续操作前，请确认你已阅读并同意")
        .setPrivacyAlertEnd("。")
        .setPrivacyAlertContentTextSize(13)
        // 正文：协议名用主色，其余文字用次要色
        .setPrivacyAlertContentBaseColor(mutedColor)
        .setPrivacyAlertContentColor(primaryColor)
        .setPrivacyAlertContentBackgroundColor(alertBg)
        .setPrivacyAlertContentAlignment(Gravity.CENTER)
        .setPrivacyAlertContentHorizontalMargin(22)
        .setPrivacyAlertContentVerticalMargin(14)
        .privacyAlertProtocolLineSpaceDp(5)
        .setPrivacyAlertBtnContent("同意并登录")
        .setPrivacyAlertBtnTextSize(15)
        .setPrivacyAlertBtnTypeface(Typeface.DEFAULT_BOLD)
        .setPrivacyAlertBtnTextColor(loginBtnTextColor)
        .setPrivacyAlertBtnBackgroundImgDrawable(alertBtnDrawable)
        .setPrivacyAlertBtnWidth(alertWidth - 44)
        .setPrivacyAlertBtnHeigth(46)
        .setPrivacyAlertBtnHorizontalMargin(22)
        .setPrivacyAlertBtnVerticalMargin(18)
        .setPrivacyAlertCloseBtnShow(true)
        .setPrivacyAlertCloseImagDrawable(closeDrawable)
        .setPrivacyAlertCloseScaleType(ImageView.ScaleType.CENTER)
        .setPrivacyAlertCloseImgWidth(30)
        .setPrivacyAlertCloseImgHeight(30);

    Drawable checkedImg = decodeDrawable(call.argument("checkedImage"));
    Drawable uncheckedImg = decodeDrawable(call.argument("uncheckedImage"));
    // Custom checkbox images apply only as a pair. If either one fails to decode, both keep the
    // SDK's defaults.
    if (checkedImg != null && uncheckedImg != null) {
      builder.setCheckedImgDrawable(checkedImg)
          .setUncheckedImgDrawable(uncheckedImg);
    }

    return builder.create();
  }
}
