/*
 * Wires form fields to picker dialogs: date and time pickers, a department-then-person choice,
 * fixed word lists and a project-lead list. Each constructor fills only the fields that one picker
 * needs, so the caller must follow it with the matching set method. That method only installs
 * click listeners, and the dialogs open on click. Choices come back through the TextViews, the
 * public bmId and to_user_id fields, the position field, and the static Constant.startTime and
 * Constant.endTime.
 */
package com.galvetia.oamanager.entity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvetia.oamanager.util.ToastUtils;
import com.galvetia.oamanger.constant.Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * 表单里的选择器:时间、部门和负责人、固定类型、项目负责人
 */
public class SetTimeUtils {

	/**
	 * These arrays back replyType. The picked entry's text is written into the field and later
	 * matched against the field's text to preselect it.
	 */
	private static final String[] QJ_TYPES = { "事假", "病假", "年假", "婚假", "产假", "丧假", "调休" };
	private static final String[] FILE_BMS = { "总经办", "行政部", "人事部", "财务部", "技术部", "市场部", "销售部" };
	private static final String[] FILE_TYPES = { "通知", "请示", "报告", "批复", "函", "会议纪要", "其他" };

	private Context context;
	// 开始、结束时间
	private LinearLayout startLL, endLL;
	private TextView startText, endText;
	private TextView sMonth, sHour, eMonth, eHour;
	// 部门、负责人
	private LinearLayout bmLL, fzrLL;
	private TextView bmText, fzrText;
	private JSONArray ranks;
	/**
	 * Set when a department is picked, or set to the first department by setStrTaskBm. setFzr
	 * lists only the users of the department with this rank_id.
	 */
	public String bmId;
	/**
	 * Holds the picked person's user_id, which is used to preselect that person when the person
	 * dialog opens again.
	 */
	public String to_user_id;
	// 固定列表、项目负责人
	private String type;
	private LinearLayout ll;
	private TextView text;
	private ArrayList<String> rows;
	/**
	 * Index of the last pick in the project-lead list. It starts at 0, so the first row is
	 * preselected until a pick or setPosition changes it.
	 */
	private int position = 0;

	/**
	 * 开始、结束时间(yyyy-MM-dd HH:mm 或 yyyy-MM-dd)
	 */
	public SetTimeUtils(LinearLayout startLL, LinearLayout endLL, Context context, TextView startText,
			TextView endText) {
		this.startLL = startLL;
		this.endLL = endLL;
		this.context = context;
		this.startText = startText;
		this.endText = endText;
	}

	/**
	 * 开始、结束时间,分开显示月日和时分,并写入Constant.startTime/endTime
	 */
	public SetTimeUtils(LinearLayout startLL, LinearLayout endLL, Context context, TextView sMonth,
			TextView sHour, TextView eMonth, TextView eHour) {
		this.startLL = startLL;
		this.endLL = endLL;
		this.context = context;
		this.sMonth = sMonth;
		this.sHour = sHour;
		this.eMonth = eMonth;
		this.eHour = eHour;
	}

	/**
	 * 部门和负责人
	 */
	public SetTimeUtils(String str, LinearLayout bmLL, LinearLayout fzrLL, Context context, TextView bmText,
			TextView fzrText) {
		this.bmLL = bmLL;
		this.fzrLL = fzrLL;
		this.context = context;
		this.bmText = bmText;
		this.fzrText = fzrText;
	}

	/**
	 * ranks is only set by this constructor. setBmAndFzer and setStrTaskBm read it, so they need
	 * this form.
	 */
	public SetTimeUtils(String str, LinearLayout bmLL, LinearLayout fzrLL, Context context, TextView bmText,
			TextView fzrText, JSONArray ranks) {
		this(str, bmLL, fzrLL, context, bmText, fzrText);
		this.ranks = ranks;
	}

	/**
	 * 固定列表:qjType 请假类型, fileBm 拟稿部门, fileType 文件类别
	 */
	public SetTimeUtils(String type, LinearLayout ll, Context context, TextView text) {
		this.type = type;
		this.ll = ll;
		this.context = context;
		this.text = text;
	}

	/**
	 * 项目负责人,rows 的顺序与负责人数组相同
	 */
	public SetTimeUtils(LinearLayout ll, Context context, TextView text, ArrayList<String> rows) {
		this.ll = ll;
		this.context = context;
		this.text = text;
		this.rows = rows;
	}

	public void setTaskTimes() {
		// Both fields use minute precision, and each field's current text seeds its own picker.
		setDateTime(startLL, startText, "yyyy-MM-dd HH:mm", true);
		setDateTime(endLL, endText, "yyyy-MM-dd HH:mm", true);
	}

	public void setTaskEnd() {
		setDateTime(endLL, endText, "yyyy-MM-dd HH:mm", true);
	}

	public void setProjectTime() {
		// These are date-only fields, so the time dialog is skipped.
		setDateTime(startLL, startText, "yyyy-MM-dd", false);
		setDateTime(endLL, endText, "yyyy-MM-dd", false);
	}

	public void setTime() {
		// The start field reads and writes Constant.startTime, and the end field reads and writes
		// Constant.endTime.
		setMonthHour(startLL, sMonth, sHour, true);
		setMonthHour(endLL, eMonth, eHour, false);
	}

	/**
	 * 先选部门,再选该部门的负责人
	 */
	public void setBmAndFzer() {
		bmLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Names are rebuilt from ranks on every click. The department whose rank_id equals
				// bmId is preselected; with no match, checked stays -1 and no item is preselected.
				final String[] names = new String[ranks.length()];
				int checked = -1;
				try {
					for (int i = 0; i < ranks.length(); i++) {
						names[i] = ranks.getJSONObject(i).getString("rank_name");
						if (ranks.getJSONObject(i).getString("rank_id").equals(bmId)) {
							checked = i;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed entry ends the click without showing the dialog.
					return;
				}
				showList("选择部门", names, checked, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String id = ranks.getJSONObject(which).getString("rank_id");
							// Picking the same department again keeps the chosen person.
							if (!id.equals(bmId)) {
								// 换了部门,负责人要重新选
								bmId = id;
								bmText.setText(names[which]);
								to_user_id = "";
								fzrText.setText("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		// The person field's listener is installed together with the department field's. It reads
		// bmId only when clicked, so it always lists the department current at that moment.
		setFzr();
	}

	/**
	 * 部门固定为第一个部门,只选负责人
	 */
	public void setStrTaskBm() {
		try {
			// With an empty ranks, bmId stays unset, and the person picker answers with the
			// pick-a-department toast.
			if (ranks.length() > 0) {
				JSONObject rank = ranks.getJSONObject(0);
				bmId = rank.getString("rank_id");
				bmText.setText(rank.getString("rank_name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setFzr();
	}

	public void replyType() {
		final String[] items;
		final String title;
		if ("qjType".equals(type)) {
			items = QJ_TYPES;
			title = "请假类型";
		} else if ("fileBm".equals(type)) {
			items = FILE_BMS;
			title = "拟稿部门";
		} else {
			// Any other type, including null, falls back to the file-category list.
			items = FILE_TYPES;
			title = "文件类别";
		}
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int checked = -1;
				// The entry equal to the field's current text is preselected. If nothing matches,
				// nothing is preselected.
				for (int i = 0; i < items.length; i++) {
					if (items[i].equals(text.getText().toString())) {
						checked = i;
					}
				}
				showList(title, items, checked, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						text.setText(items[which]);
					}
				});
			}
		});
	}

	/**
	 * 行的格式是 "\t\t姓名\t\t部门\t\t",选中后显示 "部门\t\t姓名"
	 */
	public void setProjectFzr() {
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty list opens no dialog.
				if (rows.size() == 0) {
					return;
				}
				final String[] items = new String[rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					// Trimming removes the leading and trailing tabs, leaving the name, two tabs
					// and the department.
					items[i] = rows.get(i).trim();
				}
				showList("选择负责人", items, position, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						position = which;
						String row = items[which];
						int tab = row.indexOf("\t");
						// For a trimmed row "N\t\tD", tab is 1, name is "N" and rank is "D", so
						// the field shows "D\t\tN". A row without a tab shows two tabs followed by
						// the whole row.
						String name = tab < 0 ? row : row.substring(0, tab);
						String rank = tab < 0 ? "" : row.substring(tab).trim();
						text.setText(rank + "\t\t" + name);
					}
				});
			}
		});
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * 负责人:列出当前部门(bmId)的人员
	 */
	private void setFzr() {
		fzrLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					JSONArray users = null;
					// Finds the department whose rank_id equals bmId. When none matches, including
					// while bmId is still null, users stays null.
					for (int i = 0; i < ranks.length(); i++) {
						if (ranks.getJSONObject(i).getString("rank_id").equals(bmId)) {
							users = ranks.getJSONObject(i).getJSONArray("users");
						}
					}
					if (users == null) {
						ToastUtils.show(context, "请先选择部门");
						return;
					}
					final JSONArray userArr = users;
					String[] names = new String[userArr.length()];
					int checked = -1;
					for (int i = 0; i < userArr.length(); i++) {
						names[i] = userArr.getJSONObject(i).getString("user_name");
						// The person whose user_id equals to_user_id is preselected.
						if (userArr.getJSONObject(i).getString("user_id").equals(to_user_id)) {
							checked = i;
						}
					}
					showList("选择负责人", names, checked, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								to_user_id = userArr.getJSONObject(which).getString("user_id");
								fzrText.setText(userArr.getJSONObject(which).getString("user_name"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 点击后选日期(和时间),按 format 写入 textView
	 */
	private void setDateTime(LinearLayout layout, final TextView textView, final String format,
			final boolean withTime) {
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One formatter both parses the field's current text as the picker's starting
				// value and formats the result, so the field keeps a single format.
				final SimpleDateFormat sdf = new SimpleDateFormat(format);
				showPicker(toCalendar(textView.getText().toString(), sdf), withTime, new OnPickListener() {

					@Override
					public void onPick(Calendar calendar) {
						textView.setText(sdf.format(calendar.getTime()));
					}
				});
			}
		});
	}

	/**
	 * 点击后选日期和时间,显示 MM月dd日 和 HH:mm,Constant 里存 yyyy-MM-dd HH:mm
	 */
	private void setMonthHour(LinearLayout layout, final TextView month, final TextView hour, final boolean start) {
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// The starting value comes from the shared Constant field, because the two
				// TextViews hold only partial text without the year.
				String time = start ? Constant.startTime : Constant.endTime;
				showPicker(toCalendar(time, sdf), true, new OnPickListener() {

					@Override
					public void onPick(Calendar calendar) {
						// The display splits month-day and hour-minute, while Constant keeps the
						// full value including the year.
						month.setText(new SimpleDateFormat("MM月dd日").format(calendar.getTime()));
						hour.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
						if (start) {
							Constant.startTime = sdf.format(calendar.getTime());
						} else {
							Constant.endTime = sdf.format(calendar.getTime());
						}
					}
				});
			}
		});
	}

	/**
	 * 解析已有的时间作为初始值,解析不了就用现在
	 */
	private Calendar toCalendar(String time, SimpleDateFormat sdf) {
		Calendar calendar = Calendar.getInstance();
		// Null, and text that fails to parse such as an empty field, both leave the current date
		// and time as the starting value.
		if (time != null) {
			try {
				calendar.setTime(sdf.parse(time));
			} catch (ParseException e) {
				// 用现在的时间
			}
		}
		return calendar;
	}

	/**
	 * 日期对话框,withTime 时接着弹出时间对话框
	 */
	private void showPicker(final Calendar calendar, final boolean withTime, final OnPickListener listener) {
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The month from DatePickerDialog is zero-based like Calendar.MONTH, so it passes
				// straight through. The picker was also seeded from that same field.
				calendar.set(year, monthOfYear, dayOfMonth);
				if (!withTime) {
					listener.onPick(calendar);
					return;
				}
				// The time dialog opens only after a date is set. It starts from the calendar's
				// existing hour and minute and uses 24-hour mode.
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						// The same Calendar is mutated and handed on, so the listener sees the new
						// date and time together.
						listener.onPick(calendar);
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showList(String title, String[] items, int checked, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title)
				.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes on the first tap, so picking an item also confirms it.
						dialog.dismiss();
						listener.onClick(dialog, which);
					}
				}).show();
	}

	/**
	 * Receives the calendar once the date, and for withTime also the time, has been set.
	 */
	private interface OnPickListener {
		void onPick(Calendar calendar);
	}

}
