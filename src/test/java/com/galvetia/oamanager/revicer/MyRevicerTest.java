/*
 * Tests where tapping a push notification leads, by sending the broadcast the receiver declared in
 * the manifest listens for. Logged out, it opens the login screen. Logged in but before Home has
 * run, it opens Home with isMessage set, and Home goes on to the messages. Once Home has run, it
 * opens the messages directly. Each start must carry exactly FLAG_ACTIVITY_NEW_TASK.
 */
package com.galvetia.oamanager.revicer;

import static com.galvetia.oamanager.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galvetia.oamanager.HomeActivity;
import com.galvetia.oamanager.LoginActivity;
import com.galvetia.oamanager.MessageActivity;
import com.galvetia.oamanager.R;
import com.galvetia.oamanager.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class MyRevicerTest {

	@Rule
	public final TestRule fresh = TestServer.fresh();

	/** The push service's broadcast for an opened notification, to the receiver the manifest declares. */
	private static Intent openNotification() {
		// Manifest receivers run when the main looper is idled, which is why the idle call must
		// come before the started activity is read.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf((Application) app()).getNextStartedActivity();
		// assertEquals on the whole flag set means no other flag may be added to
		// FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
		return next;
	}

	@Test
	public void openedNotificationLeadsToLoginOrHomeOrTheMessages() throws Exception {
		// The fresh rule has cleared the preferences, so at this point the app is logged out.
		assertEquals(LoginActivity.class.getName(), openNotification().getComponent().getClassName());
		// logged in, Home not started yet: Home, which opens the messages
		loginAs("4");
		Intent home = openNotification();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isMessage", false));
		// Home is built with the receiver's own intent so that the isMessage extra reaches it.
		MessageActivity messages = follow(open(HomeActivity.class, home), MessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.xlist_message);
		// Waiting for the first message rows also lets the message request finish before the next
		// broadcast is sent.
		waitFor(() -> !rows(list).isEmpty());
		// Home has started: straight to the messages
		assertEquals(MessageActivity.class.getName(), openNotification().getComponent().getClassName());
	}
}
