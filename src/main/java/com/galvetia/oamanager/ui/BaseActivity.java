/*
 * Base activity that stores the latest created instance in a static field and keeps one loading
 * dialog slot shared by two dialog styles. It dismisses the dialog on destroy and forces portrait
 * on resume unless landscape was requested.
 */
package com.galvetia.oamanager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class BaseActivity extends Activity {
	
	
	
	/**
	 * Every onCreate overwrites this, so it holds the most recently created subclass instance,
	 * which is not necessarily the visible one.
	 */
	public static BaseActivity activity;
	public Dialog mLoading ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}
	
	//集银动画
	public void showJyDialog(){
		closeJyDialog();// 先关掉还在显示的dialog
		mLoading = JyBaseDialog.createLoadingDialog(this);
		mLoading.show();
	}
	
	public void closeJyDialog() {
		if( mLoading!=null ){
			mLoading.dismiss();
			mLoading = null;
		}
		
	}
	
	
	/**
	 * 显示dialog,在子类请求数据开始调用
	 */
	public void showDialog() {
		if (mLoading==null) {
			mLoading = BaseDialog.createLoadingDialog(this);
			mLoading.show();
		}
		mLoading.show();
	}
	
	
	/**
	 * 关闭dialog,在子类请求返回数据时调用
	 */
	public void closeDialog() {
		// Unlike closeJyDialog, this keeps the reference, so a later showDialog shows the same
		// dialog again instead of building a new one.
		if( mLoading!=null && mLoading.isShowing() ){
			mLoading.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDialog();
		closeJyDialog();
	}
	
	@Override
	protected void onResume() {
		/**
		 * 设置为竖屏
		 */
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onResume();
	}
}
