/*
 * Checks what LoginSessionRecovery.show does with the token-expired code. Each test first builds
 * ZLPlayerActivity, whose onCreate calls FennoLorSDK.init and so sets mContext and mAccountInfo.
 * The tests expect the logged-in flag to be cleared and the token removed while the account's
 * other fields stay. Then an error dialog shows, and its button dismisses the dialog, finishes the
 * open SDK screens and starts ZLLoginActivity with the saved nickname. A missing account or a
 * finished or null current activity must not break this.
 */
package com.fennolor.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.res.R;
import com.fennolor.sdk.util.AccountSaveInfo;
import com.seldenia.ZLPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionRecoveryTest {
	private static final String EXPIRED = "info_msg_token_outofdate";

	private final Application app = RuntimeEnvironment.getApplication();

	private static Map<String, String> savedAccount() {
		Map<String, String> account = new HashMap<String, String>();
		account.put("nickname", "hero");
		account.put("token", "t-123");
		account.put("userid", "1001");
		return account;
	}

	private boolean isLogined() {
		// The default true means a missing flag reads as logged in, so a false result proves that
		// false was written.
		return app.getSharedPreferences("fennolor_account", 0).getBoolean("is_logined", true);
	}

	private static Intent pressSignInAgain(Activity game) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Button) dialog.findViewById(R.id.button_sure)).performClick();
		assertFalse(dialog.isShowing());
		// The login screen is started from the game activity, which is the SDK's mContext.
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void expiredSessionClearsTokenAndReopensLoginWithNickname() {
		Activity game = Robolectric.buildActivity(ZLPlayerActivity.class).setup().get();
		FennoLorSDK.mAccountInfo.saveAccountInfo("fennolor", savedAccount());
		FennoLorSDK.mAccountInfo.setIsLogined(true);
		// ZLLoginActivity adds itself to FennoLorSDK.activitys, so the test can see whether the
		// button finishes it.
		Activity openLogin = Robolectric.buildActivity(ZLLoginActivity.class).setup().get();

		LoginSessionRecovery.show(EXPIRED);

		assertFalse(isLogined());
		// A new AccountSaveInfo reads the same preferences file, so this checks what was stored,
		// not what one object holds.
		AccountSaveInfo saved = new AccountSaveInfo(app);
		Map<String, String> expected = savedAccount();
		expected.remove("token");
		assertEquals(expected, saved.getAccountMap(saved.getCurAccount()));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.info_msg_token_outofdate),
		             ((TextView) dialog.findViewById(R.id.txt_error)).getText().toString());
		Button button = (Button) dialog.findViewById(R.id.button_sure);
		assertEquals("Sign In Again", button.getText().toString());
		// The expected width is 180 dp in pixels, truncated: at density 1.5 that is 270.
		assertEquals((int) (180 * app.getResources().getDisplayMetrics().density),
		             button.getLayoutParams().width);

		Intent login = pressSignInAgain(game);
		assertTrue(openLogin.isFinishing());
		assertEquals(ZLLoginActivity.class.getName(), login.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ZLLoginActivity.class, login).setup().get();
		assertEquals("hero", ((EditText) screen.findViewById(R.id.txt_username)).getText().toString());
	}

	@Test
	public void noSavedAccountKeepsUsernameEmptyAndSavesNothing() {
		Activity game = Robolectric.buildActivity(ZLPlayerActivity.class).setup().get();

		LoginSessionRecovery.show(EXPIRED);

		assertNull(FennoLorSDK.mAccountInfo.getCurAccount());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// With no saved account, the extra is expected to be an empty string, not null.
		assertEquals("", pressSignInAgain(game).getStringExtra("username"));
	}

	@Test
	public void withoutCurrentActivityStateIsClearedAndNoDialogShows() {
		Activity game = Robolectric.buildActivity(ZLPlayerActivity.class).setup().get();
		FennoLorSDK.mAccountInfo.saveAccountInfo("fennolor", savedAccount());
		FennoLorSDK.mAccountInfo.setIsLogined(true);
		// Finishing the game makes checkCurContext false while mContext still points at it; the
		// state is still expected to be cleared.
		game.finish();

		LoginSessionRecovery.show(EXPIRED);
		assertFalse(isLogined());
		assertFalse(FennoLorSDK.mAccountInfo.getAccountMap(FennoLorSDK.mAccountInfo.getCurAccount())
		  .containsKey("token"));
		FennoLorSDK.mContext = null;
		LoginSessionRecovery.show(EXPIRED);
		// No dialog may show, either for the finished activity or for a null mContext.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void errorDescriptionsComeFromStringResources() {
		Robolectric.buildActivity(ZLPlayerActivity.class).setup();
		assertEquals(app.getString(R.string.info_msg_network_timeout),
		             ErrorConstant.GetErrorDesc("info_msg_network_timeout"));
		// An unknown code has no string id, so getIdentifier returns 0 and errcode_unknown is
		// used.
		assertEquals(app.getString(R.string.errcode_unknown), ErrorConstant.GetErrorDesc("no_such_code"));
	}
}
