/*
 * Sends form-encoded POST or query-string GET requests and returns the response body as UTF-8
 * text. Both entry points build a request and pass it to execute. execute makes a new client for
 * each call, with one basic connection manager registered for plain http only, and closes it
 * afterwards. Cookies carry over between calls only through an HttpContext the caller passes in,
 * and I/O failures come back as the NETWORK_ERROR string instead of an exception.
 */
package com.talvelin.buaawifi.http;

import java.io.IOException;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	//无法连接服务器时返回的内容，不是数字
	private static final String NETWORK_ERROR = "network_error";

	public static String HttpPost(String uri, List<NameValuePair> params) {
		// A null context gives each call its own cookie state.
		return HttpPost(uri, params, null);
	}

	//以UTF-8表单提交POST请求，通过httpContext保持cookie
	public static String HttpPost(String uri, List<NameValuePair> params, HttpContext httpContext) {
		HttpPost request = new HttpPost(uri);
		request.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		return execute(request, httpContext);
	}

	//GET请求，参数作为查询串
	public static String HttpGet(String uri, List<NameValuePair> params, HttpContext httpContext) {
		if (params != null)
			uri += (uri.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
		return execute(new HttpGet(uri), httpContext);
	}

	//执行请求并以文本返回响应内容，从不返回null
	//只注册http：Android自带的旧org.apache.http.conn.ssl类与httpclient 4.5的SSL部分不兼容
	private static String execute(HttpUriRequest request, HttpContext httpContext) {
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build()) {
			// The body is read into a String before try-with-resources closes the client.
			return EntityUtils.toString(client.execute(request, httpContext).getEntity(), "UTF-8");
		} catch (IOException e) {
			return NETWORK_ERROR;
		}
	}
}
