/*
 * Staff management. GetWorkersTask fetches the staff list from the worker page and parses the
 * "workers" JSON array into workerItems and the parallel display strings in showlist, which
 * mAdapter shows. Tapping a row offers edit or delete, and the menu offers add. All three go
 * through SaveWorkerTask with different code values. After a "success" reply the whole list is
 * fetched again instead of being changed locally. A separate button opens PowersActivity.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: WorkersManage<br>
 * Description: 员工管理<br>
 */
public class WorkersManage extends SwyActivity {
	// 员工类型，与登录时返回的 opertype 相同：0收银员，1服务员，100店长
	final static public int[] TYPES = {0, 1, 100};
	/**
	 * Parallel to TYPES: TYPENAMES[i] is the label for TYPES[i], and the spinner uses this order.
	 */
	final static public String[] TYPENAMES = {"收银员", "服务员", "店长"};

	/**
	 * One staff record; its phone is sent as workerphone to name it in update and delete requests.
	 */
	private class WorkerItem {
		public String phone = "";
		public String staffname = "";
		public int opertype = 0;
	}

	private List<WorkerItem> workerItems = new ArrayList<WorkerItem>();
	/**
	 * Index-aligned with workerItems, so a list position is valid in both lists.
	 */
	private List<String> showlist = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;
	private ListView mlistView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.workers_manage);
		setTitle("员工管理");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^
				ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		//终端点菜宝权限
		findViewById(R.id.bt_workerpowers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WorkersManage.this, PowersActivity.class));
			}
		});

		// The adapter wraps showlist itself, so after showlist is refilled only
		// notifyDataSetChanged is needed.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showlist);
		mlistView = (ListView) findViewById(R.id.lv_workers);
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				new AlertDialog.Builder(WorkersManage.this)
						.setItems(R.array.update_delete_worker, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (0 == which) {
									// position is used in both lists, which stay unchanged between
									// the tap and the menu choice unless a reload finishes in
									// between.
									showWorkerDialog(workerItems.get(position));
								} else if (1 == which) {
									deleteOneItem(workerItems.get(position));
								}
							}
						}).create().show();
			}
		});

		// The list starts empty and is filled only when this first fetch returns.
		new GetWorkersTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_menu, menu);
		menu.getItem(0).setTitle("添加员工");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.addtion_item) {
			// null makes showWorkerDialog act as an add dialog.
			showWorkerDialog(null);
		}
		// Even after handling, this still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the index of opertype in TYPES, for example 100 gives 2. An unknown value falls back
	 * to 0, so it is shown and preselected as the first type.
	 */
	private static int typeIndex(int opertype) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == opertype)
				return i;
		}
		return 0;
	}

	// 添加(item为null)或修改员工
	private void showWorkerDialog(final WorkerItem item) {
		final View workerView = getLayoutInflater().inflate(R.layout.add_worker, null);
		final EditText et_name = (EditText) workerView.findViewById(R.id.et_workername);
		final EditText et_phone = (EditText) workerView.findViewById(R.id.et_workerphone);
		final EditText et_password = (EditText) workerView.findViewById(R.id.et_workerpassword);
		final Spinner sp_type = (Spinner) workerView.findViewById(R.id.sp_workertype);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TYPENAMES);
		typeAdapter.setDropDownViewResource(R.layout.dropdown_stytle);
		sp_type.setAdapter(typeAdapter);
		if (item != null) {
			et_name.setText(item.staffname);
			et_phone.setText(item.phone);
			// The phone is what identifies the worker in update-worker, so it cannot be edited.
			et_phone.setEnabled(false);
			// When editing, the password may be left empty and is then sent as an empty value;
			// when adding, an empty password is rejected below.
			et_password.setHint("不修改密码请留空");
			sp_type.setSelection(typeIndex(item.opertype));
		}

		new AlertDialog.Builder(this)
				.setTitle(item == null ? "添加员工" : "修改员工")
				.setView(workerView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed and cleaned with clearSpecialSymbols, while the
						// password is used exactly as typed, spaces included.
						String name = GlobalVar.clearSpecialSymbols(et_name.getText().toString().trim());
						String phone = et_phone.getText().toString().trim();
						String password = et_password.getText().toString();
						// The dialog's positive button closes it even on this early return, so the
						// user must open the dialog again to retry.
						if (name.isEmpty() || phone.isEmpty()) {
							Toast.makeText(WorkersManage.this, "姓名和手机号不能为空!", Toast.LENGTH_SHORT).show();
							return;
						}
						if (item == null && password.isEmpty()) {
							Toast.makeText(WorkersManage.this, "密码不能为空!", Toast.LENGTH_SHORT).show();
							return;
						}
						// Adding a cashier, for example, posts code=insert-worker and ends with
						// opertype=0.
						String postValue = "code=" + (item == null ? "insert-worker" : "update-worker")
								+ "&phone=" + GlobalVar.current_phone
								+ "&workerphone=" + GlobalVar.encodeUtf8(phone)
								+ "&password=" + GlobalVar.encodeUtf8(password)
								+ "&staffname=" + GlobalVar.encodeUtf8(name)
								+ "&opertype=" + TYPES[sp_type.getSelectedItemPosition()];
						// The spinner position indexes TYPES, which works because the spinner
						// adapter was built from TYPENAMES in the same order.
						new SaveWorkerTask().execute(postValue);
					}
				})
				.setNegativeButton("取消", null)
				.setCancelable(false)
				.show();
	}

	private void deleteOneItem(final WorkerItem item) {
		new AlertDialog.Builder(this)
				.setTitle("你是否确定删除员工 [" + item.staffname + "] ?")
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting uses the same save task, so a "success" reply also triggers a
						// fresh fetch of the list.
						new SaveWorkerTask().execute("code=del-worker&phone=" + GlobalVar.current_phone
								+ "&workerphone=" + GlobalVar.encodeUtf8(item.phone));
					}
				}).setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	private class GetWorkersTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(WorkersManage.this, "正在获取数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// On an empty or missing reply the old rows stay on screen unchanged.
			if (result == null || result.length() == 0) {
				Toast.makeText(WorkersManage.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
				return;
			}
			// The lists are cleared before parsing, so if parsing fails part way the rows parsed
			// so far are the ones shown.
			workerItems.clear();
			showlist.clear();
			try {
				// A reply whose root is not a JSON object fails the cast, and the catch below
				// handles it.
				JSONObject rootObj = (JSONObject) new JSONTokener(result).nextValue();
				JSONArray workers = rootObj.getJSONArray("workers");
				for (int i = 0; i < workers.length(); i++) {
					JSONObject obj = workers.getJSONObject(i);
					WorkerItem item = new WorkerItem();
					item.phone = obj.getString("phone");
					item.staffname = obj.getString("staffname");
					item.opertype = obj.getInt("opertype");
					workerItems.add(item);
					showlist.add(item.staffname + "    " + item.phone + "    " + TYPENAMES[typeIndex(item.opertype)]);
				}
			} catch (Exception e) {
				Toast.makeText(WorkersManage.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
			}
			// This runs after success and after failure, so the ListView always matches the lists.
			mAdapter.notifyDataSetChanged();
			getActionBar().setSubtitle("共 " + workerItems.size() + " 名员工");
		}

		@Override
		protected String doInBackground(String... params) {
			// Ignores the execute arguments and always requests get-workers for the current phone.
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_workerpage,
					"code=get-workers&phone=" + GlobalVar.current_phone);
		}
	}

	private class SaveWorkerTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(WorkersManage.this, "正在保存数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// An exact "error//exist" reply means the phone number already belongs to a worker.
			if (result != null && result.compareTo("success") == 0) {
				Toast.makeText(WorkersManage.this, "保存成功", Toast.LENGTH_SHORT).show();
				new GetWorkersTask().execute();
			} else if (result != null && result.compareTo("error//exist") == 0) {
				Toast.makeText(WorkersManage.this, "此手机号已被使用!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(WorkersManage.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_workerpage, params[0]);
		}
	}
}
