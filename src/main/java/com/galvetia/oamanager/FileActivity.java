/*
 * Lists the user's files fetched from the server, downloads a tapped file to external storage
 * using several parallel threads, shows the progress, and then opens the file or extracts it if it
 * is a zip. onCreate builds the views and requests the list at once. The response fills jsonarray,
 * which both the adapter and the click handler read. A click goes to doDownload, which either
 * reuses a local copy or starts downloadTask. That thread polls its workers and posts byte totals
 * to mHandler, which drives the progress overlay and, at 100 percent, opens the file whose path is
 * held in filepath.
 */
package com.galvetia.oamanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvetia.oamanager.entity.FileDownloadThread;
import com.galvetia.oamanager.ui.BaseActivity;
import com.galvetia.oamanager.ui.Topbar;
import com.galvetia.oamanager.util.AppUtils;
import com.galvetia.oamanager.util.OpenFileUtils;
import com.galvetia.oamanager.util.PrefUtils;
import com.galvetia.oamanager.util.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipException;

import me.maxwin.view.XListView;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程文件列表
 */
public class FileActivity extends BaseActivity {
	private XListView xlistFile;// 文件列表
	private JSONObject result;// 返回值
	private Topbar topbarFile; // 标题
	private ProgressBar mProgressbar;// 进度条
	private TextView mMessageView; // 进度百分比
	/**
	 * Full local path of the current download. doDownload sets it and mHandler reads it once
	 * progress reaches 100, so starting a new download replaces it.
	 */
	private String filepath;// 文件的路径
	/**
	 * Overlay shown while a download runs; its visibility also decides whether the back key closes
	 * the screen.
	 */
	private LinearLayout view;// 进度显示布局
	private downloadTask task;
	/**
	 * Stays null until the list request succeeds with error "0". Until then clicks do nothing and
	 * the adapter reports zero rows.
	 */
	private JSONArray jsonarray;// 文件列表信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		initView();
	}

	private void initView() {
		xlistFile = (XListView) findViewById(R.id.xlist_file);
		// The request is sent before the progress views below are looked up; its callbacks touch
		// only xlistFile, which is already assigned.
		this.getFileList();
		topbarFile = (Topbar) findViewById(R.id.topbar_file);
		topbarFile.setOnTopbarClickListener(new TopBarListener());
		mMessageView = (TextView) findViewById(R.id.download_message);
		mProgressbar = (ProgressBar) findViewById(R.id.download_progress);
		view = (LinearLayout) findViewById(R.id.back);
		xlistFile.setPullLoadEnable(false);// 关闭底部加载
		xlistFile.setPullRefreshEnable(false);// 关闭头部刷新
		xlistFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 文件开始下载
				if(jsonarray!=null){
					try {
						// The click position is one higher than the JSON index, so tapping
						// position 1 downloads element 0. Both the URL and the saved name come
						// from that element.
						String downloadUrl = jsonarray.getJSONObject(
								position - 1).getString("file_url");
						String fileName = jsonarray.getJSONObject(position - 1)
								.getString("file_name");
						doDownload(downloadUrl, fileName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 获取文件列表
	 */
	public void getFileList() {
		// Shows the loading dialog, which both the failure callback and the success callback
		// close.
		showDialog();
		AjaxParams params = new AjaxParams();
		params.put("func_name", "get_file_list");// get_file_list，返回文件列表
		params.put("eq_id", AppUtils.getDeviceId(FileActivity.this));// 设备
																		// ID号-普通字符串
		params.put("appver", AppUtils.getVersion(FileActivity.this));
		params.put("platform", "android");// 设备平台名称
		params.put("ip", AppUtils.getIpAddress());// 客户端IP地址
		params.put("user_id",
				PrefUtils.getString("userId", "", FileActivity.this));// 用户ID
		FinalHttp http = new FinalHttp();
		http.get("http://oa.example/interface_app/file_interface.php", params, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, int errorNo, final String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(FileActivity.this, "网络错误,请检查");
						closeDialog();
					}
				});
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				closeDialog();
				try {
					result = new JSONObject(t.toString());
					// Server status codes: "0" stores the body array and attaches the adapter. "2"
					// means the account is logged in elsewhere, so preferences are cleared and the
					// task stack is replaced by LoginActivity. Any other code only shows a failure
					// toast. A body that is not valid JSON is only printed.
					if (result.getString("error").equals("0")) {
						jsonarray = result.getJSONArray("body");
						if (result.getString("error").equals("0")) {
							xlistFile.setAdapter(new FileAdapter());
						}
					} else if (result.getString("error").equals("2")) {
						Intent intent = new Intent(FileActivity.this,
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
						PrefUtils.clear(FileActivity.this);
						ToastUtils.show(FileActivity.this, "您的账号已在别处登录,请重新登录");
					}
					else{
						ToastUtils.show(FileActivity.this, "文件列表获取失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println(t.toString());
			}
		});
	}
	/**
	 * Receives the summed byte count from downloadTask about every 50 ms. It converts that count
	 * to a percentage of the progress bar's maximum, which downloadTask set to the content length.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressbar.setProgress(msg.getData().getInt("size"));
			float temp = (float) mProgressbar.getProgress()
					/ (float) mProgressbar.getMax();
			// Worked example: a maximum of 1000 and 250 bytes give 0.25, shown as 25 %. The cast
			// truncates, so 999 of 1000 still shows 99, and only a complete count reaches the 100
			// branch.
			int progress = (int) (temp * 100);
			// A zero percentage reveals the overlay and makes it clickable, so touches do not
			// reach the list beneath.
			if (progress == 0) {
				view.setVisibility(View.VISIBLE);
				view.setClickable(true);
				view.setFocusableInTouchMode(true);
			}
			if (progress == 100) {
				Toast.makeText(FileActivity.this, "下载完成！", Toast.LENGTH_LONG)
						.show();
				view.setVisibility(View.GONE);
				view.setClickable(false);
				System.out.println("文件的路径是:" + filepath);
				File file = new File(filepath);
				// 获取文件类型
				String type = filepath.substring(filepath.lastIndexOf(".") + 1,
						filepath.length()).toLowerCase();
				if (type.equals("zip")) {
					try {
						// 创建文件解压保存目录
						File file2 =new File(Environment.getExternalStorageDirectory()
								+ "/galvetia.oamanager/" + file.getName().substring(0, file.getName().indexOf(".")) + "/");
						if(!file2.exists()){
							System.out.println("创建目录。。。。。。。。。。。");
							file2.mkdir();
						}
						unZipFile(filepath, Environment.getExternalStorageDirectory()
								+ "/galvetia.oamanager/" + file.getName().substring(0, file.getName().indexOf(".")) + "/");
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// 调用系统打开其他文件
					try {
						// Any other type is handed to OpenFileUtils for a viewing intent. If no
						// installed app handles it, nothing is opened and no message is shown.
						startActivity(OpenFileUtils.openFile(filepath));
					} catch (ActivityNotFoundException e) {
						// 没有能打开此类文件的应用: 不打开
					}
				}
			}
			// 设置百分比
			mMessageView.setText("下载进度:" + progress + " %");
		}
	};

	/**
	 * Background thread that splits one download among threadNum FileDownloadThread workers. It
	 * reports their combined progress to mHandler until all of them finish.
	 */
	class downloadTask extends Thread {
		private String downloadUrl;
		private int threadNum;// 开启下载线程的个数
		private String filePath;// 保存文件路径地址
		/**
		 * Computed in run from the content length.
		 */
		private int blockSize;// 每一个线程下载的大小

		public downloadTask(String downloadUrl, int threadNum, String fileptah) {
			this.downloadUrl = downloadUrl;
			this.threadNum = threadNum;
			this.filePath = fileptah;
		}

		@Override
		public void run() {
			FileDownloadThread[] threads = new FileDownloadThread[threadNum];// 根据线程的数量定义FileDownloadThread[]数组
			try {
				URL url = new URL(downloadUrl);
				Log.d("FileActivity", "download file http path:" + downloadUrl);
				URLConnection conn = url.openConnection();
				// A length of zero or less skips the download entirely and only prints a message.
				// No progress is posted, so the overlay never appears.
				int fileSize = conn.getContentLength();// 根据响应获取文件大小
				if (fileSize > 0) {
					mProgressbar.setMax(fileSize);
					// Rounds the share up so the blocks cover the whole file. For example, 1003
					// bytes over 5 threads leaves a remainder of 3, so each block is 201 bytes,
					// covering 1005.
					blockSize = (fileSize % threadNum) == 0 ? fileSize
							/ threadNum : fileSize / threadNum + 1;// 每个线程下载文件的大小
					Log.d("FileActivity", "fileSize:" + fileSize
							+ "  blockSize:");
					File file = new File(filePath);
					// All workers write to the same File. Each one gets the URL, the block size
					// and a one-based index.
					for (int i = 0; i < threads.length; i++) {// 开启线程下载
						threads[i] = new FileDownloadThread(url, file,
								blockSize, (i + 1));
						threads[i].setName("Thread:" + i);
						threads[i].start();
					}
					boolean isfinished = false;
					int downloadedAllSize = 0;// 当前下载的总大小
					// Polls every 50 ms. Each pass resets the total and sums every worker's
					// downloaded length. The loop stays unfinished while any worker reports
					// incomplete, and it posts the total even on the final pass.
					while (isfinished == false) {// 循环判断所有线程是否完成下载
						isfinished = true;
						downloadedAllSize = 0;
						for (int i = 0; i < threads.length; i++) {
							downloadedAllSize += threads[i].getDownloadLength();
							if (threads[i].isCompleted() == false) {
								isfinished = false;// 如果有没完成的线程则继续循环
							}
						}
						Message msg = new Message();

						msg.getData().putInt("size", downloadedAllSize);
						mHandler.sendMessage(msg);// 通知handle去更新界面上的进度条和百分比
						Thread.sleep(50);// 休息50毫秒后再读取下载进度
					}
					Log.d("FileActivity", " all of downloadSize:"
							+ downloadedAllSize);
					// 结束循环则下载完成
				} else {
					System.out.println("读取文件失败");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 文件类型列表适配器
	 */
	class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns zero before the list arrives, so the list stays empty.
			return jsonarray == null ? 0 : jsonarray.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the holder stored in the row's tag when a recycled row is passed in, so view
		 * lookups happen only for newly inflated rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHorder horder;
			if (convertView == null) {
				convertView = View.inflate(FileActivity.this,
						R.layout.file_item, null);
				horder = new ViewHorder();
				horder.imageFileIcon = (ImageView) convertView
						.findViewById(R.id.image_file_icon);
				horder.textFileName = (TextView) convertView
						.findViewById(R.id.text_file_name);
				horder.textFileSize = (TextView) convertView
						.findViewById(R.id.text_file_size);
				horder.textFilePerson = (TextView) convertView
						.findViewById(R.id.text_file_person);
				horder.textFileDate = (TextView) convertView
						.findViewById(R.id.text_file_date);
				convertView.setTag(horder);
			} else {
				horder = (ViewHorder) convertView.getTag();
			}
			try {
				// Only the keywords doc, pdf, zip, ppt and xls set an icon; any other value leaves
				// the image view as it is.
				String link = jsonarray.getJSONObject(position).getString(
						"keywords");
				if (link.equals("doc")) {
					horder.imageFileIcon.setImageResource(R.drawable.word);
				} else if (link.equals("pdf")) {
					horder.imageFileIcon.setImageResource(R.drawable.pdf);
				} else if (link.equals("zip")) {
					horder.imageFileIcon.setImageResource(R.drawable.zip);
				} else if (link.equals("ppt")) {
					horder.imageFileIcon.setImageResource(R.drawable.ppt);
				} else if (link.equals("xls")) {
					horder.imageFileIcon.setImageResource(R.drawable.excel);
				}
				horder.textFileName.setText(jsonarray.getJSONObject(position)
						.getString("title"));
				// The description field is shown in the size slot. The uploader slot always shows
				// the same string resource rather than per-file data.
				horder.textFileSize.setText(jsonarray.getJSONObject(position)
						.getString("description"));
				horder.textFilePerson.setText(getResources().getString(
						R.string.file_person));
				horder.textFileDate.setText(jsonarray.getJSONObject(position)
						.getString("add_time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHorder {
			/** 文件图标 **/
			ImageView imageFileIcon;
			/** 文件名称 **/
			TextView textFileName;
			/** 文件大小 **/
			TextView textFileSize;
			/** 文件上传人员 **/
			TextView textFilePerson;
			/** 文件上传时间 **/
			TextView textFileDate;
		}
	}

	/**
	 * The left button closes the screen; the right button does nothing.
	 */
	class TopBarListener implements Topbar.topbarCilkListener {
		@Override
		public void leftClick() {
			finish();
		}

		@Override
		public void rightClick() {
		}
	}

	/**
	 * 开始下载文件
	 * 
	 * @param downloadUrl
	 *            下载文件的地址
	 * @param fileName
	 *            保存的文件名,保存目录不存在时会创建
	 */
	private void doDownload(String downloadUrl, String fileName) {
		// Files go into one folder under the external storage root; mkdir creates only that single
		// level.
		String path = Environment.getExternalStorageDirectory()
				+ "/galvetia.oamanager/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		mProgressbar.setProgress(0);
		filepath = path + fileName;
		Log.d("FileAcitivity", "download file  path:" + filepath);
		System.out.println("filepath:" + filepath);
		File file = new File(filepath);
		// 获取文件类型
		String type = filepath.substring(filepath.lastIndexOf(".") + 1,
				filepath.length()).toLowerCase();
		// A file already present under that name is not downloaded again: a zip is re-extracted
		// and any other type is opened at once. Otherwise five download threads start, and
		// mHandler takes over when the total reaches 100 percent.
		if (file.exists()) {
			if (type.equals("zip")) {
				try {
					
					File file2 = new File(path + file.getName().substring(0, file.getName().indexOf(".")) + "/");
					if(!file2.exists()){
						System.out.println("创建目录。。。。。。。。。。。");
						file2.mkdir();
					}
					unZipFile(filepath, path + file.getName().substring(0, file.getName().indexOf(".")) + "/");
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// 调用系统打开其他文件
				try {
					startActivity(OpenFileUtils.openFile(filepath));
				} catch (ActivityNotFoundException e) {
					// 没有能打开此类文件的应用: 不打开
				}
			}
		} else {
			task = new downloadTask(downloadUrl, 5, filepath);
			task.start();
		}
	}

	/**
	 * 解压zip
	 * 
	 * @param archive
	 *            压缩文件的路径
	 * @param decompressDir
	 *            解压文件的路径
	 * @throws IOException
	 *             异常
	 * @throws FileNotFoundException
	 *             文件不存在的异常
	 * @throws ZipException
	 */
	@SuppressWarnings("unchecked")
	private void unZipFile(String archive, String decompressDir)
			throws IOException, FileNotFoundException, ZipException {
		// Extracts every entry of the archive into decompressDir, reading entry names as GBK, then
		// asks another app to show the folder.
		BufferedInputStream bi;
		ZipFile zf = new ZipFile(archive,"GBK");
		// The canonical base and its path with a trailing separator form the containment check. An
		// entry is extracted only if its canonical target equals the base or lies under it, so a
		// name such as "../x" that resolves outside is skipped.
		File baseDir = new File(decompressDir).getCanonicalFile();
		String basePath = baseDir.getPath() + File.separator;
		Enumeration e = zf.getEntries();
		while (e.hasMoreElements()) {
			ZipEntry ze2 = (ZipEntry) e.nextElement();
			String entryName = ze2.getName();
			String path = decompressDir + "/" + entryName;
			File target = new File(path).getCanonicalFile();
			if (!target.equals(baseDir)
					&& !target.getPath().startsWith(basePath)) {
				System.out.println("跳过解压文件 - " + entryName);
				continue;
			}
			// Directory entries are created from the joined path. File entries are written through
			// the canonical target, and any missing parent folders are created first, since a file
			// entry may come before its folder entry.
			if (ze2.isDirectory()) {
				System.out.println("正在创建解压目录 - " + entryName);
				File decompressDirFile = new File(path);
				if (!decompressDirFile.exists()) {
					decompressDirFile.mkdirs();
				}
			} else {
				System.out.println("正在创建解压文件 - " + entryName);
				File fileDirFile = target.getParentFile();
				if (fileDirFile != null && !fileDirFile.exists()) {
					fileDirFile.mkdirs();
				}
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(target));
				bi = new BufferedInputStream(zf.getInputStream(ze2));
				// Copies in 1024-byte chunks until read returns -1.
				byte[] readContent = new byte[1024];
				int readCount = bi.read(readContent);
				while (readCount != -1) {
					bos.write(readContent, 0, readCount);
					readCount = bi.read(readContent);
				}
				bos.close();

			}
		}
		zf.close();
		// 用文件管理器打开解压目录
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// After all entries are extracted, the folder is offered to any app that handles the
		// "resource/folder" type. If none exists, the files stay extracted and nothing is opened.
		intent.setDataAndType(Uri.fromFile(new File(decompressDir)), "resource/folder");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// 没有能打开目录的应用: 文件已解压, 不打开
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so no key reaches the default handling. Back closes the
		// screen only while the download overlay is hidden, so it is ignored during a download.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (view.getVisibility() != View.VISIBLE) {
				finish();
			}
		}
		return true;
	}
}
