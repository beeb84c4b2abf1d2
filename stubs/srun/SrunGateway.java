/*
 * 替身（stand-in）：Srun3000 认证网关的一个小型可运行替代品，仅供测试使用，不是真正的网关。
 * 端口 80 提供 /cgi-bin/do_login、/cgi-bin/force_logout 和 /services.php（跳转到自服务系统），
 * 端口 8800 提供自服务系统的跳转页、/services.php?action=stat 和 /do_services.php。
 * 所有回答都由它保存的状态算出：帐号（用户名、密码）、在线会话（客户端地址、登录时间）、
 * 一次性跳转票据和自服务系统的会话 cookie。
 */
package srun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SrunGateway {
	private static final String WELCOME = "欢迎使用SRUN3000用户自服务系统";

	private final Map<String, String> accounts;
	//帐号 -> 在线会话 {客户端地址, 登录时间}
	private final Map<String, List<String[]>> online = new HashMap<String, List<String[]>>();
	//一次性票据 -> 帐号
	private final Map<String, String> tickets = new HashMap<String, String>();
	//自服务系统会话 cookie -> 帐号
	private final Map<String, String> sessions = new HashMap<String, String>();
	private HttpServer gateway, services;
	private int logins;

	public SrunGateway(Map<String, String> accounts) {
		this.accounts = accounts;
	}

	public void start() throws IOException {
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		services = HttpServer.create(new InetSocketAddress("127.0.0.1", 8800), 0);
		gateway.createContext("/", this::handle);
		services.createContext("/", this::handle);
		gateway.start();
		services.start();
	}

	public void stop() {
		gateway.stop(0);
		services.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		form.putAll(parse(ex.getRequestURI().getRawQuery()));
		String path = ex.getLocalAddress().getPort() + ex.getRequestURI().getPath();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String self = cookie == null ? null : sessions.get(cookie.replaceAll(".*sid=([^;]*).*", "$1"));
		String answer;
		switch (path) {
		case "80/cgi-bin/do_login":
			answer = check(form.get("username"), form.get("password"));
			if (answer == null) {
				List<String[]> list = online.get(form.get("username"));
				if (list == null || "1".equals(form.get("drop")))
					online.put(form.get("username"), list = new ArrayList<String[]>());
				list.add(new String[] { ex.getRemoteAddress().getAddress().getHostAddress(),
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) });
				answer = String.valueOf(++logins);
			}
			break;
		case "80/cgi-bin/force_logout":
			answer = check(form.get("username"), form.get("password"));
			if (answer == null)
				answer = online.remove(form.get("username")) != null ? "logout_ok" : "logout_error";
			break;
		case "80/services.php":
			answer = check(form.get("uname"), form.get("pass"));
			if (answer == null) {
				String ticket = UUID.randomUUID().toString();
				tickets.put(ticket, form.get("uname"));
				String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
				answer = "<script>location=\"http://" + host + ":8800/index.php?ticket=" + ticket + "\";</script>";
			}
			break;
		case "8800/index.php":
			String name = form.get("ticket") == null ? null : tickets.remove(form.get("ticket"));
			if (name != null) {
				String sid = UUID.randomUUID().toString();
				sessions.put(sid, name);
				ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; path=/");
			}
			answer = "<title>" + (name != null ? WELCOME : "请登录") + "</title>";
			break;
		case "8800/services.php":
			answer = self == null ? "请登录" : stat(self);
			break;
		case "8800/do_services.php":
			List<String[]> dropped = self != null && self.equals(form.get("uname1"))
					&& "drop".equals(form.get("action")) ? online.remove(self) : null;
			answer = self == null ? "请登录" : (dropped == null ? 0 : dropped.size()) + " users droped";
			break;
		default:
			answer = "not found";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String check(String name, String pass) {
		return !accounts.containsKey(name) ? "username_error"
				: !accounts.get(name).equals(pass) ? "password_error" : null;
	}

	//帐号信息一行，然后每个在线会话一行，每行末尾是下线按钮
	private String stat(String name) {
		List<String[]> list = online.get(name);
		int count = list == null ? 0 : list.size();
		StringBuilder html = new StringBuilder("<table>");
		html.append(row("用户名", name, "在线状态", count > 0 ? "在线" : "离线", "在线数", String.valueOf(count)));
		html.append(row("序号", "用户名", "IP地址", "登录时间", "操作"));
		for (int i = 0; i < count; i++)
			html.append(row(String.valueOf(i + 1), name, list.get(i)[0], list.get(i)[1],
					"<input type=\"button\" class=\"button\" value=\"下线\" onclick=\"drop('" + name + "')\">"));
		return html.append("</table>").toString();
	}

	private static String row(String... cells) {
		return "<tr><td class=\"maintd\">" + String.join("</td><td class=\"maintd\">", cells) + "</td></tr>";
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null && !query.isEmpty())
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return map;
	}
}
