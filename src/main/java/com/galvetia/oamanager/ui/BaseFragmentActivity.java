/*
 * FragmentActivity base that owns at most one loading dialog. showDialog replaces it on each call,
 * closeDialog and onDestroy dismiss it, and onResume forces portrait unless landscape was
 * requested.
 */
package com.galvetia.oamanager.ui;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
	
	public Dialog mLoading ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 显示dialog,在子类请求数据开始调用
	 */
	public void showDialog() {
		if( mLoading!=null ){
			mLoading.dismiss();
		}
		// A new dialog is built on each call after the old one is dismissed, so repeated calls
		// never stack two visible loaders.
		mLoading = BaseDialog.createLoadingDialog(this);
		mLoading.show();
		
	}
	
	
	/**
	 * 关闭dialog,在子类请求返回数据时调用
	 */
	public void closeDialog() {
		if( mLoading!=null ){
			mLoading.dismiss();
			mLoading = null;
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDialog();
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
