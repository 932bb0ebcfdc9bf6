/*
 * Collects a written reason and sends it to the project interface to either archive or delete a
 * project, depending on the int extra "type" read in onCreate. onCreate reads type and projectId
 * before initView, so the title text and the OK click handler see their final values. The OK
 * button calls commitFinish for type 1 and commitDelete otherwise. Both check the reason, show the
 * progress dialog, send a GET request and close the dialog in either callback. On error code 0 the
 * user returns to ProjectActivity; on 2 the stored session is cleared and LoginActivity starts a
 * fresh task; any other code only shows a failure toast.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 归档页面
 */
public class FinshProjectActivity extends BaseActivity {
    private TextView cancel;
    private TextView title;
    private Button ok;
    private ContainsEmojiEditText content;
    /**
     * Selects the action: 1 means archive (func_name save); every other value means delete,
     * including the default 0 when the extra is absent.
     */
    private int type;
    /**
     * Project to act on; stays -1 when the launching intent has no "projectId" extra, and is then
     * sent to the server as "-1".
     */
    private int projectId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finsh_project);
        type = getIntent().getIntExtra("type", 0);
        projectId = getIntent().getIntExtra("projectId", -1);
        // Must run after both extras are read, because initView picks the title and the OK action
        // from type.
        initView();
    }

    private void initView() {
        cancel = (TextView) findViewById(R.id.text_finish_cancel);
        title = (TextView) findViewById(R.id.text_finish_title);
        ok = (Button) findViewById(R.id.btn_finish_ok);
        content = (ContainsEmojiEditText) findViewById(R.id.et_finish_content);
        // Cancel closes the screen without sending anything.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (type == 1) {
                    commitFinish();
                } else {
                    commitDelete();
                }
            }
        });
        // Uses the same type test as the OK button, so the heading always matches the request that
        // OK will send.
        if (type == 1) {
            title.setText("归档理由");
        } else {
            title.setText("删除理由");
        }
    }

    /**
     * Sends the reason with func_name delete. Only an empty string is rejected here; a reason made
     * only of spaces passes TextUtils.isEmpty and is sent. The eq_id, appver, platform, ip and
     * user_id fields go with every request, and user_id falls back to an empty string when no
     * userId is stored.
     */
    private void commitDelete() {
        if (TextUtils.isEmpty(content.getText().toString())) {
            ToastUtils.show(this, "删除理由不允许为空");
        } else {
            // The dialog opens only after the reason has passed the check, and each callback below
            // closes it, so a rejected reason never leaves it showing.
            showDialog();
            AjaxParams loginPara = new AjaxParams();
            loginPara.put("func_name", "delete");
            loginPara.put("eq_id", AppUtils.getDeviceId(this));
            loginPara.put("appver", AppUtils.getVersion(this));
            loginPara.put("platform", "android");
            loginPara.put("ip", AppUtils.getIpAddress());
            loginPara.put("user_id",
                    PrefUtils.getString("userId", "", FinshProjectActivity.this));
            // arguments is a JSON object built by concatenation. projectId is an int and needs no
            // escaping, while the reason goes through JSONObject.quote, which adds the surrounding
            // quotes and escapes quotes, backslashes and control characters. Example: projectId 42
            // and reason a"b give {"project_id1":"42","reason1":"a\"b"}.
            loginPara.put("arguments", "{\"project_id1\":\"" + projectId
                    + "\",\"reason1\":" + JSONObject.quote(content.getText().toString()) + "}");
            FinalHttp fh = new FinalHttp();
            fh.get("http://oa.example/interface_app/project_interface.php", loginPara,
                    new AjaxCallBack<Object>() {

                        @Override
                        public void onFailure(Throwable t, int errorNo,
                                              String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            // The toast and dialog work is posted with runOnUiThread, so it runs
                            // on the main thread whichever thread delivers the failure.
                            FinshProjectActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ToastUtils.show(FinshProjectActivity.this, "网络错误,请检查");
                                    closeDialog();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Object t) {
                            super.onSuccess(t);
                            // Closed before parsing, so a malformed response that throws
                            // JSONException below still dismisses the dialog.
                            closeDialog();
                            try {
                                JSONObject result = new JSONObject(t
                                        .toString());
                                // error is compared as a string. If the key is missing, getString
                                // throws JSONException, which lands in the catch and shows no
                                // toast at all.
                                if (result.getString("error").equals("0")) {
                                    ToastUtils.show(FinshProjectActivity.this,
                                            "提交删除理由成功");
                                    Intent intent = new Intent(FinshProjectActivity.this, ProjectActivity.class);
                                    // CLEAR_TOP finishes any activities above an existing
                                    // ProjectActivity in the back stack and brings it forward, so
                                    // this screen does not stay behind it.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else if (result.getString("error")
                                        .equals("2")) {
                                    Intent intent = new Intent(FinshProjectActivity.this, LoginActivity.class);
                                    // Code 2 means the account is signed in elsewhere. NEW_TASK
                                    // with CLEAR_TASK empties the whole task, so Back cannot
                                    // return to signed-in screens. The stored preferences are then
                                    // cleared, so the old userId is not sent again.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                    PrefUtils.clear(FinshProjectActivity.this);
                                    ToastUtils.show(FinshProjectActivity.this,
                                            "您的账号已在别处登录,请重新登录");
                                } else {
                                    ToastUtils.show(FinshProjectActivity.this,
                                            "提交删除理由失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Logs the raw response after every success callback, whichever branch
                            // ran.
                            System.out.println(t.toString());
                        }
                    });
        }
    }

    /**
     * Builds the same parameters and handles the response the same way as commitDelete. The
     * differences are func_name save and the archive wording in the toasts, so any change to the
     * shared fields or error codes has to be made in both methods.
     */
    private void commitFinish() {
        if (TextUtils.isEmpty(content.getText().toString())) {
            ToastUtils.show(this, "归档理由不允许为空");
        } else {
            showDialog();
            AjaxParams loginPara = new AjaxParams();
            loginPara.put("func_name", "save");
            loginPara.put("eq_id", AppUtils.getDeviceId(this));
            loginPara.put("appver", AppUtils.getVersion(this));
            loginPara.put("platform", "android");
            loginPara.put("ip", AppUtils.getIpAddress());
            loginPara.put("user_id",
                    PrefUtils.getString("userId", "", FinshProjectActivity.this));
            // Same arguments shape as in commitDelete, so the server receives project_id1 and
            // reason1 for both actions.
            loginPara.put("arguments", "{\"project_id1\":\"" + projectId
                    + "\",\"reason1\":" + JSONObject.quote(content.getText().toString()) + "}");
            FinalHttp fh = new FinalHttp();
            fh.get("http://oa.example/interface_app/project_interface.php", loginPara,
                    new AjaxCallBack<Object>() {

                        @Override
                        public void onFailure(Throwable t, int errorNo,
                                              String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            FinshProjectActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ToastUtils.show(FinshProjectActivity.this, "网络错误,请检查");
                                    closeDialog();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Object t) {
                            super.onSuccess(t);
                            closeDialog();
                            try {
                                JSONObject result = new JSONObject(t
                                        .toString());
                                if (result.getString("error").equals("0")) {
                                    ToastUtils.show(FinshProjectActivity.this, "归档成功");
                                    Intent intent = new Intent(FinshProjectActivity.this, ProjectActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else if (result.getString("error")
                                        .equals("2")) {
                                    Intent intent = new Intent(FinshProjectActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                    PrefUtils.clear(FinshProjectActivity.this);
                                    ToastUtils.show(FinshProjectActivity.this,
                                            "您的账号已在别处登录,请重新登录");
                                } else {
                                    ToastUtils.show(FinshProjectActivity.this, "归档失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            System.out.println(t.toString());
                        }
                    });
        }
    }

}
