package com.drariza.notepad;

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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 支出一笔：与收入一笔相同，分类为支出分类(type=1)，保存为支出流水(type=1)，返回8902
 */
public class NotepadOutActivity extends SwyActivity {
	private final List<Integer> outtypeIds = new ArrayList<Integer>();
	private ArrayAdapter<String> typesAdapter = null;
	private EditText et_outmoney = null, et_outproject = null, et_outinfo = null;
	private String _waterdt = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.notepad_in);
		setTitle("支出一笔");

		ActionBar localActionBar = getActionBar();
		localActionBar.setDisplayOptions(localActionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);

		_waterdt = getIntent().getStringExtra("waterdt");
		et_outmoney = (EditText) findViewById(R.id.et_inmoney);
		et_outproject = (EditText) findViewById(R.id.et_inproject);
		et_outinfo = (EditText) findViewById(R.id.et_ininfo);

		GridView gv_types = (GridView) findViewById(R.id.gv_notepadintypes);
		gv_types.setNumColumns(GlobalVar.is_landscape ? 8 : 4);
		typesAdapter = new ArrayAdapter<String>(this, 0) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				Button byBtn = convertView == null ? new Button(getContext()) : (Button) convertView;
				byBtn.setText(getItem(position));
				byBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickOutType(position);
					}
				});
				byBtn.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						deleteOutType(position);
						return true;
					}
				});
				return byBtn;
			}
		};
		gv_types.setAdapter(typesAdapter);

		queryOutTypeDatas();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.save_item) {
			saveOutDatas();
		}
		return super.onOptionsItemSelected(item);
	}

	// 查询支出项目分类
	private void queryOutTypeDatas() {
		new NotepadTask(0).execute("code=query-in-types&type=1&phone=" + GlobalVar.current_phone);
	}

	private void clickOutType(int position) {
		if (-1 == outtypeIds.get(position)) {
			final EditText et = new EditText(this);
			new AlertDialog.Builder(this).setTitle("请输入项目名称").setView(et)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String inputName = GlobalVar.clearSpecialSymbols(et.getText().toString());
							if (!inputName.isEmpty())
								new NotepadTask(1).execute("code=insert-in-type&type=1&phone=" + GlobalVar.current_phone
										+ "&name=" + GlobalVar.encodeUtf8(inputName) + "&info=");
						}
					}).setNegativeButton("取消", null).setCancelable(false).show();
		} else {
			String project = et_outproject.getText().toString();
			String name = typesAdapter.getItem(position);
			et_outproject.setText(project.length() > 0 ? project + ";" + name : name);
		}
	}

	private void deleteOutType(int position) {
		final int ntid = outtypeIds.get(position);
		if (-1 == ntid)
			return;
		new AlertDialog.Builder(this).setMessage("是否删除此项目? - " + typesAdapter.getItem(position))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new NotepadTask(1).execute("code=delete-in-type&phone=" + GlobalVar.current_phone + "&id=" + ntid);
					}
				}).setNegativeButton("取消", null).setCancelable(true).show();
	}

	// 保存支出记录
	private void saveOutDatas() {
		float money = 0;
		try {
			money = Float.parseFloat(et_outmoney.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (money <= 0) {
			Toast.makeText(this, "金额无效?", Toast.LENGTH_SHORT).show();
			return;
		}
		String project = GlobalVar.clearSpecialSymbols(et_outproject.getText().toString());
		if (project.length() <= 0) {
			Toast.makeText(this, "项目不能为空?", Toast.LENGTH_SHORT).show();
			return;
		}
		String info = GlobalVar.clearSpecialSymbols(et_outinfo.getText().toString());
		ProgressDialogUtil.showProgressDialog(this, "正在保存数据...");
		new NotepadTask(2).execute("code=put-water-item&phone=" + GlobalVar.current_phone + "&money=" + money
				+ "&project=" + GlobalVar.encodeUtf8(project) + "&type=1&waterdt=" + _waterdt + "&info="
				+ GlobalVar.encodeUtf8(info));
	}

	/** 0 查询分类，1 添加或删除分类，2 保存流水 */
	private class NotepadTask extends AsyncTask<String, Void, String> {
		private final int what;

		NotepadTask(int what) {
			this.what = what;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_notepadpage, params[0]);
			return result == null ? "" : result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (0 == what) {
				showOutTypes(result);
			} else if (1 == what) {
				if (result.equals("success"))
					queryOutTypeDatas();
				else
					Toast.makeText(NotepadOutActivity.this, "操作失败?", Toast.LENGTH_LONG).show();
			} else {
				ProgressDialogUtil.dismiss();
				if (result.equals("success")) {
					Toast.makeText(NotepadOutActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
					setResult(8902, new Intent());
					finish();
				} else {
					Toast.makeText(NotepadOutActivity.this, "保存失败?", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void showOutTypes(String result) {
		outtypeIds.clear();
		typesAdapter.clear();
		try {
			JSONObject jb = (JSONObject) new JSONTokener(result).nextValue();
			if (jb.getString("code").equals("success")) {
				JSONArray jarray = jb.getJSONArray("types");
				for (int ii = 0; ii < jarray.length(); ii++) {
					outtypeIds.add(jarray.getJSONObject(ii).getInt("id"));
					typesAdapter.add(jarray.getJSONObject(ii).getString("name"));
				}
				outtypeIds.add(-1);
				typesAdapter.add("+");
			} else {
				Toast.makeText(this, jb.optString("error-string", "network error?"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "network error?", Toast.LENGTH_LONG).show();
		}
	}
}
