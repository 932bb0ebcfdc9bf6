/*
 * Builds a screen for composing a task: title, content, department and assignee, a start and end
 * time, and optional photos. On creation the department list is fetched and handed to a
 * SetTimeUtils picker. Each photo from the camera or gallery is written to a cache file,
 * optionally cropped, and uploaded at once. The server's pic_id is kept alongside the local path.
 * The top bar's right button validates the form and submits it with the collected pic_ids. The
 * photo grid and a swipeable ImageSwitcher viewer share the path list and the ImgPos cursor, and
 * the trash button removes the current photo from both lists.
 */
package com.galvetia.oamanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galvetia.oamanager.entity.SetTimeUtils;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.ContainsEmojiEditText;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.ImageUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanager.weight.cropimage.CropImage;
import com.galvetia.oamanger.constant.Constant;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ImageSwitcher's view factory through makeView, so the viewer's child ImageViews
 * are built here.
 */
public class OneTaskLcActivity extends BaseActivity implements ViewSwitcher.ViewFactory {

    private ContainsEmojiEditText etWritetaskName, etWritetaskContent;

    private GridView gvWritelog;
    private ImageView imageWritelogCamera, imageWritelogPhoto, imageTrash;
    /**
     * Local files of photos whose upload succeeded, index-aligned with imageId: both are appended
     * together in upload and removed together by the trash button. The grid adapter holds this
     * same list object.
     */
    private ArrayList<String> path = new ArrayList<String>();
    private WriteLogPhotoAdapter adapter;
    public final static String TAG = "WriteTaskAcitivty";
    /**
     * Target file for the next capture or gallery copy; it is replaced with a freshly named file
     * after each successful upload so earlier photos are not overwritten.
     */
    private File mFileTemp;
    public final static int TYPE_FROM_CAMERA = 1;
    public final static int TYPE_FROM_GALLERY = 2;
    public static final int TYPE_OPTION = 3;
    public static final int REQUEST_CODE_GALLERY = 1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 2;
    public static final int REQUEST_CODE_CROP_IMAGE = 3;

    private int photoNum;
    public Topbar topbarWriteLog;

    private TextView textWritetaskStime, textWritetaskEtime, textWritetaskBm, textWritetaskFzr;
    private SetTimeUtils utils, util;
    LinearLayout llWritetaskStart, llWritetaskEnd, llWritetaskBm, llWritetaskFzr;
    private JSONArray bmLArray;
    private String fileName;
    /**
     * Read from the "crop" intent extra; when true, each picked or captured image goes through
     * CropImage before upload.
     */
    private boolean isCropImage = false;
    private HttpUtils httpUtils = new HttpUtils(10000);
    /**
     * Server pic_ids in upload order; commitTask joins them into the "pics" argument.
     */
    private ArrayList<String> imageId = new ArrayList<String>();
    private View search;

    /**
     * 上,点击手势
     */
    private int downX;
    /**
     * X coordinates of the last touch-down and touch-up on the viewer, compared to detect a
     * horizontal swipe.
     */
    private int upX;
    public ImageSwitcher imageSwitcher1;
    public int i = 0;
    /**
     * Index into path of the photo currently shown in the viewer; shared by the grid click, swipe
     * and trash handlers.
     */
    public int ImgPos = 0; // 图片的索引位置
    /**
     * Toggled by the sound_switch view and used only to pick that view's on/off drawable.
     */
    private boolean flag = false;

    /**
     * rlWrite is the form and rlLog the full-screen photo viewer; exactly one is made visible at a
     * time by the handlers below.
     */
    public RelativeLayout rlWrite, rlLog;
    public Topbar topbarImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_task_lc);
        initView();
    }

    /**
     * The v argument is ignored; the drawable is always set on the search field.
     */
    private void updateSwitch(View v, boolean flag) {
        search.setBackgroundResource(flag ? R.drawable.icon_setting_on : R.drawable.icon_setting_off);
    }

    /**
     * Builds a name from the current time to the second, inside a literal PNG_ prefix and a .png
     * suffix, so files made in different seconds never collide.
     */
    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("'PNG'_yyyyMMdd_HHmmss");
        return sdf.format(date) + ".png";
    }

    /**
     * Binds views and listeners, starts the department request, prepares the first temp file and
     * wires the viewer; the ImageSwitcher itself is only set up after the first upload.
     */
    private void initView() {
        llWritetaskBm = (LinearLayout) findViewById(R.id.ll_onetask_bm);
        llWritetaskFzr = (LinearLayout) findViewById(R.id.ll_onetask_fzr);
        llWritetaskStart = (LinearLayout) findViewById(R.id.ll_onetask_start);
        llWritetaskEnd = (LinearLayout) findViewById(R.id.ll_onetask_end);
        textWritetaskStime = (TextView) findViewById(R.id.text_onetask_stime);
        textWritetaskEtime = (TextView) findViewById(R.id.text_onetask_etime);
        textWritetaskBm = (TextView) findViewById(R.id.text_onetask_bm);
        textWritetaskFzr = (TextView) findViewById(R.id.text_onetask_fzr);
        etWritetaskName = (ContainsEmojiEditText) findViewById(R.id.et_onetask_name);
        etWritetaskContent = (ContainsEmojiEditText) findViewById(R.id.et_onetask_content);
        search = findViewById(R.id.sound_switch);
        updateSwitch(search, flag);
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flag = !flag;
                updateSwitch(search, flag);
            }
        });
        // This SetTimeUtils instance handles the start/end time pickers; the department/assignee
        // one (util) is only created once getBmList gets a response.
        utils = new SetTimeUtils(llWritetaskStart, llWritetaskEnd, this, textWritetaskStime, textWritetaskEtime);
        utils.setTaskTimes();
        getBmList();
        topbarWriteLog = (Topbar) findViewById(R.id.topbar_onetask);
        topbarWriteLog.setOnTopbarClickListener(new WriteTopBarListener());
        isCropImage = getIntent().getBooleanExtra("crop", false);
        fileName = getPhotoFileName();
        // A file left over with the same name is deleted so the camera or gallery copy starts from
        // an empty target.
        mFileTemp = new File(OneTaskLcActivity.this.getCacheDirectory(OneTaskLcActivity.this), fileName);
        if (mFileTemp.exists()) {
            mFileTemp.delete();
        }

        imageWritelogCamera = (ImageView) findViewById(R.id.image_writelog_camera);
        imageWritelogCamera.setOnClickListener(new ImageListener("camera"));
        imageWritelogPhoto = (ImageView) findViewById(R.id.image_writelog_photo);
        imageWritelogPhoto.setOnClickListener(new ImageListener("photo"));
        gvWritelog = (GridView) findViewById(R.id.gv_onetask);
        // The adapter receives the path list itself, so notifyDataSetChanged after changing path
        // is enough to refresh the grid.
        adapter = new WriteLogPhotoAdapter(this, path);
        gvWritelog.setAdapter(adapter);

        /* -------轮播图--------------- */
        rlWrite = (RelativeLayout) findViewById(R.id.rl_onetask);
        rlLog = (RelativeLayout) findViewById(R.id.rl_log);
        // The viewer stays hidden until a grid thumbnail is tapped.
        rlLog.setVisibility(View.GONE);

        imageTrash = (ImageView) findViewById(R.id.image_trash);
        imageTrash.setVisibility(View.VISIBLE);
        imageTrash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removing from both lists at the same index keeps imageId aligned with path.
                imageId.remove(ImgPos);// 删掉的图片不再随任务提交
                path.remove(ImgPos);
                if (path.size() > 0) {
                    // Stepping back one and then calling GetNextPicture shows the photo that moved
                    // into the deleted slot. For example, deleting index 2 of four photos leaves
                    // three, ImgPos goes 2 to 1 and then back to 2. Deleting the last of four
                    // wraps to index 0.
                    ImgPos--;
                    Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
                    imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
                } else {
                    // With no photos left the viewer is closed and the form shown again.
                    rlLog.setVisibility(View.GONE);
                    rlWrite.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }
        });

        topbarImage = (Topbar) findViewById(R.id.topbar_image);
        topbarImage.setOnTopbarClickListener(new Topbar.topbarCilkListener() {

            @Override
            public void rightClick() {

            }

            // Returning from the viewer refreshes the grid so deletions made there appear.
            @Override
            public void leftClick() {
                rlLog.setVisibility(View.GONE);
                rlWrite.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 部门数据方法
     */
    private void getBmList() {
        // Shows the progress dialog; every callback path below closes it.
        showDialog();
        AjaxParams loginPara = new AjaxParams();
        loginPara.put("func_name", "get_ranks");
        loginPara.put("eq_id", AppUtils.getDeviceId(this));
        loginPara.put("ip", AppUtils.getIpAddress());
        loginPara.put("appver", AppUtils.getVersion(this));
        loginPara.put("platform", "android");
        loginPara.put("user_id", PrefUtils.getString("userId", "", this));
        FinalHttp fh = new FinalHttp();
        // GET request with func_name get_ranks and the common device, version and user fields.
        fh.get("http://server.example/interface_app/task_interface.php", loginPara,
                new AjaxCallBack<Object>() {
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtils.show(OneTaskLcActivity.this, "网络错误");
                                closeDialog();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object t) {
                        super.onSuccess(t);
                        closeDialog();
                        try {
                            JSONObject resultBm = new JSONObject(t.toString());
                            // error "2" sends the user back to a fresh login task and clears saved
                            // preferences. Execution then continues into reading body.ranks.
                            if(resultBm.getString("error").equals("2")){
                            	Intent intent = new Intent(OneTaskLcActivity.this,LoginActivity.class);
        						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);//清空返回栈并新建一个activity
        						startActivity(intent);
        						finish();
        						PrefUtils.clear(OneTaskLcActivity.this);
        						ToastUtils.show(OneTaskLcActivity.this, "您的账号已在别处登录,请重新登录");
                            }
                            bmLArray = resultBm.getJSONObject("body").getJSONArray(
                                    "ranks");
                            // The department/assignee picker is built from the returned ranks.
                            // commitTask later reads its bmId and to_user_id.
                            util = new SetTimeUtils("str", llWritetaskBm, llWritetaskFzr,
                                    OneTaskLcActivity.this, textWritetaskBm, textWritetaskFzr,
                                    bmLArray);
                            if (resultBm.getString("error").equals("0")) {
                                // The body's credit_line in the home response is compared with "3"
                                // to choose between setStrTaskBm and setBmAndFzer on the picker;
                                // both are defined in SetTimeUtils.
                                if (Constant.homeJsonObject.getJSONObject("body")
                                        .getString("credit_line").equals("3")) {
                                    util.setStrTaskBm();
                                } else {
                                    util.setBmAndFzer();
                                }
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastUtils.show(OneTaskLcActivity.this, "获取部门列表失败");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Posts the image file with func_name upload_img to the same endpoint through the xUtils
     * client. On success it records the photo and rotates mFileTemp so the next capture gets its
     * own file.
     */
    protected void upload(File tempFile) {
        showDialog();
        RequestParams params = new RequestParams();
        params.addBodyParameter("func_name", "upload_img");
        params.addBodyParameter("eq_id", AppUtils.getDeviceId(this));
        params.addBodyParameter("ip", AppUtils.getIpAddress());
        params.addBodyParameter("appver", AppUtils.getVersion(this));
        params.addBodyParameter("platform", "android");
        params.addBodyParameter("user_id", PrefUtils.getString("userId", "", this));
        params.addBodyParameter("image", tempFile);
        httpUtils.send(HttpRequest.HttpMethod.POST,
                "http://server.example/interface_app/task_interface.php", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        Log.i("MainActivity", e.getExceptionCode() + "=====" + msg);
                        ToastUtils.show(OneTaskLcActivity.this, "图片上传失败");
                        closeDialog();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        closeDialog();
                        Log.i("MainActivity",
                                "====upload_error=====" + responseInfo.result);
                        System.out.println(responseInfo.result);
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            // Only error "0" counts as a success; any other value just shows a
                            // failure toast and leaves path and imageId unchanged.
                            if (jsonObject.getString("error").equals("0")) {
                                ToastUtils.show(OneTaskLcActivity.this, "图片上传成功");
                                // The path is added before mFileTemp is replaced, so it refers to
                                // the file just uploaded.
                                path.add(mFileTemp.getAbsolutePath());
                                photoNum++;
                                adapter.notifyDataSetChanged();
                                fileName = getPhotoFileName();
                                mFileTemp = new File(OneTaskLcActivity.this.getCacheDirectory(OneTaskLcActivity.this), fileName);
                                // The pic_id is appended right after the path, so index n of
                                // imageId belongs to index n of path.
                                imageId.add(jsonObject.getJSONObject("body").getString("pic_id"));
                                if (mFileTemp.exists()) {
                                    mFileTemp.delete();
                                }
                                // photoNum only ever increases, so the viewer is initialised once,
                                // on the first successful upload. Grid thumbnails, which open the
                                // viewer, only exist after that point.
                                if (photoNum == 1) {
                                    InitialImageSwitcher();
                                }
                            } else {
                                ToastUtils.show(OneTaskLcActivity.this, "图片上传失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Refreshes thumbnails when returning from the camera, gallery or crop screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * 提交数据
     */
    private void commitTask() {
        // Fields are checked in a fixed order and only the first empty one is reported; nothing is
        // sent until all six are filled.
        if (TextUtils.isEmpty(etWritetaskName.getText().toString())) {
            ToastUtils.show(this, "标题不允许为空");
        } else if (TextUtils.isEmpty(etWritetaskContent.getText().toString())) {
            ToastUtils.show(this, "内容不允许为空");
        } else if (TextUtils.isEmpty(textWritetaskBm.getText().toString())) {
            ToastUtils.show(this, "请选择部门");
        } else if (TextUtils.isEmpty(textWritetaskFzr.getText().toString())) {
            ToastUtils.show(this, "请选择负责人");
        } else if (TextUtils.isEmpty(textWritetaskStime.getText().toString())) {
            ToastUtils.show(this, "请选择任务开始时间");
        } else if (TextUtils.isEmpty(textWritetaskEtime.getText().toString())) {
            ToastUtils.show(this, "请选择任务截止时间");
        } else {
            // Times are parsed as yyyy-MM-dd HH:mm. An equal start and end passes, because only a
            // start strictly after the end is rejected.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date thisDate = df.parse(textWritetaskStime.getText().toString());
                Date afterDate = df.parse(textWritetaskEtime.getText().toString());
                if (thisDate.after(afterDate)) {
                    ToastUtils.show(this, "起始时间必须小于结束时间");
                    return;
                }
            } catch (ParseException e) {
                // If either time fails to parse, the exception is only logged and submission goes
                // ahead without the order check.
                e.printStackTrace();
                System.out.println("出现异常了。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。");
            }
            AjaxParams loginPara = new AjaxParams();
            loginPara.put("func_name", "add");
            loginPara.put("eq_id", AppUtils.getDeviceId(this));
            loginPara.put("ip", AppUtils.getIpAddress());
            loginPara.put("appver", AppUtils.getVersion(this));
            loginPara.put("platform", "android");
            loginPara.put("user_id", PrefUtils.getString("userId", "", this));
            // Stays empty when there are no photos, in which case the "pics" key is left out of
            // the arguments entirely.
            String picid1 = "";
            if (imageId.size() > 0) {
                StringBuffer picid = new StringBuffer();
                for (int i = 0; i < imageId.size(); i++) {
                    picid.append("," + imageId.get(i));
                }
                // Each id is preceded by a comma and a leading "0" is added. For ids 12 and 15
                // this gives ",12,15" and then "0,12,15".
                picid1 = "0" + picid.toString();
                System.out.println("picid1picid1picid1picid1picid1picid1" + picid1);
                // Arguments are built as a JSON string by hand. Title and content go through
                // JSONObject.quote, which escapes them and adds the quotes. Department and
                // assignee names, ids and times are placed between literal quotes as they are.
                loginPara.put(
                        "arguments",
                        "{\"content\":"
                                + JSONObject.quote(etWritetaskContent.getText().toString())
                                + ",\"title\":"
                                + JSONObject.quote(etWritetaskName.getText().toString())
                                + ",\"to_rank_name\":\""
                                + textWritetaskBm.getText().toString()
                                + "\",\"to_user_name\":\""
                                + textWritetaskFzr.getText().toString() + "\",\"to_rank_id\":\""
                                + util.bmId + "\",\"to_user_id\":\"" + util.to_user_id
                                + "\",\"pics\":\"" + picid1 + "\",\"start_time\":\""
                                + textWritetaskStime.getText().toString() + "\",\"end_time\":\""
                                + textWritetaskEtime.getText().toString() + "\"}");
            } else {
                // Same fields as the photo branch minus "pics", in a different key order.
                loginPara.put(
                        "arguments",
                        "{\"title\":"
                                + JSONObject.quote(etWritetaskName.getText().toString())
                                + ",\"content\":"
                                + JSONObject.quote(etWritetaskContent.getText().toString())
                                + ",\"to_rank_id\":\""
                                + util.bmId
                                + "\",\"to_rank_name\":\""
                                + textWritetaskBm.getText().toString()
                                + "\",\"to_user_id\":\""
                                + util.to_user_id
                                + "\",\"to_user_name\":\""
                                + textWritetaskFzr.getText().toString()
                                + "\",\"start_time\":\""
                                + textWritetaskStime.getText().toString()
                                + "\",\"end_time\":\""
                                + textWritetaskEtime.getText().toString() + "\"}");
            }

            FinalHttp fh = new FinalHttp();
            // Submits with func_name add. Only the success branch closes the screen, so after a
            // failure the form stays filled for another try.
            fh.get("http://server.example/interface_app/task_interface.php", loginPara,
                    new AjaxCallBack<Object>() {

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            ToastUtils.show(OneTaskLcActivity.this, "网络错误");
                        }

                        @Override
                        public void onSuccess(Object t) {
                            super.onSuccess(t);
                            try {
                                JSONObject jsonObject = new JSONObject(t.toString());
                                // Response codes as handled here: "0" published, "2" logged in
                                // elsewhere and sent back to login, anything else a generic
                                // failure toast.
                                if (jsonObject.getString("error").equals("0")) {
                                    ToastUtils.show(OneTaskLcActivity.this, "发布成功");
                                    finish();
                                }else if (jsonObject.getString("error").equals("2")) {
									Intent intent = new Intent(OneTaskLcActivity.this,LoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									finish();
									PrefUtils.clear(OneTaskLcActivity.this);
									ToastUtils.show(OneTaskLcActivity.this, "您的账号已在别处登录,请重新登录");
								}
                                else {
                                    ToastUtils.show(OneTaskLcActivity.this, "发布失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            System.out.println(t.toString());
                        }
                    });
        }
    }

    /**
     * Prefers the external directory when storage is mounted and falls back to the app's internal
     * cache. It can still return null, after logging a warning, which callers pass straight into
     * new File.
     */
    public File getCacheDirectory(Context context) {
        File appCacheDir = null;
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState())) {
            appCacheDir = getExternalCacheDir(context);
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            Log.w(TAG,
                    "Can't define system cache directory! The app should be re-installed.");
        }
        return appCacheDir;
    }

    private File getExternalCacheDir(Context context) {
        // The directory built is Android/data/<package name> under the external storage root.
        File dataDir = new File(
                new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(dataDir, context.getPackageName());
        // The .nomedia marker is only created together with the directory, so a directory that
        // already exists is returned untouched.
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.w(TAG, "Unable to create external cache directory");
                return null;
            }
            try {
                // An empty .nomedia file tells media scanners to skip this directory; failing to
                // create it is logged but does not stop the directory from being used.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.w(TAG,
                        "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }

    /**
     * Asks the camera app to write the full-size image straight into mFileTemp; onActivityResult
     * then only needs to crop or upload that file. Failures to start the intent are logged.
     */
    public void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (Exception e) {
            Log.d(TAG, "cannot take picture", e);
        }
    }

    /**
     * Picks any image type; the chosen content is copied into mFileTemp when the result comes
     * back.
     */
    public void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }

    /**
     * Passes mFileTemp's path with a 1:1 aspect and scaling enabled; the crop screen is expected
     * to return an "image-path" extra.
     */
    private void startCropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getAbsolutePath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Every route ends in setResult, which uploads mFileTemp. Cancelled or failed results
     * (resultCode other than RESULT_OK) are ignored entirely, including the call to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                try {
                    // The gallery returns a content URI, so its bytes are copied into mFileTemp to
                    // give upload a real file.
                    InputStream inputStream = OneTaskLcActivity.this.getContentResolver().openInputStream(
                            data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    // Cropping, when enabled, starts only after the copy is closed so CropImage
                    // reads the complete file.
                    if (isCropImage) {
                        startCropImage();
                    } else {
                        setResult();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while creating temp file", e);
                }
                break;
            // No copy is needed here because the camera already wrote into mFileTemp.
            case REQUEST_CODE_TAKE_PICTURE:
                if (isCropImage) {
                    startCropImage();
                } else {
                    setResult();
                }
                break;
            case REQUEST_CODE_CROP_IMAGE:
                // This local path shadows the field. It is only checked for null, and the upload
                // still uses mFileTemp.
                String path = data.getStringExtra("image-path");
                if (path == null) {
                    return;
                }
                setResult();
                break;
            }
            // A crop result without an image path returns early and skips this call.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uploads only when mFileTemp is set and the file exists, so a cancelled capture that wrote
     * nothing triggers no request.
     */
    private void setResult() {
        if (mFileTemp != null) {
            if (mFileTemp.exists()) {
                upload(mFileTemp);
            }
        }
    }

    /**
     * Clearing path also empties the adapter's list, since both refer to the same object.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        path.clear();
    }

    /**
     * Copies until read returns -1, using 1024-byte chunks. A 2500-byte stream takes three writes
     * of 1024, 1024 and 452. Neither stream is closed; the caller does that.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Left top-bar button leaves without saving; the right one runs validation and submission.
     */
    class WriteTopBarListener implements Topbar.topbarCilkListener {

        @Override
        public void leftClick() {
            finish();
        }

        @Override
        public void rightClick() {
            commitTask();
        }

    }

    /**
     * Any type other than "camera" opens the gallery.
     */
    class ImageListener implements View.OnClickListener {
        String type;

        public ImageListener(String type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            if (type.equals("camera")) {
                takePicture();
            } else {
                openGallery();
            }
        }
    }

    /**
     * Grid of uploaded photo thumbnails; tapping one opens it in the full-screen viewer.
     */
    public class WriteLogPhotoAdapter extends BaseAdapter {

        private ArrayList<String> path = new ArrayList<String>();
        private Context context;

        public WriteLogPhotoAdapter(Context context, ArrayList<String> path) {
            this.context = context;
            // Replaces the initializer's empty list with the caller's list, so changes made
            // through the activity show up after notifyDataSetChanged.
            this.path = path;
        }

        @Override
        public int getCount() {
            return path == null ? 0 : path.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the path; item data is read from path directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHoder hoder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.gv_write_log, null);
                hoder = new ViewHoder();
                hoder.imageView = (ImageView) convertView.findViewById(R.id.image_writelog);
                convertView.setTag(hoder);
            } else {
                hoder = (ViewHoder) convertView.getTag();
            }
            // The bitmap is decoded from disk on every bind, including when a recycled row is
            // reused.
            hoder.imageView.setImageBitmap(ImageUtils.decodeBitmap(path.get(position)));
            hoder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Position is final, so each listener opens the photo at the index this row was bound
            // to.
            hoder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Setting ImgPos first lets later swipes and the trash button start from the
                    // tapped photo.
                    ImgPos = position;
                    Bitmap bitmap = ImageUtils.decodeBitmap(path.get(position));
                    imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
                    rlWrite.setVisibility(View.GONE);
                    rlLog.setVisibility(View.VISIBLE);
                }
            });
            return convertView;
        }

        class ViewHoder {
            ImageView imageView;
        }
    }

    /**
     * Installs this activity as the view factory, adds fade-in/fade-out transitions and attaches
     * the swipe handler; called once from upload.
     */
    private void InitialImageSwitcher() {

        imageSwitcher1 = (ImageSwitcher) findViewById(R.id.imageswitcher1);
        imageSwitcher1.setFactory(this);
        imageSwitcher1.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        imageSwitcher1
                .setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        BindTouchListener();
    }

    private void BindTouchListener() {
        // 绑定Touch监听器
        imageSwitcher1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true on ACTION_DOWN keeps the gesture's later events, including
                // ACTION_UP, coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = (int) event.getX();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    upX = (int) event.getX();
                    // A horizontal move of more than 100 pixels counts as a swipe. Down at 50 and
                    // up at 200 gives 150, so a rightward swipe shows the previous photo; the
                    // reverse shows the next one. Shorter moves change nothing.
                    if (upX - downX > 100) {
                        Bitmap bitmap = ImageUtils.decodeBitmap(GetPreviousPicture());
                        imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
                    } else if (downX - upX > 100) {
                        Bitmap bitmap = ImageUtils.decodeBitmap(GetNextPicture());
                        imageSwitcher1.setImageDrawable(ImageUtils.bitmapToDrawable(bitmap));
                    }
                }
                return false;
            }
        });
    }

    /**
     * Called by the ImageSwitcher for its child views: a black-backed, centre-fitted ImageView
     * that fills the switcher.
     */
    @Override
    @SuppressLint("InlinedApi")
    public View makeView() {
        ImageView iv = new ImageView(this);
        // 设置ImageView的背景颜色
        iv.setBackgroundColor(Color.BLACK);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return iv;
    }

    /**
     * Advances ImgPos and wraps past the end. With three photos, 2 becomes 0. Assumes path is
     * non-empty.
     */
    private String GetNextPicture() {
        ImgPos++;
        if (ImgPos > path.size() - 1) {
            ImgPos = 0;
        }
        return path.get(ImgPos);
    }

    /**
     * Moves ImgPos back and wraps below zero. With three photos, 0 becomes 2. Assumes path is
     * non-empty.
     */
    private String GetPreviousPicture() {
        ImgPos--;
        if (ImgPos < 0) {
            ImgPos = path.size() - 1;
        }
        return path.get(ImgPos);
    }
}
