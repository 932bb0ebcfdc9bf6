/*
 * Builds a loading dialog from the jydialog_progress layout with an animated image and returns it
 * unshown, for the caller to display and dismiss.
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

public class JyBaseDialog {

	public static Dialog createLoadingDialog(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.jydialog_progress, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view_jy);
		ImageView img =(ImageView)v.findViewById(R.id.img_jy);
		
		// 加载动画
		Animation anim=AnimationUtils.loadAnimation(context, R.anim.set_progress);
		img.startAnimation(anim);
		
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		// setCancelable(false) blocks both the back key and touches outside, so only a dismiss()
		// call from code closes it.
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		// Only the dialog_view_jy view becomes the content, and it fills the dialog window in both
		// directions.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

}
