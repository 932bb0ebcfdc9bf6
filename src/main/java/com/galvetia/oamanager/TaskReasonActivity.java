/*
 * Collects a free-text reason for a task action and sends it to the task interface. onCreate reads
 * the task id, an action code in type and a status from the launching intent. initView then wires
 * the cancel link to close the screen and the confirm button to submitReason. submitReason picks
 * the server function from type, builds the arguments JSON from status and the typed text, and
 * issues one GET. Its callback closes the progress dialog and, going by the reply's error field,
 * finishes, sends the user back to login, or reports failure.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;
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
 * 
 * @ClassName: TaskReasonActivity
 * @Description: 拒绝原因
 */
public class TaskReasonActivity extends BaseActivity {

    private TextView textRefuseCalcel;
    private TextView textRefuseTitle;
    private Button btnRefuseOk;
    private ContainsEmojiEditText etRefuseContent;
    /**
     * Task id and action code, both read from extras in onCreate; type must be non-null because
     * submitReason calls equals on it.
     */
    private String id, type;
    /**
     * Selects the arguments layout: 0 sends id and content, 2 also sends status and a task type,
     * and any other value sends no arguments at all.
     */
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refuse_reason);
        Intent intent = getIntent();
        // getExtras() is dereferenced directly, so the launching intent must carry an extras
        // bundle.
        id = intent.getExtras().getString("id");
        type = intent.getExtras().getString("type");
        // A missing status extra defaults to 0, the plain id-plus-content layout.
        status = intent.getIntExtra("status", 0);
        initView();
    }

    private void initView() {
        textRefuseCalcel = (TextView) findViewById(R.id.text_refuse_cancel);
        textRefuseTitle = (TextView) findViewById(R.id.text_refuse_title);
        btnRefuseOk = (Button) findViewById(R.id.btn_refuse_ok);
        etRefuseContent = (ContainsEmojiEditText) findViewById(R.id.et_refuse_content);

        textRefuseCalcel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        btnRefuseOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitReason();

            }
        });
    }

    private void submitReason() {
        // The dialog opened here is closed in both callbacks, whatever the outcome.
        showDialog();
        AjaxParams loginPara = new AjaxParams();
        // Maps the action code to the server function name; an unlisted code such as "1" leaves
        // func_name unset, and the request is still sent.
        if (type.equals("0")) {
            loginPara.put("func_name", "cancel_task");
        } else if (type.equals("2")) {
            loginPara.put("func_name", "stop_task");
        } else if (type.equals("3")) {
            loginPara.put("func_name", "extend_task");
        } else if (type.equals("4")) {
            loginPara.put("func_name", "cancel_finish");
        } else if (type.equals("5")) {
            loginPara.put("func_name", "update");
        }
        loginPara.put("eq_id", AppUtils.getDeviceId(this));
        loginPara.put("ip", AppUtils.getIpAddress());
        loginPara.put("appver", AppUtils.getVersion(this));
        loginPara.put("platform", "android");
        loginPara
                .put("user_id", PrefUtils.getString("userId", "", this));
        // JSONObject.quote escapes and wraps the typed text, so quotes or newlines keep the JSON
        // valid, while id is inserted raw between literal quotes. With id 17 and text a"b the
        // value is {"task_id":"17","content":"a\"b"}.
        if(status==0){
            loginPara.put(
                    "arguments",
                    "{\"task_id\":\"" + id + "\",\"content\":"
                            + JSONObject.quote(etRefuseContent.getText().toString()) + "}");
        }else if(status==2){
            // Status 2 adds status as the string "2" and the type read from the static
            // DelTaskActivity.taskType at the moment of submitting.
            loginPara.put(
                    "arguments",
                    "{\"task_id\":\"" + id + "\",\"content\":"
                            + JSONObject.quote(etRefuseContent.getText().toString()) + ",\"status\":\""+status +"\",\"type\":\""+DelTaskActivity.taskType+"\"}");
            
            System.out.println( "{\"task_id\":\"" + id + "\",\"content\":"
                    + JSONObject.quote(etRefuseContent.getText().toString()) + ",\"status\":\""+status +"\",\"type\":\""+DelTaskActivity.taskType+"\"}");
        }  
        FinalHttp fh = new FinalHttp();
        fh.get("http://a.oaserver.example/interface_app/task_interface.php", loginPara,
                new AjaxCallBack<Object>() {

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // The toast and the dialog dismissal are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                ToastUtils.show(TaskReasonActivity.this, "网络错误");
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
                            // Error "0" means success: a toast is shown and the screen closes.
                            if (jsonObject.getString("error").equals("0")) {
                                runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        ToastUtils.show(TaskReasonActivity.this, "处理完成");
                                    }
                                });
                                finish();
                            } else if (jsonObject.getString("error").equals("2")) {
                                Intent intent = new Intent(
                                        TaskReasonActivity.this,
                                        LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                PrefUtils.clear(TaskReasonActivity.this);
                                ToastUtils.show(TaskReasonActivity.this,
                                        "您的账号已在别处登录,请重新登录");
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastUtils.show(TaskReasonActivity.this, "处理失败");
                                    }
                                });
                            }
                            System.out.println(t.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(TaskReasonActivity.this, "处理失败");
                        }
                    }
                });
    }
}
