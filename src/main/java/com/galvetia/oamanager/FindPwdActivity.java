/*
 * First step of password recovery: takes a phone number, possibly prefilled from the "phoneNum"
 * extra, and forwards it to SettingActivity. A delete icon appears once the field has text and
 * clears the field when tapped. setMargin restores the field's spacing whenever that icon is
 * hidden.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.DensityUtils;
import com.galvetia.oamanager.util.ToastUtils;

/**
 * 找回密码--输入电话
 * 
 */
public class FindPwdActivity extends BaseActivity {
	private ContainsEmojiEditText etFindPhone;
	/** 删除图标 */
	private ImageView imageFindDelete;
	/** 下一步按钮 */
	private Button btnFindNext;
	private Topbar topbarFind;
	/** 接收过来的电话号码 */
	private String phoneNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		phoneNum = getIntent().getStringExtra("phoneNum");
		initView();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		etFindPhone = (ContainsEmojiEditText) findViewById(R.id.et_find_phone);
		imageFindDelete = (ImageView) findViewById(R.id.image_find_delete);
		btnFindNext = (Button) findViewById(R.id.btn_find_next);
		topbarFind = (Topbar) findViewById(R.id.topbar_find);
		// The prefilled number is set before the watcher is attached, so it does not reveal the
		// delete icon.
		etFindPhone.setText(phoneNum);
		topbarFind.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

			@Override
			public void rightClick() {
			}

			@Override
			public void leftClick() {
				finish();
			}
		});
		etFindPhone.addTextChangedListener(textWatcher);
		setMargin();
		imageFindDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etFindPhone.setText("");
				imageFindDelete.setVisibility(View.GONE);
				setMargin();
			}
		});
		btnFindNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only checks that the text is exactly 11 characters long. The number is passed on
				// with "login" set to false.
				if (etFindPhone.getText().length() == 11) {
					Intent intent = new Intent(FindPwdActivity.this,
							SettingActivity.class);
					intent.putExtra("login", false);
					intent.putExtra("phoneNum", etFindPhone.getText()
							.toString());
					startActivity(intent);
				} else {
					ToastUtils.show(FindPwdActivity.this, "电话号码不合法");
				}
			}
		});

	}

	/**
	 * 设置EditTextView的上下边距
	 */
	private void setMargin() {
		// Applies 17 dp top and bottom margins only while the delete icon is hidden; while the
		// icon is visible the margins are left as they are.
		if (imageFindDelete.getVisibility() == View.GONE) {
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) etFindPhone
					.getLayoutParams();
			layout.setMargins(0, DensityUtils.dp2px(this, 17), 0,
					DensityUtils.dp2px(this, 17));
			etFindPhone.setLayoutParams(layout);
		}
	}

	/**
	 * 监听输入框内容是否改变
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows the icon whenever the text is non-empty but never hides it; only a click on
			// the delete icon hides it again.
			boolean sign = etFindPhone.getText().length() > 0;
			if (sign) {
				imageFindDelete.setVisibility(View.VISIBLE);
			}
		}
	};
}
