/*
 * Reacts to DownloadManager broadcasts: on completion it queries the finished download and, if it
 * succeeded, opens the package installer on the file, and on a notification tap it opens the
 * system downloads screen. A static id list is filled by addDownloadID from the activity, and each
 * id is removed when its completion broadcast is handled. The completion branch reads the list
 * only for logging.
 */
package com.example.test.market.Receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    /**
     * Static, so ids added by the activity are visible to whichever receiver instance handles the
     * broadcast; the list lasts only as long as the process.
     */
    private static ArrayList<Long> _downloadIDList = new ArrayList<>();

    public static void addDownloadID(long downloadID) {
        // An id already in the list is ignored, so adding it again has no effect.
        if (!_downloadIDList.contains(downloadID)) {
            Log.i("是否执行添加数据操作-------","已添加数据");
            _downloadIDList.add(downloadID);
            Log.i("_downloadIDList=======", String.valueOf(_downloadIDList));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadID = 0;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 is used when the extra is missing; querying that id finds no row and takes the
            // failure branch.
            downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.i("downloadID++++++++++",String.valueOf(downloadID));
            Log.i("_downloadIDList++++++++",String.valueOf(_downloadIDList));
            // 查询该下载任务
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);
            Cursor cursor = downloadManager.query(query);

            // A missing row and any status other than successful, such as failed, both lead to the
            // failure toast.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                // 获取下载文件路径
                String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Log.i("market", "下载成功:" + path);
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                // Android 7.0以上通过FileProvider自动获取读取权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUrl = Uri.parse(path);
                    // Only the file name is kept from the local URI; for example
                    // .../files/Download/app.apk gives app.apk, which is then resolved again under
                    // the app-specific Download folder where downloadPackage saves it.
                    String apkName = apkUrl.getLastPathSegment();
                    Log.i("market", "new path: " + apkUrl.toString());
                    //重新设置intent参数去跳转安装apk的页面
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is needed because a receiver's Context is not an activity.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The read grant lets the installer open the content URI built below.
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent2.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Android 7.0以上设置apkUrl
                    String apkPath = Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.example.test.market/files/Download" + File.separator ;
                    Log.i("market", "7.0适配后的apkpath: " + apkPath);
                    // From Android 7.0 a file URI cannot be handed to another app, so the file is
                    // wrapped in a content URI from this FileProvider authority, which must be
                    // declared with a path covering that folder.
                    apkUrl = FileProvider.getUriForFile(context, "com.example.test.market.fileprovider", new File(apkPath + apkName));
                    Log.i("market", "7.0适配后的apkUrl: " + apkUrl.toString());
                    intent2.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent2.setDataAndType(apkUrl, "application/vnd.android.package-archive");
                    context.startActivity(intent2);
                } else {
                    // Below 7.0 the local URI reported by DownloadManager is passed to the
                    // installer unchanged.
                    Uri apkUrl = Uri.parse(path);
                    Log.i("market", "old path: " + apkUrl.toString());
                    //重新设置intent参数去跳转安装apk的页面
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.setDataAndType(apkUrl, "application/vnd.android.package-archive");
                    context.startActivity(intent2);
                }
            } else {

                Log.i("market", "下载失败");
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();

            }
            if (cursor != null) {
                cursor.close();
            }
            // The id is dropped whatever the result; downloadID is a long, so remove boxes it and
            // removes that value rather than an index.
            _downloadIDList.remove(downloadID);
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            // A tap on a download notification opens the system list of downloads, again in a new
            // task because there is no activity context.
            Intent viewDownloadIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            viewDownloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloadIntent);
        }
    }
}
