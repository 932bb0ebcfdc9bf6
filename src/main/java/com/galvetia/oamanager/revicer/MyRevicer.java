/*
 * Handles JPush broadcasts. It logs custom messages, and when one exact alert text arrives it
 * clears saved preferences and exits. A notification tap opens the login screen, or the message or
 * home screen.
 */
package com.galvetia.oamanager.revicer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.galvetia.oamanager.HomeActivity;
import com.galvetia.oamanager.LoginActivity;
import com.galvetia.oamanager.MessageActivity;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanger.constant.Constant;

public class MyRevicer extends BroadcastReceiver {
	public static final String TAG = "MyRevicer";
	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction());

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// 注册ID的广播不做处理
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			
			System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			System.out.println("收到了通知");
			String content = bundle.getString(JPushInterface.EXTRA_ALERT);
			// Only an exact match of this alert text triggers the wipe. The preferences are
			// cleared before System.exit because nothing after exit runs.
			if (content.equals("您的账号已在其他设备登录！")) {
				PrefUtils.clear(context);
				System.exit(0);
			}
			
			
			
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			
			// An empty stored userId sends the tap to login; empty is also the default when none
			// is saved.
			if(PrefUtils.getString("userId", "", context).equals("")){
				System.out.println("用户点击打开了通知");
				Intent i = new Intent(context,LoginActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context,
				// which is not an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}else{
				System.out.println("用户点击打开了通知");
				Intent i;
				// The static flag Constant.isMessage picks MessageActivity over HomeActivity, and
				// either target gets isMessage=true.
				if(Constant.isMessage){
					i = new Intent(context,MessageActivity.class);
				}else{
					i = new Intent(context,HomeActivity.class);
				}
				i.putExtra("isMessage", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
			
				
		
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

}
