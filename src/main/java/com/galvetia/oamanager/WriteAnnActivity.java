/*
 * Composes a notice with a title and a body and posts it to the notice interface. The top-bar
 * right button checks that both fields have text and then calls submit; the left button closes the
 * screen. submit sends one GET with the user id from preferences and the two texts as JSON
 * arguments. Its callback closes the progress dialog and, going by the reply's error field,
 * finishes, returns to login, or reports failure.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.os.Bundle;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.StringUtils;
import com.galvetia.oamanager.util.ToastUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: WriteAnnActivity
 * @Description: 写公告
 */
public class WriteAnnActivity extends BaseActivity {

    private Topbar topbarWriteAnn;
    private ContainsEmojiEditText etWriteannTitle;
    /**
     * Body text of the notice, sent as the content argument.
     */
    private ContainsEmojiEditText et_content_writeann;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_ann);
        initView();
    }

    private void initView() {
        topbarWriteAnn = (Topbar) findViewById(R.id.topbar_writeann);
        etWriteannTitle = (ContainsEmojiEditText) findViewById(R.id.et_writeann_title);
        et_content_writeann = (ContainsEmojiEditText)findViewById(R.id.et_content_writeann);
        
        topbarWriteAnn.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
            
            // The title is checked first, then the content; the first empty field stops submission
            // with a toast.
            @Override
            public void rightClick() {
                if(StringUtils.isEmpty(etWriteannTitle.getText().toString())){
                    ToastUtils.show(WriteAnnActivity.this,"标题内容不允许为空");
                }else if(StringUtils.isEmpty(et_content_writeann.getText().toString())){
                    ToastUtils.show(WriteAnnActivity.this,"标题内容不允许为空");
                }else{
                    submit();
                }
            }
            
            @Override
            public void leftClick() {
               finish();
            }
        });
    }
    
    private void submit() {
        showDialog();
        AjaxParams loginPara = new AjaxParams();
        loginPara.put("func_name", "insert");
        loginPara.put("eq_id", AppUtils.getDeviceId(this));
        loginPara.put("appver", AppUtils.getVersion(this));
        loginPara.put("platform", "android");
        loginPara.put("ip", AppUtils.getIpAddress());
        loginPara.put("user_id", PrefUtils.getString("userId", "", this));
        // Both texts go through JSONObject.quote, which escapes and wraps them. A title such as
        // a"b is sent as "a\"b", so the arguments stay valid JSON.
        loginPara.put("arguments",
                "{\"title\":" + JSONObject.quote(etWriteannTitle.getText().toString())
                + ",\"content\":"
                + JSONObject.quote(et_content_writeann.getText().toString()) + "}");
        FinalHttp fh = new FinalHttp();
        fh.get("http://a.oaserver.example/interface_app/notice_interface.php", loginPara,
                new AjaxCallBack<Object>() {

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        // The toast and the dialog dismissal are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                ToastUtils.show(WriteAnnActivity.this, "网络错误,请检查");
                                closeDialog();
                            }
                        });
                    }
                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        closeDialog();
                        try {
                            JSONObject result = new JSONObject(t.toString());
                            // Error "0" means success: a toast is shown and the editor closes.
                            if(result.getString("error").equals("0")){
                                ToastUtils.show(WriteAnnActivity.this,"提交数据成功");
                                finish();
                            }else if(result.getString("error").equals("2")){
                                Intent intent = new Intent(WriteAnnActivity.this,LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                PrefUtils.clear(WriteAnnActivity.this);
                                ToastUtils.show(WriteAnnActivity.this, "您的账号已在别处登录,请重新登录");
                            }else{
                                ToastUtils.show(WriteAnnActivity.this,"提交数据失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        System.out.println(t.toString());
                    }

                });
    }
}
