/*
 * Provides the single preference file used to store login settings, and turns gateway reply codes
 * into user-facing Chinese messages. MainActivity reads preferences through getPreferences, writes
 * through getPreferencesEditor, and passes any non-numeric reply to getResponseError.
 */
package com.talvelin.buaawifi.data;

import android.content.Context;
import android.content.SharedPreferences;

public class StatusManager {
	
	/**
	 * Both accessors use this name, so reads and writes go to the same file.
	 */
	private static String PREF_NAME = "BUAAWiFi";
	
	@SuppressWarnings("deprecation")
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Callers must commit the returned editor; nothing is written until they do.
	 */
	public static SharedPreferences.Editor getPreferencesEditor(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_APPEND).edit();
	}
	
	/**
	 * Tests each known code in turn. Anything unmatched, including the "unknown_error" produced by
	 * NetworkTask, gets the final fallback message. A null argument throws NullPointerException at
	 * the first equals call.
	 */
	public static String getResponseError(String responseCode) {
		return responseCode.equals("user_tab_error") ? "认证程序未启动"
				: responseCode.equals("username_error") ? "用户名错误"
			: responseCode.equals("non_auth_error") ? "您无须认证，可直接上网"
				: responseCode.equals("password_error") ? "密码错误"
			: responseCode.equals("status_error") ? "用户已欠费，请尽快充值。"
				: responseCode.equals("available_error") ? "用户已禁用"
			: responseCode.equals("ip_exist_error") ? "您的IP尚未下线，请等待2分钟再试。"
				: responseCode.equals("usernum_error") ? "用户数已达上限"
			: responseCode.equals("online_num_error") ? "该帐号的登录人数已超过限额\n如果怀疑帐号被盗用，请联系管理员。"
				: responseCode.equals("mode_error") ? "系统已禁止WEB方式登录，请使用客户端"
			: responseCode.equals("time_policy_error") ? "当前时段不允许连接"
				: responseCode.equals("flux_error") ? "您的流量已超支"
			: responseCode.equals("minutes_error") ? "您的时长已超支"
				: responseCode.equals("ip_error") ? "您的IP地址不合法"
			: responseCode.equals("mac_error") ? "您的MAC地址不合法"
				: responseCode.equals("sync_error") ? "您的资料已修改，正在等待同步，请2分钟后再试。"
			: responseCode.equals("logout_ok") ? "注销成功，请等1分钟后登录。"
				: responseCode.equals("logout_error") ? "您不在线上"
			: "找不到认证服务器";
	}

}
