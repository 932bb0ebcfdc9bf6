/*
 * Builds a loading dialog whose image spins with the set_progress animation. The dialog cannot be
 * cancelled with the back key, and it is returned unshown for the caller to show and dismiss.
 */
package com.galvetia.oamanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvetia.oamanager.R;

public class BaseDialog {

	/**
	 * 创建加载中的对话框,带旋转动画;不显示,由调用者show和dismiss。
	 */
	public static Dialog createLoadingDialog(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_progress, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) v.findViewById(R.id.img);

		// 加载动画
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.set_progress);
		// The animation starts on the image before the dialog is shown, so it is already running
		// when the view appears.
		img.startAnimation(anim);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		// The content view fills the dialog window in both directions.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

}
