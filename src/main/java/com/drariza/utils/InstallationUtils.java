/*
 * Provides a per-installation identifier kept in a file in the app's internal files directory. The
 * file is created on first use from the current time in milliseconds, and its content is cached
 * for the process. A separate call can replace that file with a copy found in external storage.
 */
package com.drariza.utils;

import android.content.Context;

import com.drariza.cnswy.GlobalVar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class InstallationUtils {
	 
    private static final String INSTALLATION = "SWY_INSTALLATION";
    private static String sID = null;
    /**
     * Synchronized so concurrent first calls create and read the file only once; any I/O failure
     * is rethrown unchecked.
     */
    public synchronized static String Id(Context context) {
 
        if (sID == null) {
        	String path = context.getFilesDir().getAbsolutePath();
            File installation = new File(path, INSTALLATION);
            try {
            	if (!installation.exists())
            		writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }    
        }
 
        return sID;
    }
 
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file, and the bytes become a String in the platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
 
    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = System.currentTimeMillis() + "";
        out.write(id.getBytes());
        out.close();
    }
    
    //复制sdcard中的idfile到内存
    public static void copySdcardIdfileToMemory(Context context) {
    	File installationFile = new File(GlobalVar.getExternalStoragePath(context), INSTALLATION);
    	try {
			if(installationFile.exists()){
				String path = context.getFilesDir().getAbsolutePath();
				if(path!=""){
					File installation = new File(path, INSTALLATION);
					if(installation.exists())
				         installation.delete();
					GlobalVar.copyFile(installationFile, installation);
				}
				// The external copy is deleted after copying. sID is not cleared, so a value
				// already returned by Id in this process stays in use.
				installationFile.delete();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
}
