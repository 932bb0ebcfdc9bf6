/*
 * Address book screen that fetches the contact list from a remote tel interface and shows the
 * superior's details above an expandable list of groups. onCreate calls initView to bind the top
 * bar and superior views, binds the list, and then calls getAddressInfo. A successful response is
 * kept in result, which setBossInfo reads and CustomerAdapter receives. The adapter is created
 * only after that response, so the list has no groups, and no expand events, before it exists.
 */
package com.galvetia.oamanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.CustomExpandableListView;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.MyBitmapUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanager.util.Utility;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录主页面
 */
public class AddressBookActivity extends BaseActivity {
	private Topbar topbarAddress;  //标题栏
	private CustomExpandableListView expandableListView;  //扩展ListView
	private CustomerAdapter customerAdapter; 
	
	private TextView textAddressName;  //上司姓名
	private TextView textAddressEmail; //上司邮箱
	
	private MyBitmapUtils bitmapUtils = new MyBitmapUtils();  //图片工具类
	private JSONObject result;
	private ImageView imageAddressBoss;
	private ImageView imageAddressBphone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book);
		
		initView();
		
		// The list must be bound before getAddressInfo, because onSuccess sets the adapter on it.
		expandableListView = (CustomExpandableListView)findViewById(R.id.expandable_list_view_id);
		expandableListView.setGroupIndicator(null); //不显示分组指示器
		
		
		//只展开一个二级列表
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {  
			@Override  
			public void onGroupExpand(int groupPosition) {  
				// Expanding one group collapses every other one, so at most one stays open. For
				// example, with three groups, expanding group 1 collapses groups 0 and 2.
				for (int i = 0; i < customerAdapter.getGroupCount(); i++) {  
					if (i != groupPosition) {  
						expandableListView.collapseGroup(i);  
					}  
				}  
			}  
		});
		
		//点击二级列表触发事件
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning true marks the child click as handled, and nothing else happens.
				return true;
			}
		});

		//获取信息
		getAddressInfo();
	
	}
	
	private void getAddressInfo() {
		showDialog();
		AjaxParams loginPara = new AjaxParams();
		loginPara.put("func_name", "get_tel_list");
		loginPara.put("eq_id", AppUtils.getDeviceId(AddressBookActivity.this));
		loginPara.put("appver", AppUtils.getVersion(AddressBookActivity.this));
		loginPara.put("platform", "android");
		loginPara.put("ip", AppUtils.getIpAddress());
		// Sends an empty user_id when no userId is stored.
		loginPara.put("user_id", PrefUtils.getString("userId", "", AddressBookActivity.this));
		FinalHttp fh = new FinalHttp();
		fh.get("http://a.oamanager.example/interface_app/tel_interface.php", loginPara, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, int errorNo,
					String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(AddressBookActivity.this, "网络错误,请检查");
						closeDialog();
					}
				});
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					// Stored in a field so that setBossInfo can read the same response.
					result =  new JSONObject(t.toString());
					if (result.getString("error").equals("0")){
						// The superior's details are filled before the adapter is built from the
						// same result.
						setBossInfo();
						customerAdapter = new CustomerAdapter(result,AddressBookActivity.this);
						expandableListView.setAdapter(customerAdapter);
						
						Utility.setListViewHeight(expandableListView);
					}else if (result.getString("error").equals("2")){
						Intent intent = new Intent(AddressBookActivity.this,LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// The login screen is started with a cleared task, this screen finishes,
						// and the stored preferences are cleared.
						finish();
						PrefUtils.clear(AddressBookActivity.this);
						ToastUtils.show(AddressBookActivity.this, "您的账号已在别处登录,请重新登录");
					}else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(AddressBookActivity.this, "申请数据失败");
							}
						});
					}
				} catch (JSONException e) {
					// A non-JSON body or a missing "error" key only prints a stack trace and shows
					// no toast.
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}

		});
		
	}

	/**
	 * Reads body.admin_user four times. The first missing key throws and leaves all later steps
	 * undone. For example, a missing email leaves the name shown but attaches no dial listener.
	 */
	private void setBossInfo() {
		try {
			//设置头像
			bitmapUtils.display(imageAddressBoss, result.getJSONObject("body").getJSONObject("admin_user").getString("headimgurl"), R.drawable.test);
			//设置名字
			textAddressName.setText(result.getJSONObject("body").getJSONObject("admin_user").getString("user_name"));
			//设置邮箱
			textAddressEmail.setText(result.getJSONObject("body").getJSONObject("admin_user").getString("email"));
			// Final so the click listener below can capture it.
			final String phoneNum=result.getJSONObject("body").getJSONObject("admin_user").getString("mobile_phone");
			//设置打电话
			imageAddressBphone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					Uri data = Uri.parse("tel:" +phoneNum );
					intent.setData(data);
					startActivity(intent);
					
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		topbarAddress = (Topbar) findViewById(R.id.topbar_address);
		topbarAddress.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			
			@Override
			public void rightClick() {
			}
			
			@Override
			public void leftClick() {
				finish();
			}
		});
		
		imageAddressBoss = (ImageView) findViewById(R.id.image_address_boss);
		imageAddressBphone = (ImageView) findViewById(R.id.image_address_bphone);
		
		textAddressName = (TextView) findViewById(R.id.text_address_name);
		textAddressEmail = (TextView) findViewById(R.id.text_address_email);
	}
}
