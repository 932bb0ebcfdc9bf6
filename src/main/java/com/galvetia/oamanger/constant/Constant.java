/*
 * Holds app-wide state and server endpoint URLs. The state fields are public, static and mutable,
 * so any class can read or change them, and values last for the life of the process. The endpoints
 * are final strings on one host, each pointing to a different PHP interface.
 */
package com.galvetia.oamanger.constant;

import org.json.JSONObject;

/**
 * 定义常量的类
 *
 */
public class Constant {
	
	//流水账
	public static String startTime = null;
	/**
	 * A null startTime or endTime means the value is unset, so readers must handle null.
	 */
	public static String endTime = null;

	/**
	 * These starting values are what every reader sees until some class assigns new ones.
	 */
	public static boolean flag = true;
	//请假
	public static boolean mySend=false;

	//聊天所需
	public static boolean isMessage = false;

	//签到
	public static int number = 0;

	//js json加载
	public static JSONObject homeJsonObject;

	//公告
	public static final String annUrl= "http://oa.example/interface_app/notice_interface.php";

	//日志
	public static final String logUrl = "http://oa.example/interface_app/blog_interface.php";

	//文档
	public static final String fileUrl = "http://oa.example/interface_app/file_interface.php";

	//项目
	public static final String projectUrl = "http://oa.example/interface_app/project_interface.php";

	//任务
	public static final String taskUrl = "http://oa.example/interface_app/task_interface.php";

	//审批
	public static final String approvalsUrl = "http://oa.example/interface_app/approvals_interface.php";

	//签到
	public static final String checkUrl = "http://oa.example/interface_app/index.php";

	//通讯录
	public static final String addressUrl = "http://oa.example/interface_app/tel_interface.php";

}
