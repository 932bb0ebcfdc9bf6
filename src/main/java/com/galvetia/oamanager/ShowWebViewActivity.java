package com.galvetia.oamanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ShowWebViewActivity extends BaseActivity {
	private Topbar topbar_showview;
	private WebView wvShowWeb;
	private Button btnShowSign;//签到
	private Button btnShowYes;//同意
	private Button btnShowNo;//拒绝
	private Button btnShowYes1;//同意
	private Button btnShowNo1;//拒绝
	private Button btnShowYesno;//同意拒绝
	private String id;//审批id
	private String state;//签收按钮显示
	private String type;//类型
	private String url=null;//资源网址
	private String status;//同意 1
	private LinearLayout llShowBottom;//底部按钮
	private LinearLayout llShowSign;//底部签到
	private LinearLayout llShowSignA;//A
	private LinearLayout llShowSignB;//B
	private LocationClient locationClient=null;
	private static final int UPDATE_TIME = 5000;
	private static int LOCATION_COUTNS = 0;
	 // 位置  
    private String city;  
    private String position;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_web_view);
		topbar_showview=(Topbar)this.findViewById(R.id.topbar_showview);
		topbar_showview.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			
			@Override
			public void rightClick() {
				
			}
			
			@Override
			public void leftClick() {
				finish();
				
			}
		});
		llShowBottom=(LinearLayout)this.findViewById(R.id.ll_show_bottom);//底部按钮
		llShowSign=(LinearLayout)this.findViewById(R.id.ll_show_sign);//签到
		llShowSignB=(LinearLayout)this.findViewById(R.id.ll_show_signB);//B组
		llShowSignA=(LinearLayout)this.findViewById(R.id.ll_show_signA);//A组
		btnShowSign=(Button)this.findViewById(R.id.btn_show_sign);//签到
		btnShowYes=(Button)this.findViewById(R.id.btn_show_yes);//同意
		btnShowNo=(Button)this.findViewById(R.id.btn_show_no);//拒绝
		btnShowYes1=(Button)this.findViewById(R.id.btn_show_yes1);//同意
		btnShowNo1=(Button)this.findViewById(R.id.btn_show_no1);//拒绝
		btnShowYesno=(Button)this.findViewById(R.id.btn_show_yesno);//同意拒绝
		btnShowSign.setOnClickListener(new SignListener());//签到
		btnShowYes.setOnClickListener(new YesListener());//同意
		btnShowNo.setOnClickListener(new NoListener());//拒绝
		btnShowYes1.setOnClickListener(new YesListener());//同意
		btnShowNo1.setOnClickListener(new NoListener());//拒绝
		btnShowYesno.setOnClickListener(new YesNoListener());//同意拒绝
		Intent intent=getIntent();
		id=intent.getExtras().getString("id");
		state=intent.getExtras().getString("state");
		type=intent.getExtras().getString("type");
		wvShowWeb=(WebView)this.findViewById(R.id.wv_show_web);
		wvShowWeb.getSettings().setJavaScriptEnabled(true);
		wvShowWeb.setWebViewClient(new WebViewClient());
		wvShowWeb.setWebChromeClient(new WebChromeClient());
        locationClient = new LocationClient(this);  
        LocationClientOption option = new LocationClientOption();  
        option.setOpenGps(true);  
        option.setCoorType("bd09ll");  
        option.setPriority(LocationClientOption.NetWorkFirst);  
        option.setProdName("LocationDemo");  
        option.setScanSpan(UPDATE_TIME);  
        locationClient.setLocOption(option);  
        locationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
		        if (location!= null ) {
		        	city = location.getAddrStr();  
                    position = location.getLongitude() + "," + location.getLatitude();  
		        }
			}
		});
        if (locationClient != null) {  
            locationClient.start();  
            locationClient.requestLocation();  
        } 
	}

	@Override
	protected void onResume() {
		super.onResume();
		getHtmlUrl();//获取网址
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		  if (locationClient != null && locationClient.isStarted()) {  
              locationClient.stop();  
              locationClient = null;  
          } 
	}
	
	private void getHtmlUrl(){
		showDialog();
		AjaxParams loginPara=new AjaxParams();
		loginPara.put("func_name","show");
		loginPara.put("eq_id",AppUtils.getDeviceId(ShowWebViewActivity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(ShowWebViewActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", ShowWebViewActivity.this));
		loginPara.put("arguments","{\"approval_id\":\"" + id + "\"}");
		FinalHttp fh=new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {  
	        @Override    
	        public void onFailure(Throwable t,int errorNo, String strMsg) {    
	            super.onFailure(t, errorNo, strMsg);
	            runOnUiThread(new Runnable() {
					public void run() {
	            		ToastUtils.show(ShowWebViewActivity.this, "网络错误");
	            		closeDialog();
					}
				});
	        } 
	        @Override
	        public void onSuccess(Object t) {    
	            super.onSuccess(t);
	            closeDialog();
	            try {
					JSONObject jsonObject=new JSONObject(t.toString());
					String signed=jsonObject.getJSONObject("body").getString("signed");//签收判断
					url=jsonObject.getJSONObject("body").getString("url");
					System.out.println("urlurlurlurlurl"+url);
					wvShowWeb.loadUrl(url);
					if(jsonObject.getJSONObject("body").getJSONObject("approval").getString("rank_status").equals("2") || jsonObject.getJSONObject("body").getJSONObject("approval").getString("admin_status").equals("2")){
						llShowBottom.setVisibility(View.GONE);
					}else{
						showBottom(signed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            
	            System.out.println(t.toString());
	        }
		});
	}
	
	public void showBottom(String signed){
		if(null!=com.galvetia.oamanger.constant.Constant.homeJsonObject){
			try {
				String credit_line=com.galvetia.oamanger.constant.Constant.homeJsonObject.getJSONObject("body").getString("credit_line");//0 admin  3董事长
				if(credit_line.equals("0")){//admin
					if(state.equals("yes")){//我收到的
						if(type.equals("外勤")){//如果是外勤
							if(signed.equals("0")){//需要签到
								llShowBottom.setVisibility(View.VISIBLE);//底部显示
								llShowSign.setVisibility(View.VISIBLE);//显示签到
							}else{
								llShowBottom.setVisibility(View.GONE);//底部隐藏
							}
						}
					}else{
						llShowBottom.setVisibility(View.GONE);//底部隐藏
					}
				}else if(credit_line.equals("1")){//B
					if(com.galvetia.oamanger.constant.Constant.mySend){//我发出
						if(state.equals("yes")){//我收到的
							if(type.equals("外勤")){//如果是外勤
								if(signed.equals("0")){//需要签到
									llShowBottom.setVisibility(View.VISIBLE);//底部显示
									llShowSign.setVisibility(View.VISIBLE);//显示签到
								}else{
									llShowBottom.setVisibility(View.GONE);//底部隐藏
								}
							}else{
								llShowBottom.setVisibility(View.GONE);//底部隐藏
							}
						}else{
							llShowBottom.setVisibility(View.GONE);//底部隐藏
						}
					}else{
						if(state.equals("no")){//我收到抄送
							llShowBottom.setVisibility(View.VISIBLE);//显示底部
						    llShowSignB.setVisibility(View.VISIBLE);//显示B
						}else{
							llShowBottom.setVisibility(View.GONE);//底部隐藏
						}
					}
				}else if(credit_line.equals("3")){//董事长
					if(state.equals("no")){//我收到抄送
						llShowBottom.setVisibility(View.VISIBLE);//显示底部
					    llShowSignA.setVisibility(View.VISIBLE);//显示A
					}else{
						llShowBottom.setVisibility(View.GONE);//底部隐藏
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==100 && requestCode==100){
			if(null!=data){
				int flag=data.getIntExtra("flag",0);
				if(flag==1){
					llShowBottom.setVisibility(View.GONE);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	class SignListener implements View.OnClickListener{//签到
		public void onClick(View v) {
			signMethod();
		}
	}
	
	class YesListener implements View.OnClickListener{//同意
		public void onClick(View v) {
			status="1";
			btnMethod();
		}
	}
	
	class NoListener implements View.OnClickListener{//拒绝
		public void onClick(View v) {
			Intent intent=new Intent(ShowWebViewActivity.this,RefuseReasonActivity.class);
			intent.putExtra("id", id);
			startActivityForResult(intent, 100);
		}
	}
	
	class YesNoListener implements View.OnClickListener{//同意拒绝
		public void onClick(View v) {
			status="3";
			btnMethod();
		}
	}
	
	private void btnMethod(){
		showDialog();
		AjaxParams loginPara=new AjaxParams();
		loginPara.put("func_name","approvals_back");
		loginPara.put("eq_id",AppUtils.getDeviceId(ShowWebViewActivity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(ShowWebViewActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", ShowWebViewActivity.this));
		loginPara.put("arguments","{\"status\":\""+status+"\",\"approval_id\":\""+id+"\",\"content\":\"\"}");
		FinalHttp fh=new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {  
	        @Override    
	        public void onFailure(Throwable t,int errorNo, String strMsg) {    
	            super.onFailure(t, errorNo, strMsg);
	            runOnUiThread(new Runnable() {
					public void run() {
	            		ToastUtils.show(ShowWebViewActivity.this, "网络错误");
	            		closeDialog();
					}
				});
	        } 
	        @Override
	        public void onSuccess(Object t) {    
	            super.onSuccess(t);
	            closeDialog();
	            try {
					JSONObject jsonObject=new JSONObject(t.toString());
					if(jsonObject.getString("error").equals("0")){
						runOnUiThread(new Runnable() {
							public void run() {
			            		ToastUtils.show(ShowWebViewActivity.this, "处理完成");
							}
						});
						llShowBottom.setVisibility(View.GONE);
					}else if(jsonObject.getString("error").equals("2")){
						Intent intent=new Intent(ShowWebViewActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(ShowWebViewActivity.this);// 清除本地数据
						ToastUtils.show(ShowWebViewActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						runOnUiThread(new Runnable() {
							public void run() {
								ToastUtils.show(ShowWebViewActivity.this, "处理失败");
							}
						});
					}
	            System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		});
	}
	
	private void signMethod(){
		if(position==null){//还没定位到
			ToastUtils.show(ShowWebViewActivity.this, "正在定位,请稍后再签到");
			return;
		}
		showDialog();
		AjaxParams loginPara=new AjaxParams();
		loginPara.put("func_name","sign");
		loginPara.put("eq_id",AppUtils.getDeviceId(ShowWebViewActivity.this));
		loginPara.put("ip", AppUtils.getIpAddress());
		loginPara.put("appver", AppUtils.getVersion(ShowWebViewActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("user_id", PrefUtils.getString("userId", "", ShowWebViewActivity.this));
		System.out.println("city*******position"+city+position);
		loginPara.put("arguments","{\"address\":"+JSONObject.quote(city)+",\"approval_id\":\""+id+"\",\"points\":\""+position+"\"}");
		FinalHttp fh=new FinalHttp();
		fh.get("http://oa.example/interface_app/approvals_interface.php", loginPara, new AjaxCallBack<Object>() {  
	        @Override    
	        public void onFailure(Throwable t,int errorNo, String strMsg) {    
	            super.onFailure(t, errorNo, strMsg);
	            runOnUiThread(new Runnable() {
					public void run() {
	            		ToastUtils.show(ShowWebViewActivity.this, "网络错误");
	            		closeDialog();
					}
				});
	        } 
	        @Override
	        public void onSuccess(Object t) {    
	            super.onSuccess(t);
	            closeDialog();
	            try {
					JSONObject jsonObject=new JSONObject(t.toString());
					if(jsonObject.getString("error").equals("0")){
						runOnUiThread(new Runnable() {
							public void run() {
			            		ToastUtils.show(ShowWebViewActivity.this, "处理完成");
							}
						});
						llShowBottom.setVisibility(View.GONE);
					}else if(jsonObject.getString("error").equals("2")){
						Intent intent=new Intent(ShowWebViewActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(ShowWebViewActivity.this);// 清除本地数据
						ToastUtils.show(ShowWebViewActivity.this, "您的账号已在别处登录,请重新登录");
					}else{
						runOnUiThread(new Runnable() {
							public void run() {
								ToastUtils.show(ShowWebViewActivity.this, "处理失败");
							}
						});
					}
	            System.out.println(t.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		});
	}
}
