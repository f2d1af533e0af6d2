/*
 * Hosts a web storefront in a WebView, lets a link load only when its host matches a whitelist
 * fetched from a server, and passes file downloads to the system DownloadManager. onCreate starts
 * the asynchronous whitelist request, configures the WebView, installs the navigation, back-key
 * and download listeners, and then loads the home page. The whitelist field is shared: the network
 * callback replaces it and shouldOverrideUrlLoading reads it. Each download id that
 * downloadPackage enqueues is registered with DownloadCompleteReceiver, which reacts when that
 * download finishes.
 */
package com.example.test.market;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.test.market.Receiver.DownloadCompleteReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AndroidBuildActivity extends AppCompatActivity {

    private Context _context;

    private WebView mWebView;

    private String homeUrl;

    /**
     * Starts empty and is replaced as a whole by request() on a successful response; until then
     * navigation takes the empty-list branch of shouldOverrideUrlLoading.
     */
    private List<String> whiteUrlList = new ArrayList<>();

    // 当前日志TAG
    private String TAG = "yangguangshichang";

    private ValueCallback<Uri> mUploadMessage;

    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_build);
        homeUrl = "http://market.example";
        mWebView = findViewById(R.id.note_wrong_subjects);
        _context = this;
        // 请求白名单列表
        request();
        // The whitelist request is asynchronous, so setup and the first page load go ahead without
        // waiting for it.
        initWebViewSetting();
        initSetting(mWebView);
        mWebView.loadUrl(homeUrl);
    }

    /**
     * 请求白名单列表
     */
    private void request() {
        String url = "http://api.example:8888/service/student/api/whiteurllist";
        PostRequest<String> request = OkGo.<String>post(url)
                .tag(this);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Log.e("whiteUrlList", "success" + response.body());
                try {
                    JSONObject dataJson = new JSONObject(response.body());
                    // The body must be a JSON object whose result field holds a number; 0 means
                    // success and any other value leaves the current list as it is, while a
                    // missing key or non-numeric value throws and is only logged.
                    int result = Integer.parseInt(dataJson.getString("result"));
                    if (result == 0) {
                        Type listType = new TypeToken<List<String>>(){}.getType();
                        Gson gson = new Gson();
                        whiteUrlList = gson.fromJson(dataJson.getString("data"), listType);
                        Log.i("whiteUrlList", String.valueOf(whiteUrlList));
                    }
                } catch (Exception e) {
                    Log.i("异常", e.toString());
                }
            }

            @Override
            public void onError(Response<String> response) {
                // On a network or server error the previous list stays in place.
                super.onError(response);
                Log.e("whiteUrlList", "error" + response.body());
            }
        });
    }

    private void initWebViewSetting() {
        WebSettings webSetting = mWebView.getSettings();

        // 设置DOM Storage是否可用，默认为false，表示DOM Storage是不可用的
        webSetting.setDomStorageEnabled(true);
        // 设置默认的字符编码
        webSetting.setDefaultTextEncodingName("UTF-8");
        // 设置Content Provider是否可访问，默认为false
        webSetting.setAllowContentAccess(true);
        // 是否允许Android WebView支持访问文件数据
        webSetting.setAllowFileAccess(true);
        // 禁止file协议的页面访问其他本地文件
        webSetting.setAllowFileAccessFromFileURLs(false);

        // Pages loaded from file URLs may not reach content from any other origin either.
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setJavaScriptEnabled(true);

        //设置webview支持放大缩小
        webSetting.setSupportZoom(true);
    }

    /**
     * Finishes WebView setup and installs the three listeners; the key and download listeners use
     * mWebView rather than the argument, so it expects the field to be set and the same view to be
     * passed.
     */
    public void initSetting(WebView webView) {
        //设置webView支持多点触控缩放其他的设置在下面。
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //自动加载窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //缩放至屏幕的大小
        webView.getSettings().setLoadWithOverviewMode(true);

        // 允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources, as older WebViews
            // did.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // 重写WebViewClient
        webView.setWebViewClient(new WebViewClient() {

            // 证书错误时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load, so a page with any certificate error is never shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView this method handled the URL, and every path
                // below returns true, so the WebView never navigates by itself; a page changes
                // only when a whitelisted host makes this code call loadUrl.
                Log.i("触发","true=======");
                if(whiteUrlList.size() > 0){
                    // 判断url的主机是否为白名单中的主机（或其子域名），在则允许访问
                    String host = Uri.parse(url).getHost();
                    for (String white : whiteUrlList) {
                        String whiteHost = Uri.parse(white).getHost();
                        // An entry such as shop.example has no scheme, so Uri.parse finds no host
                        // and the entry text itself is compared.
                        if (whiteHost == null) {
                            whiteHost = white;
                        }
                        // The leading dot keeps a host such as badshop.example from matching
                        // shop.example, while sub.shop.example still matches.
                        if (host != null && (host.equals(whiteHost) || host.endsWith("." + whiteHost))) {
                            Log.i("是否放行","true");
                            view.loadUrl(url);
                            return true;
                        }
                    }

                    // 否则根据不同的url打开外部应用
                    if (url.startsWith("http") || url.startsWith("https")) {

                        // A web URL whose host is not whitelisted is consumed without loading, so
                        // the current page stays.
                        return true;
                    } else {
                        try{
                            // Other schemes, for example tel: or mailto:, go to whatever app
                            // handles ACTION_VIEW; if none exists the exception is swallowed and
                            // nothing happens.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            AndroidBuildActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException ignored){

                        }
                        return true;
                    }
                }else {
                    // While the list is empty, which includes before the request returns or after
                    // it fails, every link is consumed and nothing loads.
                    return true;
                }
            }
        });

        /*
         *  mWebView.setOnKeyListener()
         *
         *  用于监听并捕获WebView里面的back事件
         *
         */
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // 为返回键绑定事件
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && mWebView.canGoBack()) {
                    // 返回上一页面
                    mWebView.goBack();
                    // Only the key-down of Back with history available is consumed; key-up, and
                    // Back with no history, return false so the activity handles them.
                    return true;
                }
                return false;
            }
        });

        /*
         *  mWebView.setDownloadListener(new DownloadListener())
         *
         *  用于监听用户是否点击下载链接
         */
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Log.i("是否点击处理","true=====");
                Log.i("是否调用下载","true=====");
                // Only the URL is passed on; the Content-Disposition and MIME type are ignored,
                // and downloadPackage takes the file name from the URL path.
                downloadPackage(url);
            }
        });
    }

    /**
     * 开启下载管理器
     */
    public void openPackageManagerDownloadEnabledSettings() {
        // Opens the app-details screen of the system downloads provider so the user can enable it;
        // if that screen cannot be resolved it falls back to the general app list, and other
        // failures are only logged.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            _context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("market", e.getMessage());
            _context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        } catch (Exception e) {
            Log.e("market", e.getMessage());
        }
    }

    /**
     * 使用系统自带下载器下载
     *
     * @param url
     * @param contentDisposition
     * @param mimetype
     */
    private void downloadBySystem(final String url, String contentDisposition,
                                  String mimetype) {
        // 指定下载地址
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner();
        // 设置通知的显示类型，下载进行时和完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 不允许在计费流量下下载
        request.setAllowedOverMetered(false);
        // 该记录在下载管理界面不可见
        request.setVisibleInDownloadsUi(false);
        // 允许漫游时下载
        request.setAllowedOverRoaming(true);
        // 允许下载的网络类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // 设置下载文件保存的路径和文件名
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        // guessFileName prefers a name from Content-Disposition, otherwise the last URL path
        // segment, and may adjust the extension from the MIME type.
        Log.i("fileName:{}", fileName);
        // Saves to the shared public Downloads directory, whereas downloadPackage uses
        // app-specific storage; with the settings above the download runs only on Wi-Fi and not on
        // a metered network.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // 添加一个下载任务
        long downloadId = downloadManager.enqueue(request);
        // The id is only logged here; unlike downloadPackage it is not added to
        // DownloadCompleteReceiver's list.
        Log.i("downloadId:{}", String.valueOf(downloadId));
    }

    /**
     * Returns false when the downloads provider is disabled in any of the three ways, and also
     * when the lookup throws, for example if that package is absent; the default and enabled
     * states count as enabled.
     */
    public boolean isPackageManagerDownloadEnabled() {
        boolean result = false;
        try {
            int state = _context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            result = !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
        } catch (Exception e) {
            Log.e("RZMC", e.getMessage());
        }
        return result;
    }

    /**
     * 下载文件
     * @param url
     */
    public void downloadPackage(String url) {
        Uri uri = Uri.parse(url);
        DownloadManager downloadManager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 判断任务是否存在
        boolean downloadExists = false;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            // Only running downloads are checked, so a URL that is pending, paused or already
            // finished can be enqueued again.
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor c = downloadManager.query(query);
            while (c.moveToNext()) {
                // The whole URL string is compared ignoring case, so the same file with a
                // different query string counts as a new download.
                if (c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)).equalsIgnoreCase(url)) {
                    downloadExists = true;
                    break;
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            Log.e("market", e.getMessage());
        }

        // A running duplicate is skipped and no new id is registered.
        if (downloadExists) {
            return;
        }

        // 判断目录存不存在, 不存在创建目录
        File downloadDir = _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The result of mkdirs is ignored; the destination set below is this same app-specific
        // Downloads folder.
        if (!downloadDir.exists() || !downloadDir.isDirectory()) {
            downloadDir.mkdirs();
        }

        // 以最后一个地址参数作为文件名
        String filename = uri.getLastPathSegment();

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(_context, Environment.DIRECTORY_DOWNLOADS, filename);
        request.setTitle(filename);
        // 允许该记录在下载管理界面可见
        request.setVisibleInDownloadsUi(true);
        long downloadID = 0;
        // 加入到下载队列
        try {
            // If enqueue throws, the failure is only logged and no id reaches the receiver.
            downloadID = downloadManager.enqueue(request);
            Log.i("downloadID-------------",String.valueOf(downloadID));
            // Links this download to the receiver's static list, from which the receiver removes
            // the id once the completion broadcast arrives.
            DownloadCompleteReceiver.addDownloadID(downloadID);
        } catch (Exception e) {
            Log.e("market", e.getMessage());
        }
    }
}
