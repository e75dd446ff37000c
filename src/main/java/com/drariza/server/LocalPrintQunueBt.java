/*
 * Runs as a background thread that prints queued bill jobs and kitchen jobs over one Bluetooth
 * RFCOMM connection. Callers add jobs through addToQunue. The run loop takes the head job of each
 * list, writes it to the shared output stream, and removes it only after a successful write. A
 * failed write closes the connection and leaves the job queued. While no stream is open, the loop
 * polls each second and broadcasts a reconnect request once per batch of new jobs.
 * checkOpenBluetoothDevice opens the connection using the address saved in preferences.
 */
package com.drariza.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drariza.alipush.ActivityCollector;
import com.drariza.cnswy.GlobalVar;
import com.drariza.print.KitchenFunctionSilenceXY;
import com.drariza.print.LocalPrinterConnect;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.PreferenceUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalPrintQunueBt extends Thread 
{    
	private static String      TAG = "SearchBTAndConnectActivity";
	private Context            mainContext     = null;
	
	/**
	 * Both lists are synchronized, and the add and remove methods also lock the list itself so
	 * that adding a job and setting emit happen together. Jobs are always taken from index 0, so
	 * each queue prints in insertion order.
	 */
	private List<PrintFunctionSilence>   printList        = Collections.synchronizedList(new ArrayList<PrintFunctionSilence>());
	private List<KitchenFunctionSilenceXY> kitchenList    = Collections.synchronizedList(new ArrayList<KitchenFunctionSilenceXY>());

	
	/**
	 * The socket and its stream are set together by connectToDevice_XY and cleared together by
	 * destroyPrintFunction. A non-null stream is what run and isLinkedPerinter treat as connected.
	 */
	private BluetoothSocket    mBluetoothSocket_xy = null;
	private OutputStream       printOutputStream = null;
	
	private BluetoothAdapter   mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * Each add sets it true, closeEmit clears it after one broadcast, and destroyPrintFunction
	 * sets it to its argument.
	 */
	private boolean            emit            = false;  //决定程序是否广播TRY信号
	
    public LocalPrintQunueBt(Context mainContext)
    {
    	this.mainContext = mainContext;
    }
    
    public void addToQunue(PrintFunctionSilence functions)
    {
    	synchronized(printList) {
    		printList.add(functions);
    		emit = true;         //有新的打印任务，说明需要打印,同时说明客户需要TRY信号
    	}
    }
    /**
     * Called only after the job has printed; List.remove(Object) removes the first element equal
     * to the job.
     */
    private void delFromQunue(PrintFunctionSilence functions)
    {
    	synchronized(printList) {
    		printList.remove(functions);
    	}
    }
    
    public void addToQunue(KitchenFunctionSilenceXY functions)
    {
    	synchronized(kitchenList) {
    		kitchenList.add(functions);
    		emit = true;           //有新的打印任务，说明需要打印,同时说明客户需要TRY信号
    	}
    }
    private void delFromQunue(KitchenFunctionSilenceXY functions)
    {
    	synchronized(kitchenList) {
    		kitchenList.remove(functions);
    	}
    }
	
	@Override
	public void run()
	{
		while(true)
	    {
			// Each pass prints at most one bill job and then at most one kitchen job, so a long
			// queue of one kind cannot hold back the other.
			if(printOutputStream != null) {
    		   //############处理结账单
		       if(printList.size() > 0) {
		    	   PrintFunctionSilence function = printList.get(0);
		    	   // On failure the job stays at the head. Dropping the connection with emit
		    	   // re-armed and then continuing sends the next pass into the disconnected
		    	   // branch, and the same job is retried once a new stream exists.
		    	   if(!function.localPrintContents_XY(printOutputStream)) {
		    		   this.destroyPrintFunction(true);
		    		   continue;
		    	   }
		    	   else {
		    	       delFromQunue(function);
		    	   }
		       }
		       
		       try { sleep(300); } catch (InterruptedException e) {	e.printStackTrace();}
		       
		       //#############处理厨打
		       if(kitchenList.size() > 0) {
		    	   KitchenFunctionSilenceXY function = kitchenList.get(0);
		    	   if(!function.localKitchenPrinterWorks(printOutputStream)) {
		    		   this.destroyPrintFunction(true);
		    		   continue;
		    	   }
		    	   else {
		    	       delFromQunue(function);
		    	   }
		       }		       
		       try { sleep(300); } catch (InterruptedException e) {	e.printStackTrace();}
			}
	        else {
	    	   //发送重连广播，广播大小客户端都将收到此消息 
	    	   if(!ActivityCollector.isActivityExist(LocalPrinterConnect.class)) { /*说明此时TRY窗口已经关闭*/
		    	   if(emit == true) { /*说明已经打印过任务*/
		    		   closeEmit(); //不可重复发送TRY信号，打印任务完成方可开启emit
		    		   this.emitTryAginSigal();
		    	   }
	    	   }
	    	   try { sleep(1000); } catch (InterruptedException e) {	e.printStackTrace();}
	       }
	    }
	}
	
	public boolean isLinkedPerinter()
	{
		return (printOutputStream != null);
	}
	
	/**
	 * Returns whether a stream is open after the call. If the adapter is off, it only requests
	 * enabling and does not connect in the same call, so it returns false and a later call
	 * connects. Without Bluetooth permission it does nothing.
	 */
	public boolean checkOpenBluetoothDevice()
	{	    
	    if(DevicePermissionUtil.checkHadBluetoothPermission(mainContext)) {
		    if(!mBluetoothAdapter.isEnabled()) {
		    	boolean enable = mBluetoothAdapter.enable();
		    	if(enable) { // 蓝牙开启成功
		    		 Log.v(TAG,"Enable BluetoothAdapter");
			    }
		    } else {
		    	this.connectToDevice_XY();
		    }
	    }
	    return (printOutputStream != null);
	}
	
	public void destroyPrintFunction(boolean emit)
	{
		try {
			this.emit = emit;
			if(printOutputStream != null) {
				printOutputStream.close();
				printOutputStream = null;
			}
			
		    if(mBluetoothSocket_xy != null) {
		        mBluetoothSocket_xy.close();
			    mBluetoothSocket_xy = null;
		    }
		} catch (Exception e) {	}
	}
	
	public void emitTryAginSigal()
	{
		//发送重连广播，广播大小客户端都将收到此消息
		Intent intent = new Intent();
		intent.setAction(MultiJabberServer.MSG_BROADCAST_TRYCONNECTPRINTER);
		GlobalVar.applicationContext.sendBroadcast(intent);
	}
	
	public boolean getEmit()
	{
	    return this.emit;
	}
  	    
	public void closeEmit()
	{
		this.emit = false;
	}
	
	/**
	 * Returns without change when no address is saved or permission is missing. connect() blocks
	 * until it succeeds or throws, and on any failure both fields are reset to null so
	 * isLinkedPerinter reports false.
	 */
	void connectToDevice_XY()
    {
		String address = new PreferenceUtils(mainContext).readBlutToothAddress();
		
		if(address == null) {
			return;
		}
		
		if(!DevicePermissionUtil.checkHadBluetoothPermission(mainContext)) {
			return;
		}
		
		try {
		    mBluetoothSocket_xy = mBluetoothAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(GlobalVar.SPP_UUID_XY);
		    mBluetoothSocket_xy.connect();
		    
		    // The stream is assigned only after connect succeeds, so run never sees a stream for
		    // an unconnected socket.
		    printOutputStream = mBluetoothSocket_xy.getOutputStream();
		}
		catch(Exception e) {
		    try {
		    	if(printOutputStream != null) {
					printOutputStream.close();
					printOutputStream = null;
				}
				
			    if(mBluetoothSocket_xy != null) {
			        mBluetoothSocket_xy.close();
				    mBluetoothSocket_xy = null;
			    }
			} catch (Exception ex) {
				
			}
		}
    }
}
