/*
 * Checks the rows of the fifth main tab against the test server. Delivery people are listed,
 * added, edited and deleted, with their field rules and failed calls; a password change ends the
 * session; and feedback is sent with the device's screen data. openRow logs in, taps a row and
 * follows the activity it starts, and keeps the main activity in a field for tests that read the
 * tab's own views. Fields are filled the way typing would fill them, a child screen's result is
 * handed back by hand, and server data is read or changed only while holding the server's monitor.
 */
package com.welvidex.gopharstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welvidex.gopharstore.common.GopharStoreApplication;
import com.welvidex.gopharstore.common.LoginInfo;
import com.welvidex.gopharstore.ui.main.MainActivity;
import com.welvidex.gopharstore.ui.main.WelcomeActivity;
import com.welvidex.gopharstore.ui.mycenter.DeliverManageActivity;
import com.welvidex.gopharstore.ui.mycenter.EditDeliverInfoActivity;
import com.welvidex.gopharstore.ui.mycenter.PwdModifyActivity;
import com.welvidex.gopharstore.ui.mycenter.SuggestionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The "我" tab's delivery people, password change and feedback rows. */
public class MyCenterTest extends AppTestBase {

	/**
	 * openRow sets this, and tests read the tab's list through it after a row has opened.
	 */
	private MainActivity main;

	/** Logs in, opens tab 5 and taps its row (0 = header); returns the activity the row starts. */
	private <T extends Activity> T openRow(int position, Class<T> type) throws Exception {
		main = login();
		tapMine(main, position);
		return follow(main, type).get();
	}

	private static void tap(ListView list, int position) {
		// The row view is built from the adapter rather than taken from the laid-out children, so
		// any position works; the position also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Types the value: typing also clears the field's error. */
	private static void setText(Activity a, int id, String value) {
		EditText edit = (EditText) a.findViewById(id);
		edit.setText(value);
		edit.setError(null);
	}

	private static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		// Null means no error, so the case tables below can use null for fields that must stay
		// clean.
		return e == null ? null : e.toString();
	}

	private static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String row(ListView list, int position, int id) {
		return text(list.getAdapter().getView(position, null, list), id);
	}

	/** Saves the edit screen, then hands its result back to the list the way Android does. */
	private static void save(Activity manage, final EditDeliverInfoActivity edit) throws Exception {
		// The result code is passed on exactly as the edit screen set it, after the success toast.
		edit.findViewById(R.id.btn_add).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		shadowOf(manage).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
	}

	private static void confirmDelete(ListView list, int position) {
		// The delete icon is clicked on a fresh row view from the adapter; in the dialog it opens,
		// the negative button confirms.
		list.getAdapter().getView(position, null, list).findViewById(R.id.img_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void deliveryPeopleAreListedAddedEditedAndDeleted() throws Exception {
		// Row 1 opens the delivery people.
		DeliverManageActivity manage = openRow(1, DeliverManageActivity.class);
		ListView rows = (ListView) main.findViewById(R.id.listview);
		// The user name and store name sit beside the tab's list, so they are found through its
		// parent.
		View page = (View) rows.getParent();
		assertEquals("张明 康宁大药房(中山路店)", text(page, R.id.txt_username) + " " + text(page, R.id.txt_store_name));
		// The tab has eight rows, with the header at 0.
		assertEquals(8, rows.getCount());
		assertEquals("配送人管理", row(rows, 1, R.id.title));
		ListView list = (ListView) manage.findViewById(R.id.deliver_listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// This store has two people. The check takes row 0's name and row 1's phone.
		assertEquals("王强 15887654321", row(list, 0, R.id.name) + " " + row(list, 1, R.id.phone));

		manage.findViewById(R.id.btn_add).performClick();
		EditDeliverInfoActivity add = follow(manage, EditDeliverInfoActivity.class).get();
		setText(add, R.id.username_edit, "陈晨");
		setText(add, R.id.phone_edit, "13700001111");
		// The new person is appended as row 2.
		save(manage, add);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("陈晨", row(list, 2, R.id.name));

		tap(list, 1);
		EditDeliverInfoActivity edit = follow(manage, EditDeliverInfoActivity.class).get();
		assertEquals("李军", shown(edit, R.id.username_edit));
		// An 8-digit phone is accepted, as the focus rule further down also allows.
		setText(edit, R.id.phone_edit, "87654321");
		save(manage, edit);
		waitFor(() -> "87654321".equals(row(list, 1, R.id.phone)));

		confirmDelete(list, 0);
		waitForToast("已删除");
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Deleting row 0 shifts the others up.
		assertEquals("李军 陈晨", row(list, 0, R.id.name) + " " + row(list, 1, R.id.name));
	}

	@Test
	public void deliveryPersonFieldRules() throws Exception {
		DeliverManageActivity manage = openRow(1, DeliverManageActivity.class);
		manage.findViewById(R.id.btn_add).performClick();
		EditDeliverInfoActivity add = follow(manage, EditDeliverInfoActivity.class).get();
		String nameRule = "姓名可由2~20个中文、字母、数字、下划线、空格组成";
		// Each case gives the name, the phone, the expected name error and the expected phone
		// error. The phone is checked only once the name passes, so each case has at most one
		// error. The inner space in the fourth name is allowed. The last three phones, of 8, 11
		// and 10 digits, get the same message.
		String[][] cases = {
				{"", "", "请输入配送人姓名", null},
				{"张", "13700001111", nameRule, null},
				{"李@", "13700001111", nameRule, null},
				{"  王 五  ", "", null, "请输入配送人手机"},
				{"王五", "02345678", null, "请输入11位正确的手机号码"},
				{"王五", "12345678901", null, "请输入11位正确的手机号码"},
				{"王五", "1370000111", null, "请输入11位正确的手机号码"}};
		for (String[] c : cases) {
			setText(add, R.id.username_edit, c[0]);
			setText(add, R.id.phone_edit, c[1]);
			add.findViewById(R.id.btn_add).performClick();
			// The case's own input is used as the assertion message, so a failure names the case.
			assertEquals(c[0], c[2], error(add, R.id.username_edit));
			assertEquals(c[1], c[3], error(add, R.id.phone_edit));
			// The name field is left showing its trimmed value even when the save fails.
			assertEquals(c[0].trim(), shown(add, R.id.username_edit));
			assertFalse(add.isFinishing());
		}
		// A field that loses focus is checked at once.
		EditText phone = (EditText) add.findViewById(R.id.phone_edit);
		// Moving focus away checks the phone at once, with a format message that differs from the
		// one the save button gives.
		phone.requestFocus();
		phone.setText("123");
		add.findViewById(R.id.username_edit).requestFocus();
		assertEquals("手机号码为8位或11位数字组成", error(add, R.id.phone_edit));
		synchronized (server) {
			// The server still holds three people, so none of the refused saves reached it.
			assertEquals(3, server.data().getJSONArray("postmen").length());
		}
	}

	@Test
	public void failedDeliveryCallsKeepTheScreens() throws Exception {
		DeliverManageActivity manage = openRow(1, DeliverManageActivity.class);
		ListView list = (ListView) manage.findViewById(R.id.deliver_listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Another device removes 王强 meanwhile.
		synchronized (server) {
			server.data().getJSONArray("postmen").remove(0);
		}
		confirmDelete(list, 0);
		waitForToast("配送员不存在");
		// The failed delete keeps its row where it was.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("王强", row(list, 0, R.id.name));
		// Leaving while a delete runs drops it with its dialog.
		destroyDuring(manage, () -> confirmDelete(list, 1));
		// The toast is unchanged, so the dropped delete showed nothing.
		assertEquals("配送员不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordChangeLogsOut() throws Exception {
		PwdModifyActivity pwd = openRow(2, PwdModifyActivity.class);
		setText(pwd, R.id.edit_old_pwd, PASSWORD);
		setText(pwd, R.id.edit_new_pwd, "abc_123");
		// The confirm copy is padded and still matches, so it is trimmed before the two are
		// compared.
		setText(pwd, R.id.edit_confirm_pwd, " abc_123 ");
		pwd.findViewById(R.id.btn_commit).performClick();
		waitForToast("密码修改成功");
		GopharStoreApplication app = (GopharStoreApplication) RuntimeEnvironment.getApplication();
		// Success clears the login in memory and in storage and requests a restart at
		// WelcomeActivity.
		assertNull(app.getLoginInfo().getUserInfo());
		assertNull(new LoginInfo(app).getUserInfo());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
		synchronized (server) {
			assertEquals("abc_123", server.data().getJSONArray("users").getJSONObject(0).getString("password"));
		}
	}

	@Test
	public void passwordRulesAndWrongOldPassword() throws Exception {
		PwdModifyActivity pwd = openRow(2, PwdModifyActivity.class);
		String rule = "密码由6~16位字母、数字、下划线组成";
		// Each row gives old, new and confirm, then the three expected errors, and at most one
		// error is reported per attempt. 5 and 17 characters fall outside the 6 to 16 the rule
		// allows.
		String[][] cases = {
				{"", "", "", "请输入原密码", null, null},
				{PASSWORD, "", "", null, "请输入新密码", null},
				{PASSWORD, "abc12", "abc12", null, rule, null},
				{PASSWORD, "abcdefghij1234567", "", null, rule, null},
				{PASSWORD, "abc_123", "", null, null, "请再次输入新密码"}};
		int[] ids = {R.id.edit_old_pwd, R.id.edit_new_pwd, R.id.edit_confirm_pwd};
		for (String[] c : cases) {
			for (int i = 0; i < 3; i++) {
				setText(pwd, ids[i], c[i]);
			}
			pwd.findViewById(R.id.btn_commit).performClick();
			for (int i = 0; i < 3; i++) {
				// The new value and the field index name the failing check.
				assertEquals(c[1] + " " + i, c[3 + i], error(pwd, ids[i]));
			}
		}
		// Different new passwords: both new fields are emptied.
		setText(pwd, R.id.edit_confirm_pwd, "abc_124");
		pwd.findViewById(R.id.btn_commit).performClick();
		assertEquals("两次新密码输入不相同,请重新输入", error(pwd, R.id.edit_new_pwd));
		assertEquals(PASSWORD + "||", shown(pwd, ids[0]) + "|" + shown(pwd, ids[1]) + "|" + shown(pwd, ids[2]));

		// A wrong old password empties all three fields and keeps the session: no restart is
		// started, and the server's password is unchanged.
		setText(pwd, R.id.edit_old_pwd, "654321");
		setText(pwd, R.id.edit_new_pwd, "abc_123");
		setText(pwd, R.id.edit_confirm_pwd, "abc_123");
		pwd.findViewById(R.id.btn_commit).performClick();
		waitForToast("原密码错误,请核对后再试");
		for (int id : ids) {
			assertEquals("", shown(pwd, id));
		}
		assertNotNull(pwd.getLoginInfo().getUserInfo());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		synchronized (server) {
			assertEquals(PASSWORD, server.data().getJSONArray("users").getJSONObject(0).getString("password"));
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void feedbackIsSentWithScreenSizeAndDpi() throws Exception {
		final SuggestionActivity s = openRow(3, SuggestionActivity.class);
		setText(s, R.id.editAdvice, "配送单希望能打印");
		// 8 characters typed leaves 247, so the limit is 255.
		assertEquals("剩下字数247", shown(s, R.id.txtCount));
		// The padded contact arrives at the server trimmed; version and account are added by the
		// app.
		setText(s, R.id.edit_contact, " li.ming@example.com ");
		s.findViewById(R.id.txt_option).performClick();
		waitFor(() -> s.isFinishing());
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		synchronized (server) {
			JSONArray all = server.data().getJSONArray("feedback");
			assertEquals(1, all.length());
			JSONObject f = all.getJSONObject(0);
			for (String[] kv : new String[][] {{"advice", "配送单希望能打印"}, {"contact", "li.ming@example.com"},
					{"resolution", "1280*720"}, {"dpi", "320"}, {"version", "1.3.1.1219"}, {"account", "store01"}}) {
				assertEquals(kv[1], f.getString(kv[0]));
			}
		}
	}

	@Test
	public void feedbackRules() throws Exception {
		final SuggestionActivity s = openRow(3, SuggestionActivity.class);
		// 260 characters, more than the 255 limit, still report 0 left and never a negative count.
		setText(s, R.id.editAdvice, new String(new char[260]).replace('\0', '字'));
		assertEquals("剩下字数0", shown(s, R.id.txtCount));
		// Advice of only spaces counts as empty. The refused contacts are 7 digits starting with
		// 0, 4 digits, and an address with no dot after the at sign.
		String[][] cases = {
				{"   ", "13800138000", "请输入您的建议或意见", null},
				{"太慢", "0123456", null, "请输入正确的联系方式"},
				{"太慢", "1234", null, "请输入正确的联系方式"},
				{"太慢", "li@example", null, "请输入正确的联系方式"}};
		for (String[] c : cases) {
			setText(s, R.id.editAdvice, c[0]);
			setText(s, R.id.edit_contact, c[1]);
			s.findViewById(R.id.txt_option).performClick();
			assertEquals(c[1], c[2], error(s, R.id.editAdvice));
			assertEquals(c[1], c[3], error(s, R.id.edit_contact));
			assertFalse(s.isFinishing());
		}
		// The contact is optional.
		setText(s, R.id.edit_contact, "");
		s.findViewById(R.id.txt_option).performClick();
		waitFor(() -> s.isFinishing());
		synchronized (server) {
			// The advice from the last case is sent, and the empty contact is stored as an empty
			// string.
			JSONObject f = server.data().getJSONArray("feedback").getJSONObject(0);
			assertEquals("太慢", f.getString("advice"));
			assertEquals("", f.getString("contact"));
		}
	}
}
