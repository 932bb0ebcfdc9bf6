/*
 * Checks the login flow against the test server: successful and refused logins, a saved login
 * skipping the form, a first login and a forgotten password going through SettingActivity, and
 * changing the password from Home. Outcomes are read from toasts, the next started activity, the
 * "config" preferences and server.calls. logsIn decides success by whichever comes first, Login
 * finishing or a new toast.
 */
package com.galvetia.oamanager;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvetia.oamanager.util.PrefUtils;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** Logs in with the typed phone and password and tells whether Home opened (else the refusal's toast shows). */
	private boolean logsIn(String phone, String pass) throws Exception {
		// The count before typing lets the wait tell a new toast from any shown earlier.
		int toasts = ShadowToast.shownToastCount();
		LoginActivity login = typeLogin(phone, pass);
		waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		// A refused login leaves Login open, so false means a toast came first.
		return login.isFinishing();
	}

	@Test
	public void seededUserLogsInAndHomeOpens() throws Exception {
		LoginActivity login = typeLogin("13800000003", "123456");
		waitFor(login::isFinishing);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The preferences keep the user id and the phone, but the next line checks that no saved
		// value equals the password.
		assertEquals("3", PrefUtils.getString("userId", "", app()));
		assertEquals("13800000003", PrefUtils.getString("account", "", app()));
		assertFalse(savedValues().contains("123456"));
	}

	/** Everything the app keeps in its preferences. */
	private static java.util.Collection<?> savedValues() {
		// The app's preferences are read from the file named "config" in private mode.
		return app().getSharedPreferences("config", android.content.Context.MODE_PRIVATE).getAll().values();
	}

	@Test
	public void wrongPasswordAndFrozenAccountShowTheirMessageAndStay() throws Exception {
		LoginActivity login = typeLogin("13800000003", "654321");
		assertEquals("用户名或者密码有误！", waitToast());
		login = typeLogin("13800000006", "123456");
		assertEquals("此账号已冻结！", waitToast());
		// The frozen account leaves Login open and saves no userId.
		assertFalse(login.isFinishing());
		assertEquals("", PrefUtils.getString("userId", "", app()));
	}

	@Test
	public void shortPhoneOrPasswordIsRefusedBeforeAnyRequest() throws Exception {
		// A ten-digit phone is refused with the length toast.
		typeLogin("1380000000", "123456");
		assertEquals("请输入11位手机号和至少6位密码", waitToast());
		// A five-character password gets the same toast.
		typeLogin("13800000003", "12345");
		assertEquals("请输入11位手机号和至少6位密码", waitToast());
		// Neither attempt reached the server's login call.
		assertFalse(server.calls.contains("index.php login"));
	}

	@Test
	public void savedLoginSkipsTheLoginScreen() throws Exception {
		loginAs("3");
		LoginActivity login = open(LoginActivity.class);
		// With a userId saved, Login finishes at once and starts Home.
		assertTrue(login.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** Asks SettingActivity for a code, reads it where the SMS stand-in keeps it, and sets the password. */
	private void setPassword(SettingActivity setting, String phone, String pass) throws Exception {
		assertTrue(text(setting, R.id.text_setting_show).contains(phone));
		click(setting, R.id.text_setting_get);
		assertEquals("验证码已发送", waitToast());
		// The code is read from the server's checkcodes for that phone, as if the SMS had arrived.
		type(setting, R.id.et_setting_inputyzm, server.db.checkcodes.get(phone));
		type(setting, R.id.et_setting_pass, pass);
		type(setting, R.id.et_setting_againpass, pass);
		click(setting, R.id.btn_setting_ok);
		// the code's countdown would go on for a minute: end it
		Field time = SettingActivity.class.getDeclaredField("time");
		time.setAccessible(true);
		time.setInt(setting, 0);
	}

	@Test
	public void firstLoginWithoutPasswordGoesThroughSettingThenHome() throws Exception {
		// This account has no password yet, so any text leads Login to Setting instead of a
		// refusal.
		LoginActivity login = typeLogin("13800000007", "anything");
		// peekNextStartedActivity does not take the intent, so follow() can still read it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		SettingActivity setting = follow(login, SettingActivity.class);
		setPassword(setting, "13800000007", "newpass7");
		waitFor(setting::isFinishing);
		assertEquals(HomeActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertEquals("7", PrefUtils.getString("userId", "", app()));
		assertFalse(savedValues().contains("newpass7"));
		// Clearing the preferences removes the saved login, so logsIn goes through the form with
		// the new password.
		PrefUtils.clear(app());
		assertTrue(logsIn("13800000007", "newpass7"));
	}

	@Test
	public void forgottenPasswordIsSetAgainAndOnlyTheNewOneWorks() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et1_login_number, "13800000005");
		// The typed phone goes with the request to FindPwd, which leads to Setting with that
		// number shown.
		click(login, R.id.btn_login_send);
		FindPwdActivity find = follow(login, FindPwdActivity.class);
		click(find, R.id.btn_find_next);
		SettingActivity setting = follow(find, SettingActivity.class);
		setPassword(setting, "13800000005", "fresh555");
		waitFor(setting::isFinishing);
		// After a reset, Setting returns to Login, whereas a first login goes on to Home.
		assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertFalse(logsIn("13800000005", "123456"));
		assertTrue(logsIn("13800000005", "fresh555"));
	}

	@Test
	public void changePasswordChecksInOrderThenLogsOut() throws Exception {
		UpdatePassActivity update = fromHome("4", R.id.text_home_update, UpdatePassActivity.class);
		// Each step is the old, new and repeated password plus the expected toast, and the checks
		// fire in this order.
		String[][] steps = { { "", "", "", "原密码不允许为空" }, { "123456", "", "", "设置密码不允许为空" },
				{ "123456", "abcdefg", "", "确认密码不允许为空" }, { "123456", "abcdefg", "abcdefh", "输入密码不一致" },
				{ "123456", "abc", "abc", "设置的密码不合法" } };
		for (String[] step : steps) {
			type(update, R.id.et_update_oldpass, step[0]);
			type(update, R.id.et_update_newpass, step[1]);
			type(update, R.id.et_update_againpass, step[2]);
			click(update, R.id.btn_update_ok);
			assertEquals(step[3], waitToast());
		}
		// None of the refused steps called set_password.
		assertFalse(server.calls.contains("index.php set_password"));
		// The old field still holds 123456 from the last step, so only the new and repeated
		// passwords are typed.
		type(update, R.id.et_update_newpass, "abcdefg");
		type(update, R.id.et_update_againpass, "abcdefg");
		click(update, R.id.btn_update_ok);
		assertEquals("密码修改成功,请重新登陆", waitToast());
		// A successful change logs the user out: Login starts and userId is emptied.
		Intent next = shadowOf(update).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", PrefUtils.getString("userId", "", app()));
		// The new password now works against the server.
		assertTrue(logsIn("13800000004", "abcdefg"));
	}
}
