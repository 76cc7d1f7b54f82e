package com.brivazo.sparrow.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.act.SparrowBaseLyAct;
import com.brivazo.sparrow.app.SparrowInfo;
import com.brivazo.sparrow.data.InitData;
import com.brivazo.sparrow.manager.ConfigManager;
import com.brivazo.sparrow.manager.MGApkDownloadManager;
import com.brivazo.sparrow.util.ApkHelper;
import com.brivazo.sparrow.util.ConfigUtil;
import com.brivazo.sparrow.util.MGOttoEvent;
import com.brivazo.sparrow.util.MGWelcomeImageUtils;
import com.brivazo.sparrow.util.Sparrow2Uri;
import com.brivazo.sparrow.util.WebFileHandler;
import com.brivazo.sparrow.web.util.WebEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class MGWebViewActivity extends SparrowBaseLyAct {
    MGCordovaController cordovaController = null;

    private View loadingView;

    private ImageView bgIv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        cordovaController = new MGCordovaController(this) {

            @Override
            protected void createViews() {
                getRootViewGroup().addView((View) appView);
            }
        };
        cordovaController.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        cordovaController.init();
        handleIntent(this.getIntent());
        try {
            showLoadingView((ViewGroup)cordovaController.appView);
            ((WebView) cordovaController.appView).setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                        long contentLength) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        } catch (Exception e) {
           
        }

        cordovaController.appView.setWebViewClient(new CordovaWebViewClient() {
            @Override
            public void onReceivedError(CordovaWebView view, int errorCode, String description, String failingUrl) {
                ((WebView) cordovaController.appView).loadData("  ", "text/html", "utf-8");
                if (mAutoReload) {
                    loadUrl(failingUrl);
                    mAutoReload = false;
                } else {
                    mAutoReload = true;
                    if (cordovaController.getActivity() != null) {
                        showErrorView(cordovaController.getActivity(), (ViewGroup) view, failingUrl);
                    }
                }
            }

            @Override
            public void onPageFinished(final CordovaWebView view, String url) {
                super.onPageFinished(view, url);
                new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        }, 1500);
                // Only inject into those whitelisted URL
                if (Config.isUrlWhiteListed(url)) {
                    WebFileHandler.injectScriptFile(view, "cordova-android/cordova.android.js");
                }
                
            }
        });
        MGOttoEvent.getBus().register(this);
        download(false);
        update();
    }

    private boolean mAutoReload = true;

    /**
     * 展示网络异常页面，点击后会刷新url
     * 
     * @param activity
     * @param view
     * @param url
     */
    private void showErrorView(Activity activity, ViewGroup view, final String url) {
        mErrorUrl = url;
        if (mErrorView == null) {
            mErrorView = activity.getLayoutInflater().inflate(R.layout.web_error_view, null);
            mErrorView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideErrorView();
                    loadUrl(mErrorUrl);
                }
            });
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(mErrorView, params);
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void showLoadingView(ViewGroup view) {
        if (loadingView == null) {
            loadingView = this.getLayoutInflater()
                    .inflate(R.layout.activity_main, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            bgIv = (ImageView)loadingView.findViewById(R.id.landing_bg);
            this.addContentView(loadingView, params);
        }
        loadingView.setVisibility(View.VISIBLE);
        InitData.Result result = ConfigUtil.readConfig();
        if (result != null) {
            MGWelcomeImageUtils ls = new MGWelcomeImageUtils(bgIv, result);
            if(ls.needShowWelcomeImage() == false){
                bgIv.setVisibility(View.VISIBLE);
                bgIv.setImageResource(R.drawable.landing);
            }
        }
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideLoadingView();
            }
        }, 3000);
    }
    private void hideLoadingView(){
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
    }

    private void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String host = uri.getHost();

            if ("push".equals(host)) {
                String url = uri.getQueryParameter("url");
                String id = uri.getQueryParameter("id");
                Map<String, Object> data = new HashMap<String, Object>(2);
                data.put("push_id", id);
                data.put("push_url", url);
                Sparrow2Uri.toUriAct(this, url);
            } else if ("web".equals(host)) {
                String url = uri.getQueryParameter("url");
                if (TextUtils.isEmpty(url) || !Config.isUrlWhiteListed(url)) {
                    url = ConfigManager.getInstance().getDefaultPageUrl();
                    if(TextUtils.isEmpty(url))
                        url = ConfigUtil.DEFAULT_PAGE;
                }
                loadUrl(url);
                showProgress();
            }
        }
    }

    private void loadUrl(String url) {
        if (!TextUtils.isEmpty(url) && cordovaController != null && cordovaController.appView instanceof WebView) {
            // 添加userAgent
            WebView webView = (WebView) cordovaController.appView;
            String userAgentString = webView.getSettings().getUserAgentString();
            if (!userAgentString.contains("sparrow")) {
                userAgentString += "/sparrow/" + SparrowInfo.getSource(this) + "/" + SparrowInfo.getVersionCode(this);
            }
            webView.getSettings().setUserAgentString(userAgentString);
            cordovaController.loadUrl(url);
        }
    }

    private void hideErrorView() {
        if (mErrorView != null && mErrorView.getVisibility() == View.VISIBLE) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cordovaController.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        cordovaController.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        cordovaController.onResume();
    }

    @Override
    public void onDestroy() {
        cordovaController.onDestroy();
        MGOttoEvent.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        cordovaController.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaController.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        cordovaController.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        cordovaController.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        cordovaController.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        cordovaController.onSaveInstanceState(outState);
    }

    private View mErrorView;
    private String mErrorUrl;

    public ViewGroup getRootViewGroup() {
        return mBodyLayout;
    }

    private List<String> webEvents;

    @Subscribe
    public void onEvent(Intent i) {
        if (i == null || TextUtils.isEmpty(i.getAction())) {
            return;
        }

        if (i.getAction().equals(WebEvent.EVENT_REGISTER_WEB_EVENT)) {
            if (webEvents == null) {
                webEvents = new ArrayList<String>();
            }
            if (!webEvents.contains(i.getStringExtra(WebEvent.KEY_WEB_EVENT_NAME))) {
                webEvents.add(i.getStringExtra(WebEvent.KEY_WEB_EVENT_NAME));
            }
        } else {
            if (webEvents != null) {
                for (String webEvent : webEvents) {
                    if (i.getAction().equals(webEvent)
                            && i.hasExtra(WebEvent.EVENT_FROM_WEB_PREFIX + webEvent)) {
                        String jsCall = String.format("javascript:cordova.fireDocumentEvent('%s',%s)", webEvent,
                                i.getStringExtra(WebEvent.EVENT_FROM_WEB_PREFIX + webEvent));
                        cordovaController.appView.loadUrl(jsCall);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onEvent(InitData.AppInfo app) {
        if (app != null) {
            showIntallDialog(app);
        }
    }

    protected void showUpdateDialog(final InitData.Update update) {
        final InitData.AppInfo info = new InitData.AppInfo();
        info.setAppName(MGWebViewActivity.this.getString(R.string.app_name));
        info.setPkgName(MGWebViewActivity.this.getPackageName());
        info.setVersionCode(update.getVersionCode());
        info.setUrl(update.getUrl());

        int isNeedDownload = ApkHelper.checkApk(MGWebViewActivity.this, info.getPkgName(), info.getVersionCode());
        if (isNeedDownload != ApkHelper.INSTALLED) {
            InitData.Update.Info msgInfo = update.getInfo();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msgInfo.getMsg());
            builder.setTitle(msgInfo.getTitle());
            builder.setPositiveButton(msgInfo.getRightBtn(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ApkHelper.downloadTheApk(info.getUrl(), MGWebViewActivity.this, info, true);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(msgInfo.getLeftBtn(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    protected void showIntallDialog(final InitData.AppInfo info) {
        int isNeedDownload = ApkHelper.checkApk(MGWebViewActivity.this, info.getPkgName(), info.getVersionCode());
        if (isNeedDownload != ApkHelper.INSTALLED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            InitData.Update.Info msgInfo = info.getInfo();
            String msg = TextUtils.isEmpty(msgInfo.getMsg()) ? String.format(
                    MGWebViewActivity.this.getString(R.string.app_download_complete), info.getAppName()) : msgInfo
                    .getMsg();
            String title = TextUtils.isEmpty(msgInfo.getTitle()) ? String.format(
                    MGWebViewActivity.this.getString(R.string.app_download_title), info.getAppName()) : msgInfo
                    .getTitle();
            String cancelStr = msgInfo.getLeftBtn();
            String rightStr = TextUtils.isEmpty(msgInfo.getRightBtn()) ? MGWebViewActivity.this
                    .getString(R.string.install) : msgInfo.getRightBtn();
            builder.setMessage(msg);
            builder.setTitle(title);
            builder.setPositiveButton(rightStr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ApkHelper.installTheApk(info, MGWebViewActivity.this);
                    dialog.dismiss();
                }
            });
            if (!TextUtils.isEmpty(cancelStr)) {
                builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            // 10s 后才允许取消
            new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.setCancelable(true);
                            }

                        }
                    }, 10000);

            dialog.show();
        }
    }

    private void update() {
        InitData.Update update = ConfigManager.getInstance().getUpdate();
        if (update != null) {
            if (update.isNeedUpdate() == true) {
                showUpdateDialog(update);
            }
        }
    }

    public void download(boolean jumpToMarket) {
        ConnectivityManager cm = (ConnectivityManager) MGWebViewActivity.this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        final List<InitData.AppInfo> apps = ConfigManager.getInstance().getApkDownload();
        if (apps == null || apps.size() == 0) {
            return;
        } else {
            for (InitData.AppInfo app : apps) {
                if (!MGApkDownloadManager.instance().isAppDownloading(app)) {
                    File f = new File(ApkHelper.getApkPath(app));
                    if (jumpToMarket) {
                        if (f.exists()) {
                            return;
                        }
                    } else {
                        if (f.exists()) {
                            MGOttoEvent.getBus().post(app);
                            return;
                        }
                    }
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        int isNeedDownload = ApkHelper.checkApk(this, app.getPkgName(), app.getVersionCode());
                        switch (isNeedDownload) {
                            case ApkHelper.UNINSTALLED:
                            case ApkHelper.NEED_UPDATE:
                                MGApkDownloadManager.instance().addDowloadingApp(app);
                                ApkHelper.downloadTheApk(app.getUrl(), MGWebViewActivity.this, app);
                                break;
                            default:
                                break;
                        }
                        continue;
                    }
                    break;
                } else {
                    break;
                }
            }
        }
    }
}
