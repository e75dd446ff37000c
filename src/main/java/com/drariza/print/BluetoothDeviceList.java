package com.drariza.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;
import com.drariza.utils.DevicePermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择已配对的蓝牙设备；返回 RESULT_OK 与 btname、btaddress
 */
public class BluetoothDeviceList extends SwyActivity {
	private List<String> namelist = new ArrayList<String>();
	private List<String> addresslist = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothdevicelist);
		setTitle("选择蓝牙设备");
		setResult(Activity.RESULT_CANCELED);

		List<String> showlist = new ArrayList<String>();
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// 只使用配对好的蓝牙打印机
		if (mBluetoothAdapter != null && DevicePermissionUtil.checkHadBluetoothPermission(this)) {
			for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
				String name = device.getName() == null ? "" : device.getName();
				namelist.add(name);
				addresslist.add(device.getAddress());
				showlist.add(name + "\n" + device.getAddress());
			}
		}
		TextView tv_devicenote = (TextView) findViewById(R.id.tv_devicenote);
		tv_devicenote.setText(showlist.isEmpty() ? "没有已配对的蓝牙设备，请先在系统设置中配对蓝牙打印机" : "请选择蓝牙打印机");

		ListView lv_devices = (ListView) findViewById(R.id.lv_bluetoothdevices);
		lv_devices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showlist));
		lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("btname", namelist.get(position));
				intent.putExtra("btaddress", addresslist.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
