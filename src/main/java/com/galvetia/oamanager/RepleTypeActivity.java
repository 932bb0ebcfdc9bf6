/*
 * Shows a grid of approval request types and opens the matching form screen when one is tapped.
 * GridAdapter draws each cell from the parallel image and text arrays by position, and the click
 * handler maps the same positions 0 to 6 to their activities. The order of both arrays and of the
 * switch cases therefore has to stay aligned. The top bar's left button closes the screen.
 */
package com.galvetia.oamanager;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.IntentUtils;

public class RepleTypeActivity extends BaseActivity {
	private GridView gvReplyType;
	private GridAdapter gridAdapter;
	/**
	 * Icons by grid position: index i pairs with text[i] and with case i in the click switch.
	 */
	private int[] image ={
			R.drawable.qj,
			R.drawable.jb,
			R.drawable.wq,
			R.drawable.cg,
			R.drawable.bx,
			R.drawable.wj,
			R.drawable.qt
	};
	private String[] text ={"请假","加班","外勤","采购","报销","文件","其他"};
	private Topbar topbarReplyType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reple_type);
		initView();
	}
	private void initView() {
		//创建批复表格
		gvReplyType = (GridView) findViewById(R.id.gv_reply_type);
		gridAdapter = new GridAdapter();
		gvReplyType.setAdapter(gridAdapter);
		gvReplyType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position of the tapped cell selects the form; a position with no case falls
				// to default and does nothing.
				switch (position) {
				//请假
				case 0:
					IntentUtils.startActivity(RepleTypeActivity.this, QjTypeActivity.class);
					break;
				//加班
				case 1:
					IntentUtils.startActivity(RepleTypeActivity.this, JbTypeActivity.class);
					break;
				//外勤
				case 2:
					IntentUtils.startActivity(RepleTypeActivity.this, WqTypeActivity.class);
					break;
				//采购
				case 3:
					IntentUtils.startActivity(RepleTypeActivity.this, CgTypeActivity.class);
					break;
				//报销
				case 4:
					IntentUtils.startActivity(RepleTypeActivity.this, BxTypeActivity.class);
					break;
				//文件
				case 5:
					IntentUtils.startActivity(RepleTypeActivity.this, FileTypeActivity.class);
					break;
				//其他
				case 6:
					IntentUtils.startActivity(RepleTypeActivity.this, OtherTypeActivity.class);
					break;
				default:
					break;
				}
			}
		});
		topbarReplyType = (Topbar) findViewById(R.id.topbar_reply_type);
		topbarReplyType.setOnTopbarClickListener(new Topbar.topbarCilkListener() {
			@Override
			public void rightClick() {
			}
			@Override
			public void leftClick() {
				finish();
			}
		});
	}
	private class GridAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// The grid shows nine cells while the arrays hold seven types, so cells 7 and 8 get a
			// blank label, and tapping them reaches the switch's default.
			return 9;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView==null) {
				convertView = View.inflate(RepleTypeActivity.this, R.layout.replytype_gv_item, null);
				holder= new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image_replytype_gv);
				holder.text = (TextView) convertView.findViewById(R.id.text_replytype_gv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Positions inside the arrays get an icon and a label; positions past the end, e.g. 7
			// when text has seven entries, only have their label cleared.
			if (text.length-1>=position) {
				holder.image.setImageResource(image[position]);
				holder.text.setText(text[position]);
			} else {
				holder.text.setText("");
			}
			return convertView;
		}
		class ViewHolder{
			ImageView image;
			TextView text;
		}
	}
}
