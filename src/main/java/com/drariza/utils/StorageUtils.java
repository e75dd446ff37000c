/*
 * Lists storage volumes as pairs of path and mount state. From API 24 it asks StorageManager and
 * finds each volume's path with getDirectory from API 30, or by reflection before that. Volumes
 * without a path are left out. When nothing is found, the list falls back to the single external
 * storage directory.
 */
package com.drariza.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储卷列表；第一项是主存储卷
 */
public class StorageUtils {
	
	public static class Volume {
		private String path = "";
		private String state = Environment.MEDIA_UNKNOWN;
		
		/**
		 * Package-private, so instances are built only by getVolume.
		 */
		Volume(String path, String state) {
			this.path = path;
			this.state = state;
		}
		
		public String getPath() {
			return path;
		}
		public String getState() {
			return state;
		}
	}
	
	public static ArrayList<Volume> getVolume(Context context) {
		ArrayList<Volume> volumes = new ArrayList<Volume>();
		// Below API 24 this branch is skipped and only the fallback entry is returned.
		if (Build.VERSION.SDK_INT >= 24) {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			if (storageManager != null) {
				List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
				for (StorageVolume storageVolume : storageVolumes) {
					String path = getVolumePath(storageVolume);
					if (path != null) {
						Volume volume = new Volume(path, storageVolume.getState());
						// The primary volume goes first.
						if (storageVolume.isPrimary())
							volumes.add(0, volume);
						else
							volumes.add(volume);
					}
				}
			}
		}
		// Also covers a device where no volume had a readable path, such as when all are
		// unmounted.
		if (volumes.isEmpty()) {
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null) {
				volumes.add(new Volume(dir.getAbsolutePath(), Environment.getExternalStorageState()));
			}
		}
		return volumes;
	}
	
	private static String getVolumePath(StorageVolume storageVolume) {
		if (Build.VERSION.SDK_INT >= 30) {
			File dir = storageVolume.getDirectory();
			return (dir != null) ? dir.getAbsolutePath() : null;
		}
		// Before API 30 the path is only reachable through the hidden getPath().
		try {
			// Any reflection failure, such as the method being absent, returns null and drops that
			// volume.
			Object path = StorageVolume.class.getMethod("getPath").invoke(storageVolume);
			return (path != null) ? path.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}
}
