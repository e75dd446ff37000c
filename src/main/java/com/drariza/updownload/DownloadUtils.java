/*
 * Downloads an APK through the system DownloadManager into the app's external downloads folder and
 * installs it when done. The constructor enqueues the request and registers a completion receiver.
 * On each broadcast the receiver queries this task's id; on success it unregisters and opens the
 * package installer, and on failure it shows a toast and unregisters.
 */
package com.drariza.updownload;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/********
 * 下载
 */

public class DownloadUtils {
    //下载
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; checkStatus filters on it.
     */
    private long downloadId;
    /**
     * pathstr is the absolute target path, set in downloadAPK and read by installAPK.
     */
    private String name, pathstr;
    private Context mContext;

    public DownloadUtils(Context context, String downloadUrl, String fileName) {
        mContext = context;
        // The download starts before name is assigned, so downloadAPK uses its own parameter
        // instead.
        downloadAPK(downloadUrl, fileName);
        name = fileName;
    }

    /**
     * 开始下载设置
     */
    private void downloadAPK(String downloadUrl, String namex) {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        //漫游时不允许下载
        request.setAllowedOverRoaming(false);
        //设置下载时在通知栏显示进度条
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //设置通知栏标题
        request.setTitle("云食升级");

        request.setDescription("新版" + namex + "下载中...");
        request.setVisibleInDownloadsUi(true);
        //下载的目标文件
        File folder = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), namex);

        //设置下载的路径
        request.setDestinationUri(Uri.fromFile(folder));

        // Saved so that installAPK can open the same file once the download finishes.
        pathstr = folder.getAbsolutePath();

        if (downloadManager == null) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        //将下载请求加入下载队列
        if (downloadManager != null) {
            //加入下载队列后会给该任务返回一个long型的id，
            //通过该id可以取消任务，重启任务、获取下载的文件等等
            downloadId = downloadManager.enqueue(request);
        }
        //注册广播接收者，监听下载状态
        mContext.registerReceiver(receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * 广播监听下载的各个状态
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Makes no id check itself; checkStatus limits the work to the row for downloadId.
        @Override
        public void onReceive(Context context, Intent intent) {
            //检查下载状态
            checkStatus();
        }
    };

    /*
     *
     * 检查下载状态
     */
    private void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        try {
        // If no row matches the id, nothing happens and the receiver stays registered.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                //下载暂停
                case DownloadManager.STATUS_PAUSED:
                    break;
                //下载延迟
                case DownloadManager.STATUS_PENDING:
                    break;
                //正在下载
                case DownloadManager.STATUS_RUNNING:
                    break;
                //下载完成
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Unregistering first means a later completion broadcast cannot start a second
                    // install.
                    mContext.unregisterReceiver(receiver);
                    //下载完成安装APK
                    installAPK();
                    break;
                //下载失败
                case DownloadManager.STATUS_FAILED:
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    mContext.unregisterReceiver(receiver);
                    break;
            }
        }
        } finally {
            // Runs on every path, including when no row is found.
            c.close();
        }
    }

    /**
     * 安装APK文件
     */
    private void installAPK() {
        setPermission(pathstr);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File apkFile = new File(pathstr);
            Uri uri = FileProvider.getUriForFile(mContext, "com.drariza.cnswy.fileprovider", apkFile);
            // Lets the installer read the content URI without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(pathstr)),
                    "application/vnd.android.package-archive");
        }
        // FLAG_ACTIVITY_NEW_TASK allows starting the installer from a non-Activity context.
        mContext.startActivity(intent);
    }

    private void setPermission(String filePath) {
        File file = new File(filePath);
        try {
            // ownerOnly false makes the file readable by every user. The returned boolean is
            // ignored, and only a SecurityException is caught.
            file.setReadable(true, false);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
