/*
 * Robolectric tests of the number login plugin, driven through its channel with RecordingResult.
 * prepare checks the environment against the secret and the SIM operator. login makes the auth SDK
 * start LoginAuthActivity; the test then builds that page itself from the started intent. Each way
 * of ending the page (button, back, an overlay action, dismiss or a night mode change) must give
 * exactly one answer to the pending login call. The fields app, main, login, pageController and
 * page hold the current test's objects; call and open run the main looper after sending, so both
 * immediate and posted answers are recorded.
 */
package com.lanridex.pulse_number_auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenlelor.yuwan.MainActivity;
import com.fenlelor.yuwan.RecordingResult;
import com.mobile.auth.gatewayauth.LoginAuthActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NumberAuthPluginTest {
  private Application app;
  private Activity main;
  private RecordingResult login;
  private ActivityController<LoginAuthActivity> pageController;
  private LoginAuthActivity page;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // A non-empty SIM operator is set before the activity starts, so by default prepare finds a
    // usable environment.
    sim("46001");
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void prepareAnswersTheEnvironmentCheck() {
    // A blank secret is answered at once, before the SDK could answer anything.
    RecordingResult blank = RecordingResult.send(main, NumberAuthPlugin.CHANNEL_NAME, "prepare", "secret", " ");
    assertEquals(Map.of("available", false, "carrier", "", "msg", "未配置方案密钥"), answer(blank));
    assertEquals(Map.of("available", true, "carrier", "CUCC", "msg", ""), answer(call("prepare", "secret", "k")));

    // The first check is left unanswered while the second runs; the first is then answered with
    // the superseded message and only the second reports the real result.
    RecordingResult first = RecordingResult.send(main, NumberAuthPlugin.CHANNEL_NAME, "prepare", "secret", "k");
    RecordingResult second = call("prepare", "secret", "k");
    assertEquals("已被新的检测替代", answer(first).get("msg"));
    assertEquals(true, answer(second).get("available"));

    // An empty operator makes the SDK fail; its message is passed through and the map gains a code
    // key.
    sim("");
    assertEquals(Map.of("available", false, "carrier", "", "msg", "no SIM card or unknown operator",
        "code", "600902"), answer(call("prepare", "secret", "k")));
  }

  @Test
  public void loginFailsWithoutAReadyEnvironment() {
    // An empty secret leaves no ready environment, so login is answered at once with the message
    // asking to run the check first.
    call("prepare", "secret", "");
    assertEquals("请先完成环境检测", answer(call("login")).get("msg"));
    sim("");
    // This time the secret is set but the SIM is missing, so login fails with outcome failed and
    // the SDK's code.
    call("prepare", "secret", "k");
    Map<?, ?> failed = answer(call("login"));
    assertEquals(List.of("failed", "600902"), List.of(failed.get("outcome"), failed.get("code")));
  }

  @Test
  public void loginShowsThePageAndAnswersTheTokenOnce() {
    // Colours are sent as ARGB longs and frames as [left, top, width, height]; the overlay's image
    // is PNG bytes.
    open("loginButtonText", "一键登录", "buttonTextColor", 0xFF00FF00L, "textColor", 0xFF223344L,
        "privacyChecked", true, "loginButtonFrame", List.of(24, 300, 312, 48),
        "overlays", List.of(Map.of("image", png(), "frame", List.of(10, 40, 30, 20))));
    assertEquals("一键登录", page.loginButton.getText().toString());
    // The int literal 0xFF00FF00 equals the low 32 bits of the long that was sent.
    assertEquals(0xFF00FF00, page.loginButton.getCurrentTextColor());
    assertEquals(0xFF223344, page.number.getCurrentTextColor());
    RelativeLayout.LayoutParams button = (RelativeLayout.LayoutParams) page.loginButton.getLayoutParams();
    // From the frame [24, 300, 312, 48] the check expects leftMargin 24, topMargin 300 and height
    // 48.
    assertEquals(List.of(24, 300, 48), List.of(button.leftMargin, button.topMargin, button.height));
    assertTrue(page.checkBox.isChecked());
    ImageView overlay = overlays().get(0);
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
    assertEquals(List.of(10, 40, 30, 20), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
    // Width 3 shows that the overlay shows the bitmap decoded from png().
    assertEquals(3, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getWidth());

    assertTrue("the page being shown answers nothing", login.kinds.isEmpty());
    // A second login while the page is shown is refused with busy, and the first login call stays
    // pending.
    assertEquals("busy", call("login").code);
    page.loginButton.performClick();
    idle();
    // The click leads to one answer: outcome token, code 600000, a non-empty token, and the page
    // finishes.
    Map<?, ?> token = answer(login);
    assertEquals(List.of("token", "600000"), List.of(token.get("outcome"), token.get("code")));
    assertFalse(((String) token.get("token")).isEmpty());
    assertTrue(page.isFinishing());
  }

  @Test
  public void backCancelsAndAnUncheckedBoxGivesNoToken() {
    open("privacyChecked", false);
    assertFalse(page.checkBox.isChecked());
    // With the privacy box unchecked, a click on the button produces no answer.
    page.loginButton.performClick();
    idle();
    assertTrue(login.kinds.isEmpty());
    // Back then ends the login as cancelled with code 700000.
    page.onBackPressed();
    idle();
    assertEquals(List.of("cancelled", "700000"), List.of(answer(login).get("outcome"), answer(login).get("code")));
    assertTrue(page.isFinishing());
  }

  @Test
  public void overlayActionAndDismissEndTheLogin() {
    open("privacyChecked", true, "overlays", List.of(
        Map.of("image", png(), "frame", List.of(0, 0, 10, 10)),
        Map.of("image", png(), "frame", List.of(0, 20, 10, 10), "action", "wechat")));
    // performClick returns false when no click listener is set, so an overlay without an action
    // ignores taps.
    assertFalse("an overlay without action is not tappable", overlays().get(0).performClick());
    overlays().get(1).performClick();
    idle();
    Map<?, ?> action = answer(login);
    // Tapping the action overlay answers its action name and whether the privacy box was checked.
    assertEquals(List.of("action", "wechat", true),
        List.of(action.get("outcome"), action.get("action"), action.get("privacyChecked")));
    assertTrue(page.isFinishing());

    // A new login; dismiss itself answers success with null, and the pending login is answered
    // cancelled/dismissed.
    open();
    RecordingResult dismiss = call("dismiss");
    assertEquals("success", dismiss.kind());
    assertNull(dismiss.value);
    assertEquals(List.of("cancelled", "dismissed"), List.of(answer(login).get("outcome"), answer(login).get("code")));
    assertTrue(page.isFinishing());
  }

  @Test
  public void nightModeChangeCancelsTheLogin() {
    open();
    // A copy of the current configuration, so only the fields changed below differ.
    Configuration config = new Configuration(app.getResources().getConfiguration());
    config.orientation = Configuration.ORIENTATION_LANDSCAPE;
    app.onConfigurationChanged(config);
    idle();
    assertTrue("a change other than night mode keeps the login", login.kinds.isEmpty());
    // XOR with 0x20 | 0x10 swaps the night bits: a uiMode of 0x11 (normal, not night) becomes 0x21
    // (normal, night).
    config.uiMode ^= Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_NIGHT_NO;
    app.onConfigurationChanged(config);
    idle();
    assertEquals(List.of("cancelled", "theme_changed"), List.of(answer(login).get("outcome"), answer(login).get("code")));
    assertTrue(page.isFinishing());
  }

  @Test
  public void pageWindowGetsTheBackgroundAndTransparentBarsOnCreateAndResume() {
    // The background colour arrives as an ARGB long.
    open("backgroundColor", 0xFF123456L);
    Window window = page.getWindow();
    assertEquals(0xFF123456, ((ColorDrawable) shadowOf(window).getBackgroundDrawable()).getColor());
    assertEquals(List.of(Color.TRANSPARENT, Color.TRANSPARENT), List.of(window.getStatusBarColor(), window.getNavigationBarColor()));
    // The window is changed by hand, then pause and resume must restore the background and the
    // transparent status bar.
    window.setBackgroundDrawable(new ColorDrawable(Color.RED));
    window.setStatusBarColor(Color.RED);
    pageController.pause().resume();
    assertEquals(0xFF123456, ((ColorDrawable) shadowOf(window).getBackgroundDrawable()).getColor());
    assertEquals(Color.TRANSPARENT, window.getStatusBarColor());

    // dismiss ends the first page before a second login is opened with a background image.
    call("dismiss");
    open("backgroundImage", png());
    assertTrue(shadowOf(page.getWindow()).getBackgroundDrawable() instanceof BitmapDrawable);
  }

  /** prepare, then login, then creates the page the SDK started. */
  private void open(Object... args) {
    // Every open starts with a successful prepare, because login needs a ready environment.
    call("prepare", "secret", "k");
    login = call("login", args);
    // The page is built from the intent the SDK started on the application, then taken through
    // setup.
    pageController = Robolectric.buildActivity(LoginAuthActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    page = pageController.get();
    idle();
  }

  private List<ImageView> overlays() {
    List<ImageView> images = new ArrayList<>();
    // Every ImageView child of the page body counts, in child order; tests index them in the order
    // the overlays were sent.
    for (int i = 0; i < page.body.getChildCount(); i++) {
      if (page.body.getChildAt(i) instanceof ImageView) {
        images.add((ImageView) page.body.getChildAt(i));
      }
    }
    return images;
  }

  private RecordingResult call(String method, Object... args) {
    // Running the looper right after sending records both answers given at once and answers posted
    // to the main thread.
    RecordingResult result = RecordingResult.send(main, NumberAuthPlugin.CHANNEL_NAME, method, args);
    idle();
    return result;
  }

  private static Map<?, ?> answer(RecordingResult result) {
    // kind() throws unless exactly one answer arrived, so a missing or doubled answer fails the
    // test.
    assertEquals("success", result.kind());
    return (Map<?, ?>) result.value;
  }

  private void sim(String operator) {
    // An empty operator string makes the SIM read as absent.
    shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(operator);
  }

  private static void idle() {
    // Runs only the tasks queued on the main looper up to now.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static byte[] png() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A 3×2 bitmap encoded as PNG gives the image bytes; PNG is lossless, so the quality of 100
    // has no effect.
    Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }
}
