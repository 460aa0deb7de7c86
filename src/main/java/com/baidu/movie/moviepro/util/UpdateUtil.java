/*
 * Checks the server for a newer app build, offers it in a dialog, and downloads and installs the
 * package. checkUpdateWithCallback sends a signed GET through HttpRequester; a valid answer is
 * stored in updateData and latestVersionName and shown in updateDialog, whose positive button runs
 * ensureStoragePermission. That either calls downloadUpdate at once or requests storage
 * permission, after which the host activity must forward the result to onRequestPermissionsResult.
 * downloadUpdate installs a matching file already on disk, or queues a DownloadManager download
 * whose completion receiver checks the MD5 and installs it.
 */
package com.baidu.movie.moviepro.util;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.movie.moviepro.MovieApplication;
import com.baidu.movie.moviepro.Preferences;
import com.baidu.movie.moviepro.SignUtil;
import com.baidu.movie.moviepro.base.activity.LoaderActivity;
import com.baidu.movie.moviepro.common.http.ApiUrls;
import com.baidu.movie.moviepro.common.http.HttpRequester;
import com.baidu.movie.moviepro.common.view.CustomDialog;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateUtil {
    
    /**
     * Created when the class loads; the constructor reads DownloadManager from MovieApplication,
     * so the application instance must exist before first use.
     */
    private static final UpdateUtil INSTANCE = new UpdateUtil();
    
    /**
     * onFinish runs after a response is handled or a network error occurs, but not when the
     * response is null or the activity is finishing.
     */
    public static interface UpdateCallback{
        void onFinish();
    }
    
    private UpdateUtil(){
        downloadManager = (DownloadManager) MovieApplication.getInstance()
            .getSystemService(Context.DOWNLOAD_SERVICE);
    }
    
    public static final UpdateUtil getInstance(){
        return INSTANCE;
    }
    
    /**
     * Name of the newer version from the last valid answer, or null when none was found or the
     * check failed.
     */
    private String latestVersionName = null;
    private DownloadManager downloadManager;
    /**
     * Set only by a valid answer; downloadUpdate reads it, and the dialog that leads there is
     * shown only after it is set.
     */
    private UpdateBean.Data updateData;

    public String getLatestVersionName() {
        return latestVersionName;
    }
    
    /**
     * init set to true marks a silent check: the progress and no-update toasts are skipped, and
     * only an available update surfaces.
     */
    public void checkUpdate(Activity activity, boolean init){
        checkUpdateWithCallback(activity, init, null);
    }
    
    public void checkUpdateWithCallback(final Activity activity, final boolean init, final UpdateCallback callback){
        // Nothing is sent for a missing or finishing activity, and no callback runs then.
        if(activity != null && !activity.isFinishing()){
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("client", "naapp");
            params.put("channel", "baidumovie");
            String cuid = Preferences.getCuid();
            int osVersion = Build.VERSION.SDK_INT;
            params.put("osVersion", osVersion);
            // Normalized before use so the parameter and the signature text hold the same empty
            // value rather than null.
            if (cuid == null) {
                cuid = "";
            }
            params.put("cuid", cuid);
            // Yields 0 to 4: for a random value of 0.4237, 423.7 mod 5 is 3.7, which the cast
            // turns into 3. The value is sent and also passed to md5Sign.
            int index = (int) (( Math.random()*1000 )%5);
            int versionCode = AppUtils.getVersionCode(MovieApplication.getInstance());
            params.put("versionCode", versionCode);
            params.put("index", index);
            long time = System.currentTimeMillis();
            params.put("t", time);
            // The signed text joins the fixed client and channel values with osVersion, cuid,
            // versionCode and t, in that order, so each part must equal the value sent; for
            // example osVersion 23, an empty cuid, versionCode 5 and t 1000 append 2351000.
            params.put("s", SignUtil.md5Sign("naappbaidumovie" + osVersion + cuid + versionCode + time, index));
            
            String hostUrl = ApiUrls.getUpdateUrl();
            String url = HttpRequester.buildGetUrl(hostUrl, params);
            LogUtil.logInfo("debug", url);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtil.logInfo("debug", "response " + response);
                            // A late answer for a closed activity is dropped, and the callback
                            // does not run.
                            if(activity == null || activity.isFinishing() || response == null){
                                return;
                            }
                            UpdateBean.Data result = null;
                            boolean parsed = false;
                            // A parse failure leaves result null and parsed false, which the
                            // branch below treats as no update.
                            try {
                                UpdateBean bean = GsonUtil.fromJson(response.toString(), UpdateBean.class);
                                result = bean.data;
                                parsed = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Missing or incomplete data counts as no update and clears
                            // latestVersionName; a manual check also gets a toast.
                            if(result == null || !result.isValid()){
                                LogUtil.logInfo("debug", "update newest");
                                latestVersionName = null;
                                if(!init){
                                    // An answer that can't be read says nothing of the version.
                                    NavigationUtil.showToast(parsed ? "您的客户端已是最新版，无需更新" : "未检测到更新");
                                }
                            }else{
                                latestVersionName = result.updateVersionName;
                                updateData = result;
                                String currentVersionName = AppUtils.getVersionName(activity);
                                String message = "当前版本V" + currentVersionName + "，发现新版本V"
                                        + updateData.updateVersionName;
                                // Closing an open dialog first keeps repeated checks from stacking
                                // dialogs.
                                if(updateDialog != null && updateDialog.isShowing()){
                                    updateDialog.dismiss();
                                }
                                updateDialog = new CustomDialog(activity)
                                    .setTitle("最新版本是否更新？")
                                    .setMessage(message)
                                    .setPositiveButton("更新", new View.OnClickListener() {
                                        
                                        @Override
                                        public void onClick(View v) {
                                            // The download starts here or after the permission
                                            // result, depending on what is already granted.
                                            ensureStoragePermission(activity);
                                        }
                                    })
                                    .setNegativeButton("取消", null);
                                updateDialog.show();
                            }
                            if(callback != null){
                                callback.onFinish();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Unlike the success path, the callback runs here before the activity
                            // check, so it fires even for a closed activity.
                            if(callback != null){
                                callback.onFinish();
                            }
                            LogUtil.logInfo("debug", "error " + error);
                            latestVersionName = null;
                            if(activity == null || activity.isFinishing() || init){
                                return;
                            }
                            NavigationUtil.showToast("未检测到更新");
                        }
                    }
                    );
            
            // The progress toast shows only for a manual check, before the request is queued.
            if(!init){
                NavigationUtil.showToast("正在检查更新");
            }
            HttpRequester.getInstance().addRequest(request);
        }
    }
    
    private CustomDialog updateDialog;
    
    /**
     * Without write permission, both storage permissions are requested under
     * LoaderActivity.REQUEST_CODE_UPDATE_PERMISSION, and the download waits for
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(Activity activity){
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission == PackageManager.PERMISSION_GRANTED){
            downloadUpdate();
        }else{
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(activity, permissions, LoaderActivity.REQUEST_CODE_UPDATE_PERMISSION);
        }
    }
    
    private void downloadUpdate(){
        final Context context = MovieApplication.getInstance();
        // File name, address and MD5 all come from the last valid answer in updateData.
        String url = updateData.fileUrl;
        String fileName = updateData.fileName;
        final String expectedMd5 = updateData.md5;
        // The package goes to the download folder of external storage under the server's file
        // name.
        final String downloadPath = Environment.getExternalStorageDirectory() + File.separator + "download" + File.separator + fileName;
        File file = new File(downloadPath);
        // reuse an already downloaded package when its checksum matches
        if(file.exists() && TextUtils.equals(FileUtils.getFileMd5(downloadPath), expectedMd5)){
            installApk(context, file);
        }else{
            // Writing to that same path lets a later attempt find and reuse the finished file.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationUri(Uri.fromFile(file));
            // Kept so the receiver can pick out this download, since the completion broadcast
            // fires for every DownloadManager download.
            final long downloadId = downloadManager.enqueue(request);
            NavigationUtil.showToast("正在为您下载安装包");
            // Registered on the application context and removed only when this download's id
            // completes; broadcasts for other ids pass through untouched.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
              
                    long finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    LogUtil.logInfo("debug", "onReceive " + finishedId + " , " + downloadId);
                    if (finishedId == downloadId) {
                        DownloadManager.Query query = new DownloadManager.Query().setFilterById(finishedId);
                        Cursor cursor = downloadManager.query(query);
                        // A failed or cancelled download has no local file to check.
                        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                == DownloadManager.STATUS_SUCCESSFUL) {
                            // The local URI is a file: address, converted through java.net.URI
                            // into a File.
                            int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            String fileUri = cursor.getString(fileUriIdx);
                            File updateFile = new File(URI.create(fileUri));
                            LogUtil.logDebugMessage("file " + updateFile);
                            if(updateFile.exists()){
                                LogUtil.logDebugMessage("file exists");
                                // An MD5 mismatch deletes the file instead of installing it, so
                                // the reuse check never sees it.
                                if(TextUtils.equals(FileUtils.getFileMd5(updateFile.getPath()), expectedMd5)){
                                    installApk(context, updateFile);
                                }else{
                                    LogUtil.logDebugMessage("file md5 mismatch");
                                    updateFile.delete();
                                }
                            }
                        }
                        // Closing and unregistering happen for the matching id whatever the
                        // status, so one download is served by one receiver.
                        cursor.close();
                        context.unregisterReceiver(this);
                    }
                }
              }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
    
    private void installApk(Context context, File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the intent starts from the application context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-archive MIME type hands the file to the system installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] requests, @NonNull int[] grantResults){
        // Decides by checking write permission again rather than by reading requestCode or
        // grantResults.
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission == PackageManager.PERMISSION_GRANTED){
            downloadUpdate();
        }
    }
    
    @SuppressWarnings("unused")
    private class UpdateBean implements Serializable{

        private static final long serialVersionUID = -6965976515335685487L;
        String msg;
        int status;
        String timeStamp;
        Data data;
        
        class Data implements Serializable{
            
            private static final long serialVersionUID = -2717652788578315491L;
            String md5;
            String fileName;
            int isUpdate;
            String fileUrl;
            int updateVersion;
            String updateVersionName;
            
            /**
             * All four strings must be non-empty and both numbers positive; an answer with
             * isUpdate 0 means no update even when it carries a file address.
             */
            boolean isValid(){
                return !TextUtils.isEmpty(updateVersionName)
                        && !TextUtils.isEmpty(fileName)
                        && !TextUtils.isEmpty(fileUrl)
                        && !TextUtils.isEmpty(md5)
                        && isUpdate > 0
                        && updateVersion > 0;
            }
        }
    }
}
