package com.drariza.hy;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.HytypeItem;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//会员分类管理：名称，折扣率，每多少元积1分，备注
public class HuiyuanTypeActivity extends SwyActivity
{
	private List<HytypeItem> hytypelist = new ArrayList<HytypeItem>();
	private ListView listView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.huiyuantype_activity);
		this.setTitle("会员分类");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		listView = (ListView) findViewById(R.id.lv_hytypes);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				final HytypeItem item = hytypelist.get(position);
				new AlertDialog.Builder(HuiyuanTypeActivity.this).setTitle(item.getName())
				.setItems(new String[] { "修改分类", "删除分类" }, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (0 == which)
							showTypeDialog(item);
						else
							deleteType(item);
					}
				}).create().show();
			}
		});

		new HytypeTask("正在加载数据...").execute("code=query-huiyuan-alldata&phone=" + GlobalVar.current_phone);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.add_menu, menu);
		menu.getItem(0).setTitle("添加分类");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		case R.id.addtion_item:
			showTypeDialog(null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showTypes()
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (HytypeItem item : hytypelist)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", item.getName());
			map.put("rebate", item.getRebate() + "%");
			map.put("score", item.getScore() > 0 ? item.getScore() + "元/分" : "不积分");
			map.put("info", item.getInfo());
			list.add(map);
		}
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.hy_column_value_aligen,
				new String[] { "name", "rebate", "score", "info" },
				new int[] { R.id.tv_content1, R.id.tv_content2, R.id.tv_content3, R.id.tv_content4 }));
	}

	//添加(olditem为null)或修改会员分类
	private void showTypeDialog(final HytypeItem olditem)
	{
		final View formView = LayoutInflater.from(this).inflate(R.layout.huiyuantype_dialog, null);
		final EditText et_name = (EditText) formView.findViewById(R.id.et_hytypename);
		final EditText et_rebate = (EditText) formView.findViewById(R.id.et_hytyperebate);
		final EditText et_score = (EditText) formView.findViewById(R.id.et_hytypescore);
		final EditText et_info = (EditText) formView.findViewById(R.id.et_hytypeinfo);
		if (olditem != null)
		{
			et_name.setText(olditem.getName());
			et_rebate.setText(String.valueOf(olditem.getRebate()));
			et_score.setText(String.valueOf(olditem.getScore()));
			et_info.setText(olditem.getInfo());
		}

		new AlertDialog.Builder(this).setTitle(olditem == null ? "添加分类" : "修改分类").setView(formView)
		.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String name = GlobalVar.clearSpecialSymbols(et_name.getText().toString().trim());
				String info = GlobalVar.clearSpecialSymbols(et_info.getText().toString());
				int rebate = 100, score = 0;
				try
				{
					if (et_rebate.getText().length() > 0)
						rebate = Integer.parseInt(et_rebate.getText().toString());
					if (et_score.getText().length() > 0)
						score = Integer.parseInt(et_score.getText().toString());
				}
				catch (NumberFormatException e)
				{
					rebate = -1;
				}
				if (name.isEmpty())
				{
					Toast.makeText(HuiyuanTypeActivity.this, "分类名称不能为空!", Toast.LENGTH_SHORT).show();
					return;
				}
				else if (rebate < 1 || rebate > 100)
				{
					Toast.makeText(HuiyuanTypeActivity.this, "折扣率应在1到100之间!", Toast.LENGTH_SHORT).show();
					return;
				}

				String postStrings = (olditem == null ? "code=insert-hytype" : "code=update-hytype&hytypeid=" + olditem.getId())
						+ "&phone=" + GlobalVar.current_phone
						+ "&name=" + GlobalVar.encodeUtf8(name)
						+ "&rebate=" + rebate
						+ "&score=" + score
						+ "&info=" + GlobalVar.encodeUtf8(info);
				new HytypeTask("正在保存...").execute(postStrings, "code=query-huiyuan-alldata&phone=" + GlobalVar.current_phone);
			}
		}).setNegativeButton("取消", null).setCancelable(false).show();
	}

	private void deleteType(final HytypeItem item)
	{
		new AlertDialog.Builder(this).setTitle("你是否确定删除 [" + item.getName() + "] 此分类?")
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				new HytypeTask("正在删除...").execute("code=del-hytype&phone=" + GlobalVar.current_phone + "&hytypeid=" + item.getId(),
						"code=query-huiyuan-alldata&phone=" + GlobalVar.current_phone);
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
	}

	//依次提交各请求，最后一个是query-huiyuan-alldata，用它刷新分类列表
	private class HytypeTask extends AsyncTask<String, Void, Boolean>
	{
		private String promptString;
		private String errorString = "network error?";
		private List<HytypeItem> newlist = new ArrayList<HytypeItem>();

		public HytypeTask(String prompt)
		{
			promptString = prompt;
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(HuiyuanTypeActivity.this, promptString);
		}

		@Override
		protected Boolean doInBackground(String... inputs)
		{
			try
			{
				JSONObject returnObject = null;
				for (String input : inputs)
				{
					String resultString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, input);
					returnObject = (JSONObject) new JSONTokener(resultString).nextValue();
					if (returnObject.getString("code").compareTo("success") != 0)
					{
						errorString = returnObject.getString("error-string");
						return false;
					}
				}
				JSONArray types = returnObject.getJSONArray("hytypes");
				for (int i = 0; i < types.length(); i++)
				{
					JSONObject one = types.getJSONObject(i);
					HytypeItem item = new HytypeItem();
					item.setId(one.getInt("id"));
					item.setName(one.getString("name"));
					item.setRebate(one.getInt("rebate"));
					item.setScore(one.getInt("score"));
					item.setInfo(one.optString("info"));
					newlist.add(item);
				}
				return true;
			}
			catch (Exception exc)
			{
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			ProgressDialogUtil.dismiss();
			if (success)
			{
				hytypelist = newlist;
				showTypes();
			}
			else
			{
				Toast.makeText(HuiyuanTypeActivity.this, errorString, Toast.LENGTH_LONG).show();
			}
		}
	}
}
