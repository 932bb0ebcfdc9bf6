package com.galvetia.oamanager.revicer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galvetia.oamanager.HomeActivity;
import com.galvetia.oamanager.LoginActivity;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanger.constant.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class MyRevicerTest {

	@Test
	public void openedNotificationGoesToLoginWithoutUserAndHomeWithUser() {
		Application app = RuntimeEnvironment.getApplication();
		Constant.isMessage = false;
		PrefUtils.clear(app);
		new MyRevicer().onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		PrefUtils.putString("userId", "3", app);
		new MyRevicer().onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isMessage", false));
	}
}
