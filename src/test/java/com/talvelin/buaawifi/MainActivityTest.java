/*
 * Drives MainActivity under Robolectric against an SrunGateway on the loopback address, which is
 * built and started before each test and stopped after it. Each action sets fields and clicks a
 * view or menu item, then settle() waits for AsyncTask work and runs the main looper, so the toast
 * and view checks see finished results. The gateway keeps account and session state across
 * requests, so some tests also log in directly through HttpUtil to put the account into a state
 * the screen must react to.
 */
package com.talvelin.buaawifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talvelin.buaawifi.http.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import srun.SrunGateway;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private SrunGateway gateway;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// There is one account; any other username gets the gateway's username_error answer, and
		// any other password gets its password_error answer.
		Map<String, String> accounts = new HashMap<String, String>();
		accounts.put("alice", "secret");
		gateway = new SrunGateway(accounts);
		gateway.start();
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	//等待所有异步任务完成，并执行它们在主线程上的回调
	private static void settle() throws Exception {
		// Each round queues a marker behind all tasks already on AsyncTask.SERIAL_EXECUTOR, waits
		// for it, then idles the main looper to run their callbacks; a callback may start another
		// task, so three rounds let a chain of up to three tasks finish.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// Fails the test if the queued work does not finish within 20 seconds.
			assertTrue(done.await(20, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void connect(String username, String password) throws Exception {
		text(R.id.username).setText(username);
		text(R.id.password).setText(password);
		click(R.id.connect_button);
	}

	//另一个客户端登录网关
	private static void gatewayLogin(String username, String password, String drop) {
		// Passes no HttpContext, so this acts as a separate client, and the response is ignored;
		// with drop "1" the gateway replaces the account's sessions with this one, and with "0" it
		// adds one beside those already there.
		HttpUtil.HttpPost("http://127.0.0.1/cgi-bin/do_login", Arrays.asList(new BasicNameValuePair("username", username),
				new BasicNameValuePair("password", password), new BasicNameValuePair("drop", drop)));
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	private EditText text(int id) {
		return (EditText) activity.findViewById(id);
	}

	private String label(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * True expects the idle state (connect label, editable fields); false expects the logged-in
	 * state (disconnect label, locked fields).
	 */
	private void assertConnectable(boolean yes) {
		assertEquals(activity.getString(yes ? R.string.button_connect : R.string.button_disconnect),
				label(R.id.connect_button));
		assertEquals(yes, text(R.id.username).isEnabled());
		assertEquals(yes, text(R.id.password).isEnabled());
	}

	@Test
	public void opensLoginScreen() {
		assertConnectable(true);
		assertNotNull(activity.findViewById(R.id.keep_password));
		assertFalse(shown(R.id.label_status));
		assertFalse(shown(R.id.status_box));
	}

	@Test
	public void emptyFieldsGiveTheirOwnToast() throws Exception {
		// Both fields are empty here, so the username message is expected first.
		click(R.id.connect_button);
		assertEquals(activity.getString(R.string.toast_username_empty), ShadowToast.getTextOfLatestToast());
		text(R.id.username).setText("alice");
		click(R.id.connect_button);
		assertEquals(activity.getString(R.string.toast_password_empty), ShadowToast.getTextOfLatestToast());
		assertConnectable(true);
	}

	@Test
	public void keepPasswordFillsTheNextStart() {
		text(R.id.username).setText("alice");
		text(R.id.password).setText("secret");
		((CheckBox) activity.findViewById(R.id.keep_password)).setChecked(true);
		// A new activity imitates the next start; checking the box alone, without any connect, is
		// expected to have saved both fields.
		activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("alice", text(R.id.username).getText().toString());
		assertEquals("secret", text(R.id.password).getText().toString());

		((CheckBox) activity.findViewById(R.id.keep_password)).setChecked(false);
		activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("", text(R.id.username).getText().toString());
		assertEquals("", text(R.id.password).getText().toString());
	}

	@Test
	public void connectShowsStatusAndDisconnectLogsOut() throws Exception {
		// Uses the same pattern as the gateway's login time; its fixed-width, largest-unit-first
		// fields make string order match time order, so the shown time must fall between before
		// and after.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String before = format.format(new Date());
		connect("alice", "secret");
		String after = format.format(new Date());
		assertEquals(activity.getString(R.string.toast_connect_success), ShadowToast.getTextOfLatestToast());
		assertConnectable(false);
		assertTrue(shown(R.id.label_status) && shown(R.id.status_box) && shown(R.id.ip_force_logout));
		// The gateway records the caller's remote address, which is loopback here.
		assertEquals("127.0.0.1", label(R.id.ip_addr));
		String time = label(R.id.ip_connecttime);
		assertTrue(time, time.compareTo(before) >= 0 && time.compareTo(after) <= 0);

		click(R.id.connect_button);
		assertEquals("注销成功，请等1分钟后登录。", ShadowToast.getTextOfLatestToast());
		assertConnectable(true);
		assertFalse(shown(R.id.status_box));
	}

	@Test
	public void refusedLoginShowsTheGatewayError() throws Exception {
		connect("alice", "wrong");
		// The gateway answers password_error here and username_error for the unknown user; the
		// activity is expected to show these as the Chinese messages.
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertConnectable(true);
		assertFalse(shown(R.id.status_box));
		connect("bob", "secret");
		assertEquals("用户名错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableGateway() throws Exception {
		// With the gateway stopped, the connection fails and HttpUtil returns its network error
		// string; start() builds new servers, so restarting leaves a running gateway for tearDown
		// to stop.
		gateway.stop();
		connect("alice", "secret");
		assertEquals("找不到认证服务器", ShadowToast.getTextOfLatestToast());
		assertConnectable(true);
		gateway.start();
	}

	@Test
	public void forceLogoutDropsTheAccount() throws Exception {
		connect("alice", "secret");
		click(R.id.ip_force_logout);
		assertEquals(activity.getString(R.string.toast_user_droped), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(R.id.label_status) || shown(R.id.status_box));
		// The account was dropped, so the disconnect click is expected to report that the user is
		// not online.
		click(R.id.connect_button);
		assertEquals("您不在线上", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondSessionHidesForceLogout() throws Exception {
		connect("alice", "secret");
		// Adds a second session for the same account, so the gateway lists two sessions when the
		// status is refreshed through the menu.
		gatewayLogin("alice", "secret", "0");
		shadowOf(activity).clickMenuItem(R.id.action_info);
		settle();
		assertTrue(shown(R.id.status_box));
		assertFalse(shown(R.id.ip_force_logout));
	}

	@Test
	public void optionsMenu() throws Exception {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_login));
		assertNotNull(menu.findItem(R.id.action_info));

		// Puts the account online from outside the activity; the info request made before the
		// activity itself logs in is expected to leave the status box hidden.
		gatewayLogin("alice", "secret", "1");
		shadowOf(activity).clickMenuItem(R.id.action_info);
		settle();
		assertFalse(shown(R.id.status_box));

		text(R.id.username).setText("alice");
		text(R.id.password).setText("secret");
		// Logs in through the menu with the typed fields.
		shadowOf(activity).clickMenuItem(R.id.action_login);
		settle();
		shadowOf(activity).clickMenuItem(R.id.action_info);
		settle();
		assertTrue(shown(R.id.label_status) && shown(R.id.status_box));
		assertEquals("127.0.0.1", label(R.id.ip_addr));
	}

	@Test
	public void backKeySendsTheAppBack() {
		// Back is expected to leave the activity running rather than finish it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}
}
