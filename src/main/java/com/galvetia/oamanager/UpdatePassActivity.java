/*
 * Lets a signed-in user change the account password. initView wires the top-bar back button to
 * close the screen and the confirm button to a chain of checks. Only when all checks pass does
 * updatePass send the old and new passwords, with the stored account number, in one GET. A success
 * reply, like a reply saying the account is signed in elsewhere, wipes stored preferences and
 * restarts at the login screen in a fresh task, so the user must sign in again. Other replies show
 * a failure toast.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: UpdatePassActivity
 * @Description: 修改密码
 * 
 */
public class UpdatePassActivity extends BaseActivity {

    private ContainsEmojiEditText etOldPass;
    private ContainsEmojiEditText etNewPass;
    private ContainsEmojiEditText etAgainPass;
    private Button btnUpdateOk;
    private Topbar topbarUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pass);
        initView();
    }

    private void initView() {
        etOldPass = (ContainsEmojiEditText) findViewById(R.id.et_update_oldpass);
        etNewPass = (ContainsEmojiEditText) findViewById(R.id.et_update_newpass);
        etAgainPass = (ContainsEmojiEditText) findViewById(R.id.et_update_againpass);
        btnUpdateOk = (Button) findViewById(R.id.btn_update_ok);
        topbarUpdate = (Topbar) findViewById(R.id.topbar_update);

        topbarUpdate.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
            
            @Override
            public void rightClick() {
               
            }
            
            @Override
            public void leftClick() {
                finish();
            }
        });
        
        btnUpdateOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is reported. The three fields
                // must be non-empty, new and confirm must match, and the new password must be at
                // least 6 characters long. For example, new and confirm both abc12 pass the match
                // check but fail the length check at 5.
                if (TextUtils.isEmpty(etOldPass.getText())) {
                    ToastUtils.show(UpdatePassActivity.this, "原密码不允许为空");
                } else if (TextUtils.isEmpty(etNewPass.getText())) {
                    ToastUtils.show(UpdatePassActivity.this, "设置密码不允许为空");
                } else if (TextUtils.isEmpty(etAgainPass.getText())) {
                    ToastUtils.show(UpdatePassActivity.this, "确认密码不允许为空");
                } else if (!etNewPass.getText().toString().equals(etAgainPass.getText().toString())) {
                    ToastUtils.show(UpdatePassActivity.this, "输入密码不一致");
                } else if (etNewPass.getText().toString().length() < 6) {
                    ToastUtils.show(UpdatePassActivity.this, "设置的密码不合法");
                } else {
                    // Reached only when every check passed, so the confirm field equals the new
                    // password.
                    updatePass();
                }
            }
        });
    }

    private void updatePass() {
        showDialog();
        AjaxParams loginPara = new AjaxParams();
        loginPara.put("func_name", "set_password");
        loginPara.put("eq_id", AppUtils.getDeviceId(this));
        loginPara.put("ip", AppUtils.getIpAddress());
        loginPara.put("appver", AppUtils.getVersion(this));
        loginPara.put("platform", "android");
        // The password value comes from the confirm field, which the checks made equal to the new
        // one. The old password goes as checkcode, and change_type is fixed at "1". Both passwords
        // pass through JSONObject.quote, so quotes in them keep the JSON valid. The account value
        // from preferences is inserted as is and defaults to an empty string.
        loginPara.put("arguments",
                "{\"mobile_phone\":\"" + PrefUtils.getString("account", "", this)
                + "\",\"password\":" + JSONObject.quote(etAgainPass.getText().toString()) + ",\"change_type\":\"1\",\"checkcode\":" + JSONObject.quote(etOldPass.getText().toString()) + "}");

        FinalHttp fh = new FinalHttp();
        fh.get("http://a.oaserver.example/interface_app/index.php", loginPara,
                new AjaxCallBack<Object>() {

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // The toast and the dialog dismissal are posted to the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtils.show(UpdatePassActivity.this, "网络错误,请检查");
                                closeDialog();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        closeDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    t.toString());
                            String error = jsonObject.getString("error");
                            // On success, stored preferences are cleared before the login screen
                            // starts. The two flags replace the whole task, so going back cannot
                            // return here.
                            if (error.equals("0")) {
                                PrefUtils.clear(UpdatePassActivity.this);
                                ToastUtils.show(UpdatePassActivity.this, "密码修改成功,请重新登陆");
                                Intent intent = new Intent(
                                        UpdatePassActivity.this,
                                        LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else if (error.equals("2")) {
                                Intent intent = new Intent(
                                        UpdatePassActivity.this,
                                        LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                PrefUtils.clear(UpdatePassActivity.this);
                                ToastUtils.show(UpdatePassActivity.this,
                                        "您的账号已在别处登录,请重新登录");
                            } else {
                                ToastUtils.show(UpdatePassActivity.this, "密码修改失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        System.out.println(t.toString());
                    }
                });
    }

}
