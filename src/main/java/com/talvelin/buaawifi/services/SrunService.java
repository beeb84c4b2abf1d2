/*
 * Logs a user into the network gateway over HTTP, shows the session's address and connect time,
 * and can force that session offline. Each request runs in a NetworkTask whose integer type
 * selects both the request made in doInBackground and the UI handling in onPostExecute. Later GETs
 * pass the shared httpContext, so the cookies kept there carry the session from one request to the
 * next. firstLogin or info must fill the status views and the button tags before logout can read
 * them, and info only works after a login has created httpContext.
 */
package com.talvelin.buaawifi.services;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvelin.buaawifi.R;
import com.talvelin.buaawifi.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SrunService {
	//登陆服务器的地址
	private static String hostAddrIP = System.getProperty("buaawifi.gateway", "http://202.112.136.131");
	//用以保持客户登陆状态的httpContext
	private HttpContext httpContext;
	//保存已经登陆的状态信息的标签
	private TextView label_status;
	//保存已经登陆的状态信息的布局
	private LinearLayout status_box;
	//保存Context上下文，用以显示Toast
	private Context context;
	//是否已经登陆
	public boolean hasLogin;
	
	//构造函数
	public SrunService(Context context) {
		this.context = context;
		hasLogin = false;
	}
	
	//用以重新创建httpContext的函数
	private void resetHttpContext() {
		CookieStore cookieStore = new BasicCookieStore();
		httpContext = new BasicHttpContext();
		// Requests that pass this context store and resend cookies in this one store, so each
		// login starts with a fresh set of cookies.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	
	//首次登陆的初始化操作
	public void firstLogin(String uname, String pass, TextView label_status, LinearLayout status_box) {
		//重新初始化cookie
		resetHttpContext();
		//获取上下文参数
		this.label_status = label_status;
		// These views are kept for the type 3 task, whose onPostExecute fills them on the UI
		// thread once the status page arrives.
		this.status_box = status_box;
		//设置POST数据域
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("uname", uname));
		paramList.add(new BasicNameValuePair("pass", pass));
		//与服务器握手，获得跳转地址
		NetworkTask doConnect = new NetworkTask(3);
		// Type 3 runs the form post, follows the jump address and fetches the status page, all in
		// one background pass.
		doConnect.execute(paramList);
	}
	
	//登录操作
	public void login(String uname, String pass) {
		//重新初始化cookie
		resetHttpContext();
		//设置POST数据域
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("uname", uname));
		paramList.add(new BasicNameValuePair("pass", pass));
		//与服务器握手，获得跳转地址
		NetworkTask doConnect = new NetworkTask(0);
		// Type 0 only posts the form, and its onPostExecute starts a type 1 GET to the jump
		// address, so the status views are not touched.
		doConnect.execute(paramList);
	}
	
	//获取计费状态信息
	public void info(TextView label_status, LinearLayout status_box) {
		//获取上下文参数
		this.label_status = label_status;
		this.status_box = status_box;
		//在登录状态下，直接获取状态信息操作
		NetworkTask doConnect = new NetworkTask(2);
		// No parameters are passed, and the status GET uses whatever httpContext an earlier login
		// created.
		doConnect.execute();
	}
	
	//执行强制下线的操作
	public void logout() {
		// This needs status_box and the two button tags, which are set only after a status page
		// showing exactly one button was parsed.
		Button ip_force_logout = (Button)status_box.findViewById(R.id.ip_force_logout);
		//设置POST数据域
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("action", ip_force_logout.getTag(R.id.tag_button_action).toString()));
		paramList.add(new BasicNameValuePair("uname1", ip_force_logout.getTag(R.id.tag_button_uname).toString()));
		//执行强制下线操作
		NetworkTask doConnect = new NetworkTask(4);
		doConnect.execute(paramList);
	}
	
	//截取服务器返回的跳转地址信息
	private String trimLocation(String result) {
		String retval = null;
		
		if(result.contains("http://")) {
			int pos1 = result.indexOf("http://");
			int pos2 = result.indexOf("\"", pos1);
			retval = result.substring(pos1, pos2);
		}
		
		return retval;
	}
	
	//截取计费状态信息
	private String trimInfo(String htmlText) {
		return null;
	}
	
	//负责网络操作的异步线程
	class NetworkTask extends AsyncTask<List, Integer, String> {
		private int type;
		private String uri;
		
		public NetworkTask(int type) {
			this.type = type;
			this.uri = null;
		}
		
		public NetworkTask(int type, String uri) {
			this.type = type;
			this.uri = uri;
		}
		
		@Override
		protected String doInBackground(List... params) {
			String retval = null;
			
			// Types: 0 posts the login, 1 gets a given URI, 2 gets the status page, 3 does the
			// full login plus status, and 4 posts the force-offline form.
			switch(this.type) {
			//POST方式请求
			case 0:
				retval = HttpUtil.HttpPost(hostAddrIP + "/services.php", params[0]);
				//获得跳转地址后，截取地址返回
				retval = trimLocation(retval);
				break;
			//GET方式请求
			case 1:
				retval = HttpUtil.HttpGet(uri, null, httpContext);
				break;
			//获取登录信息
			case 2:
				retval = HttpUtil.HttpGet(hostAddrIP + ":8800/services.php?action=stat", null, httpContext);
				break;
			//在执行登录的时候，和info()作用相同
			case 3:
				String jumpToUri = trimLocation(HttpUtil.HttpPost(hostAddrIP + "/services.php", params[0]));
				if(jumpToUri != null) {
					// Login counts as successful only if the jump page contains the welcome marker
					// text. The status page is fetched either way.
					if(HttpUtil.HttpGet(jumpToUri, null, httpContext).contains("欢迎使用SRUN3000用户自服务系统"))
						hasLogin = true;//说明登录成功
					
					//获取登录信息
					retval = HttpUtil.HttpGet(hostAddrIP + ":8800/services.php?action=stat", null, httpContext);
				}
				break;
			case 4:
				//提交需要的POST表单并获取结果
				retval = HttpUtil.HttpPost(hostAddrIP + ":8800/do_services.php", params[0], httpContext);
				break;
			default:
				retval = "unknown_error";
			}
			
			return retval;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A null result skips all UI work, for example type 3 when no jump address was found.
			if(result != null) {
				switch(this.type) {
				//POST方式请求的结果，是跳转地址
				case 0:
					//确认曾经跳转过之后，访问曾经跳转的地址
					if(result.startsWith("http")) {
						NetworkTask doConnect = new NetworkTask(1, result);
						doConnect.execute();
					}
					break;
				//GET方式请求的结果，可能并不知道是哪方面的内容，之前是POST方式跳转引起的
				case 1:
					//判断是否登录成功
					if(result.contains("欢迎使用SRUN3000用户自服务系统"))
						hasLogin = true;
					break;
				case 2:
				case 3:
					if(hasLogin) {
						Document htmlDoc = Jsoup.parse(result);
						Elements tds = htmlDoc.getElementsByClass("maintd");
						//排除欠费提示等非登录状态信息的内容
						if(14 < tds.size()) {
							((TextView)status_box.findViewById(R.id.ip_addr)).setText(tds.get(13).text());
							((TextView)status_box.findViewById(R.id.ip_connecttime)).setText(tds.get(14).text());
							
							//重置强制下线按钮的状态
							tds = htmlDoc.getElementsByClass("button");
							Button ip_force_logout = (Button)status_box.findViewById(R.id.ip_force_logout); 
							// The button is hidden first, so it stays hidden unless exactly one
							// button element is found.
							ip_force_logout.setVisibility(View.GONE);
							if(tds.size() == 1) {
								// For onclick "drop('abc')", '(' is at index 4, so the action is
								// "drop". The quotes are at 5 and 9, so the user name is "abc".
								String temp = tds.get(0).attr("onclick");
								int pos = temp.indexOf('(');
								ip_force_logout.setTag(R.id.tag_button_action, temp.substring(0, pos));
								
								pos = temp.indexOf('\'');
								int tmp_pos = temp.indexOf('\'', pos + 1);
								ip_force_logout.setTag(R.id.tag_button_uname, temp.substring(pos + 1, tmp_pos));
								
								ip_force_logout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										logout();
									}
								});
								ip_force_logout.setVisibility(View.VISIBLE);
							}
							
							label_status.setVisibility(View.VISIBLE);
							status_box.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 4:
					// Only this exact drop text in the reply counts as success. On success,
					// hasLogin is cleared and the status views are hidden again.
					if(result.contains("1 users droped")) {
						Toast.makeText(context, R.string.toast_user_droped, Toast.LENGTH_SHORT).show();
						//恢复成初始的界面
						hasLogin = false;
						label_status.setVisibility(View.GONE);
						status_box.setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	}
}
