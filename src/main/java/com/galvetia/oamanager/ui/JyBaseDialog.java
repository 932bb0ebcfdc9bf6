package com.galvetia.oamanager.ui;

import android.app.Dialog;
import android.content.Context;

import com.galvetia.oamanager.R;

public class JyBaseDialog {

	/**
	 * This builds a loading dialog with a running animation but does not show it; callers show and
	 * dismiss it themselves.
	 */
	public static Dialog createLoadingDialog(Context context) {
		return BaseDialog.create(context, R.layout.jydialog_progress, R.id.dialog_view_jy, R.id.img_jy);
	}

}
