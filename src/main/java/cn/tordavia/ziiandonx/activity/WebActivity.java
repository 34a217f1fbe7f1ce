/*
 * Shows the server web app in a WebView and links it to native screens and settings. Pages call
 * the @JavascriptInterface methods through the window object registered in onCreate. Each call
 * either starts an activity through one of the launchers registered in onCreate, or posts work to
 * the main thread. Answers go back to the page by loading "javascript:window.receiveXxx(...)"
 * URLs. Only the server's own URLs open in the WebView, and main-frame load errors go to
 * WebErrorActivity, which reloads the app URL on return. Pull-to-refresh is switched by the page,
 * and the back key walks page history before the double-press exit.
 */
package cn.tordavia.ziiandonx.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

import cn.tordavia.ziiandonx.BuildConfig;
import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.pojo.PhotoParamPojo;
import cn.tordavia.ziiandonx.service.ConfigService;
import cn.tordavia.ziiandonx.service.MessageService;
import cn.tordavia.ziiandonx.service.SystemService;
import cn.tordavia.ziiandonx.util.StringUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Web页面显示.
 */
public class WebActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    // 当前类的日志标识
    private String Tag = "WebActivity";

    // 延迟执行对象
    private Handler handler;

    // 下拉刷新
    private SwipeRefreshLayout swipeRefreshLayout;

    // 当前类上下文
    private Context context;

    // 显示web页面对象
    private WebView webView;

    // web 页面属性
    private WebSettings webSettings;

    // 当前显示web页面地址
    private String webViewUrl = "";

    // Web页面的Javascript对象名称
    private String webViewJavascript = "ziiandonx";

    // 返回2次退出功能使用，最后一次返回时间
    private long lastGoBackTimeMs = 0;

    /**
     * Pending single-Uri callback stored by the openFileChooser overloads; chooseFileLauncher
     * delivers to it once and then clears it.
     */
    private ValueCallback<Uri> uploadFile;

    /**
     * Pending Uri[] callback stored by onShowFileChooser; chooseFileLauncher delivers to it once
     * and then clears it.
     */
    private ValueCallback<Uri[]> uploadFiles;

    /**
     * Written by setDropDownRefreshEnable, which runs on the JavaScript bridge thread, and read on
     * the main thread by onRefresh and by the Runnable that applies it to the layout.
     */
    private boolean enableDropDownRefresh = true;

    /**
     * Parses the JSON string passed to requestPhotoUpload.
     */
    private ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * The anonymous subclass keeps the generic target type, so Jackson knows to build a
     * PhotoParamPojo.
     */
    private TypeReference<PhotoParamPojo> photoParamTypeReference = new TypeReference<PhotoParamPojo>() {};

    /**
     * 获取Web页面调用JS方法.
     * @param functionParam 方法名称、参数、参数等组合
     */
    private String getJavascriptFunction(String functionParam) {
        // Prefixes the call so that loadUrl runs it as script on the page; for example
        // "receivePermissionResult(true)" becomes
        // "javascript:window.receivePermissionResult(true)".
        return "javascript:window." + functionParam;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find the refresh layout
        // and the WebView.
        setContentView(R.layout.activity_web);

        Window window = this.getWindow();
        // Lets content draw under the status bar, which is made transparent on the next line.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);

        this.context = this;
        // Created on the main thread, so posted Runnables run there; the bridge methods use it to
        // reach the UI and the WebView from the JavaScript thread.
        this.handler = new Handler();
        this.swipeRefreshLayout = findViewById(R.id.web_srl_swipe_refresh_layout);
        this.swipeRefreshLayout.setColorSchemeColors(getColor(R.color.primary));
        this.swipeRefreshLayout.setOnRefreshListener(this);

        // AndroidX requires every launcher to be registered before the activity is started, which
        // is why all six are created here in onCreate.
        this.permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // With no result Intent, or with the extra missing, the answer is false.
                    boolean isAllow = data != null && data.getBooleanExtra(SystemService.DATA_KEY_Permission_Result, false);
                    Log.i(Tag, "权限结果：" + isAllow);
                    if (webView != null) {
                        // All three permission requests share this one receivePermissionResult
                        // callback.
                        webView.loadUrl(getJavascriptFunction("receivePermissionResult(" + isAllow + ")"));
                    }
                }
            }
        );

        this.configLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (webView != null) {
                        // Any return from ConfigActivity reloads the page, whatever the result
                        // code, so new settings take effect.
                        webView.reload();
                    }
                }
            }
        );

        this.scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // A missing Intent gives null, and the page is then not called.
                    String scanCode = (data == null) ? null : data.getStringExtra(SystemService.DATA_KEY_Scan_Result);
                    Log.i(Tag, "扫码结果：" + scanCode);
                    if (webView != null && scanCode != null) {
                        // 作为JS字符串字面量转义后传入
                        webView.loadUrl(getJavascriptFunction("receiveScanCode(" + JSONObject.quote(scanCode) + ")"));
                    }
                }
            }
        );

        this.photoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // A missing Intent or extra gives null, and nothing is sent to the page.
                    String photoResult = (data == null) ? null : data.getStringExtra(SystemService.DATA_KEY_Photo_Result);
                    Log.i(Tag, "拍照上传结果：" + photoResult);
                    if (webView != null && photoResult != null) {
                        // 作为JS字符串字面量转义后传入
                        webView.loadUrl(getJavascriptFunction("receivePhotoUpload(" + JSONObject.quote(photoResult) + ")"));
                    }
                }
            }
        );

        this.webErrorLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (webView != null) {
                        // Whatever page failed, the app goes back to the server app URL, read
                        // fresh from ConfigService, so a URL changed on the error screen is picked
                        // up.
                        webViewUrl = ConfigService.getServerAppUrl();
                        webView.loadUrl(webViewUrl);
                        webView.reload();
                        Log.i(Tag, "页面异常后,加载页面:" + webViewUrl);
                    }
                }
            }
        );

        this.chooseFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent resultIntent = result.getData();
                    int resultCode = result.getResultCode();
                    // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves
                    // a pending callback in place.
                    if (resultCode == RESULT_OK) {
                        if (uploadFile != null) {
                            Uri resultData = (resultIntent == null) ? null : resultIntent.getData();
                            // Only the single Uri from getData is passed on, so the Uri[] callback
                            // always gets a one-element array.
                            uploadFile.onReceiveValue(resultData);
                            uploadFile = null;
                        }
                        if (uploadFiles != null) {
                            Uri resultData = (resultIntent == null) ? null : resultIntent.getData();
                            uploadFiles.onReceiveValue(new Uri[]{resultData});
                            uploadFiles = null;
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        if (uploadFile != null) {
                            // Passing null tells the WebView the selection was cancelled, which
                            // ends its pending file request.
                            uploadFile.onReceiveValue(null);
                            uploadFile = null;
                        }
                        if (uploadFiles != null) {
                            uploadFiles.onReceiveValue(null);
                            uploadFiles = null;
                        }
                    }
                }
            }
        );

        // WebView显示和设置
        this.webView = findViewById(R.id.web_wv_web_view);
        this.webSettings = this.webView.getSettings();
        Log.i(Tag, "WebView User Agent:\n" + this.webSettings.getUserAgentString());

        // 启用WebView调用Java接口
        this.webView.addJavascriptInterface(this, webViewJavascript);

        // 设置启用JS脚本
        this.webSettings.setJavaScriptEnabled(true);
        // 允许JS自动打开新窗口
        this.webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置不启用缩放
        this.webSettings.setSupportZoom(false);
        // 设置不显示缩放控件
        this.webSettings.setBuiltInZoomControls(false);
        // Together with the two lines above, this keeps the page from being pinch-zoomed and hides
        // the zoom controls.
        this.webSettings.setDisplayZoomControls(false);
        // 设置默认缓存模式
        this.webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置启用文件访问
        this.webSettings.setAllowFileAccess(true);
        // 设置默认的编码字符集
        this.webSettings.setDefaultTextEncodingName("utf-8");
        // 设置DOM本地存储
        this.webSettings.setDomStorageEnabled(true);
        // 查询是否支持多窗口(返回值未使用)
        this.webSettings.supportMultipleWindows();
        // 设置自动显示图片
        this.webSettings.setLoadsImagesAutomatically(true);

        // 设置自定义的WebViewClient
        this.webView.setWebViewClient(new WebViewClient() {

            // Any link that does not start with the server base URL is blocked by returning true,
            // and nothing else opens it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
                // 正常页面跳转,url既是当前地址;服务器以外的页面不在带有JS接口的WebView中打开
                Log.e(Tag, "WebView : shouldOverrideUrlLoading(WebView view, String url)");
                Log.e(Tag, "WebView : Request Url = " + requestUrl);
                // Every navigation switches pull-to-refresh back on, so a page that turns it off
                // must do so again after each navigation.
                setDropDownRefreshEnable(true);
                return !requestUrl.startsWith(ConfigService.getServerBaseUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e(Tag, "WebView : shouldOverrideUrlLoading(WebView view, WebResourceRequest request)");
                Log.e(Tag, "WebView : Request Url = " + request.getUrl());
                setDropDownRefreshEnable(true);
                // Same check as the String overload, applied to the URL taken from the request.
                return !request.getUrl().toString().startsWith(ConfigService.getServerBaseUrl());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e(Tag, "WebView : onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)");
                Log.e(Tag, "WebView : Request Url = " + request.getUrl());
                Log.e(Tag, "WebView : Response ErrorCode = " + error.getErrorCode());
                Log.e(Tag, "WebView : Response Description = " + error.getDescription());

                // Only main-frame failures leave the page; sub-resource failures and
                // .ico/.jpg/.png URLs are ignored, matched in lower case so that "favicon.ICO" is
                // skipped too.
                if (
                    !request.isForMainFrame() ||
                    request.getUrl().toString().toLowerCase().endsWith(".ico") ||
                    request.getUrl().toString().toLowerCase().endsWith(".jpg") ||
                    request.getUrl().toString().toLowerCase().endsWith(".png")
                ) {
                    return;
                }

                Intent webErrorIntent = new Intent(context, WebErrorActivity.class);
                webErrorIntent.putExtra(SystemService.FUNCTION_TYPE_KEY, SystemService.FUNCTION_TYPE_Web_Error);
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Title, "");
                // Values are turned into strings by concatenating them with "", so a null
                // description arrives as the text "null".
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Code, "" + error.getErrorCode());
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Url, "" + request.getUrl());
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Content, "" + error.getDescription());
                webErrorLauncher.launch(webErrorIntent);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e(Tag, "WebView : onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)");
                Log.e(Tag, "WebView : Request Url = " + request.getUrl());
                Log.e(Tag, "WebView : Response StatusCode = " + errorResponse.getStatusCode());
                Log.e(Tag, "WebView : Response Description = " + errorResponse.getReasonPhrase());

                // Uses the same filter as onReceivedError, so a 404 on an image or an iframe does
                // not leave the page.
                if (
                    !request.isForMainFrame() ||
                    request.getUrl().toString().toLowerCase().endsWith(".ico") ||
                    request.getUrl().toString().toLowerCase().endsWith(".jpg") ||
                    request.getUrl().toString().toLowerCase().endsWith(".png")
                ) {
                    return;
                }

                Intent webErrorIntent = new Intent(context, WebErrorActivity.class);
                webErrorIntent.putExtra(SystemService.FUNCTION_TYPE_KEY, SystemService.FUNCTION_TYPE_Web_Error);
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Title, "");
                // The HTTP status code is sent as text, for example "500", through the same extras
                // as network errors.
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Code, "" + errorResponse.getStatusCode());
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Url, "" + request.getUrl());
                webErrorIntent.putExtra(SystemService.DATA_KEY_Web_Error_Content, "" + errorResponse.getReasonPhrase());
                webErrorLauncher.launch(webErrorIntent);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(Tag, "WebView : onPageFinished(WebView view, String url)");
                Log.e(Tag, "WebView : Request Url = " + url);
                super.onPageFinished(view, url);
                // Stops the refresh spinner once any load finishes, whether the load came from a
                // swipe or not.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

        });

        this.webView.setWebChromeClient(new WebChromeClient() {

            /**
             * Web页面文件选择
             * @param webView 当前WebView
             * @param filePathCallback 选择结果回调
             * @param fileChooserParams 文件选择参数
             * @return 已处理文件选择
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Keeps the callback for chooseFileLauncher; returning true tells the WebView that
                // this activity will call filePathCallback itself.
                uploadFiles = filePathCallback;
                openFileChooseProcess();
                return true;
            }

            /**
             * Web页面文件选择
             * @param filePathCallback 选择结果回调
             * @param acceptTypes 可接受的文件类型
             * @param capture 捕获方式
             */
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptTypes, String capture) {
                // The accept types and capture values are ignored; every overload opens the same
                // image chooser.
                uploadFile = filePathCallback;
                openFileChooseProcess();
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptTypes) {
                uploadFile = filePathCallback;
                openFileChooseProcess();
            }

            public void openFileChooser(ValueCallback<Uri> filePathCallback) {
                uploadFile = filePathCallback;
                openFileChooseProcess();
            }
        });

        String serverAppUrl = ConfigService.getServerAppUrl();
        Log.i(getClass().getName(), serverAppUrl);
        // Loads the start page, then enables pull-to-refresh, which the page can later switch off
        // through the bridge.
        this.webView.loadUrl(serverAppUrl);
        setDropDownRefreshEnable(true);
    }

    /**
     * The six launchers below are assigned in onCreate; each result callback there turns an
     * activity result into a page call, a reload, or a file callback.
     */
    private ActivityResultLauncher permissionLauncher;

    private ActivityResultLauncher configLauncher;

    private ActivityResultLauncher scanLauncher;

    private ActivityResultLauncher photoLauncher;

    private ActivityResultLauncher webErrorLauncher;

    private ActivityResultLauncher chooseFileLauncher;

    private void openFileChooseProcess() {
        // The picker is always limited to openable image content, whatever types the page asked
        // for.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        chooseFileLauncher.launch(Intent.createChooser(i, getString(R.string.web_file_choose)));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed both on press and on release, but it acts only on ACTION_UP, so
        // one physical press acts once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.webView != null && event.getAction() == KeyEvent.ACTION_UP) {
                if (this.webView.canGoBack()) {
                    this.webView.goBack();
                } else {
                    // Outside the 2-second window, a press shows the hint and restarts the timer;
                    // with a hint at t=10000, a press at 10300 is ignored (under 500 ms), a press
                    // at 11200 finishes the activity, and a press at 12500 shows the hint again.
                    if (lastGoBackTimeMs + 2 * 1000 < System.currentTimeMillis()) {
                        Toast.makeText(this, this.getText(R.string.web_exit_click_again), Toast.LENGTH_SHORT).show();
                        lastGoBackTimeMs = System.currentTimeMillis();
                    } else if (lastGoBackTimeMs + 500 < System.currentTimeMillis()) {
                        finish();
                    }
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @JavascriptInterface
    public void setDropDownRefreshEnable(boolean enable) {
        Log.i(Tag, "JS调用:设置是否启用下拉刷新方法,参数传递：" + enable);

        this.enableDropDownRefresh = enable;
        if (this.swipeRefreshLayout != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setEnabled(enableDropDownRefresh);
                }
            });
        }
    }

    @JavascriptInterface
    public void configController(String jsonParam) {
        Log.i(Tag, "JS调用:系统配置方法,参数传递：" + jsonParam);
        Intent configIntent = new Intent(this, ConfigActivity.class);
        this.configLauncher.launch(configIntent);
    }

    @JavascriptInterface
    public void requestPushDeviceToken(String jsonParam) {
        Log.i(Tag, "JS调用:请求推送设备Token,参数传递：" + jsonParam);
        // loadUrl has to run on the main thread, so the reply is posted instead of being sent from
        // the bridge thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // The token is placed between single quotes as it is stored in ConfigService.
                    webView.loadUrl(getJavascriptFunction("receivePushDeviceToken('" + ConfigService.Push_Device_Token + "')"));
                }
            }
        });
    }

    @JavascriptInterface
    public void requestPushGetuiCID(String jsonParam) {
        Log.i(Tag, "JS调用:请求推送个推CID,参数传递：" + jsonParam);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Follows the same reply pattern as requestPushDeviceToken, using the CID held
                    // in ConfigService.
                    webView.loadUrl(getJavascriptFunction("receivePushGetuiCID('" + ConfigService.Push_Getui_CID + "')"));
                }
            }
        });
    }

    @JavascriptInterface
    public void saveLoginToken(String jsonParam) {
        Log.i(Tag, "JS调用:保存登录Token");
        // The whole argument is saved as the token and written to file with the other config
        // values.
        ConfigService.Login_Token = jsonParam;
        ConfigService.saveToFile();
    }

    @JavascriptInterface
    public void requestLoginToken(String jsonParam) {
        Log.i(Tag, "JS调用:请求登录Token,参数传递：" + jsonParam);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Gives the page the stored token; before saveLoginToken has run, this is
                    // whatever ConfigService holds.
                    webView.loadUrl(getJavascriptFunction("receiveLoginToken('" + ConfigService.Login_Token + "')"));
                }
            }
        });
    }

    @JavascriptInterface
    public void saveLoginAccount(String jsonParam) {
        Log.i(Tag, "JS调用:保存登录账号,参数传递：" + jsonParam);
        ConfigService.Login_Account = jsonParam;
        ConfigService.saveToFile();

        // A non-empty account starts MessageService as a foreground service and an empty one stops
        // it; both branches act only on Android 8.0 (API 26) and above.
        if (StringUtil.notEmpty(jsonParam)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(Tag, "启动前台服务：" + jsonParam);
                startForegroundService(new Intent(this, MessageService.class));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(Tag, "停止前台服务：" + jsonParam);
                stopService(new Intent(this, MessageService.class));
            }
        }
    }

    @JavascriptInterface
    public void requestNetworkPermission(String jsonParam) {
        Log.i(Tag, "JS调用:请求网络权限,参数传递：" + jsonParam);
        // This request and the camera and photo requests below differ only in their permission
        // arrays; the page text is passed as the description, and the answer comes back through
        // permissionLauncher.
        String[] permissions = new String[] {Manifest.permission.INTERNET};
        Intent permissionIntent = new Intent(this.context, PermissionActivity.class);
        permissionIntent.putExtra(SystemService.DATA_KEY_Permission_Values, permissions);
        permissionIntent.putExtra(SystemService.DATA_KEY_Permission_Description, jsonParam);
        this.permissionLauncher.launch(permissionIntent);
    }

    @JavascriptInterface
    public void requestNotificationPermission(String title, String description, String button) {
        Log.i(Tag, "JS调用:请求通知权限,Title:" + title + ",Description:" + description + ",Button:" + button);
        // Checking and showing the dialog runs on the main thread because AlertDialog needs the UI
        // thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    // The dialog appears only when notifications are off, and nothing is reported
                    // back to the page in either case.
                    if (!notificationManager.areNotificationsEnabled()) {
                        AlertDialog.Builder warningDialog = new AlertDialog.Builder(context);
                        warningDialog.setTitle(title);
                        warningDialog.setMessage(description);
                        warningDialog.setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's system details screen, where the user can turn
                                // notifications on.
                                Intent goSetting = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                goSetting.setData(Uri.fromParts("package", context.getPackageName(), null));
                                context.startActivity(goSetting);
                            }
                        });
                        warningDialog.create().show();
                    }
                } catch (Exception e) {
                    // Any failure here is printed and otherwise dropped, so the page gets no
                    // signal.
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void requestCameraPermission(String jsonParam) {
        Log.i(Tag, "JS调用:请求相机权限,参数传递：" + jsonParam);
        // Asks for the camera permission, with the page's text as the description.
        String[] permissions = new String[] {Manifest.permission.CAMERA};
        Intent permissionIntent = new Intent(this.context, PermissionActivity.class);
        permissionIntent.putExtra(SystemService.DATA_KEY_Permission_Values, permissions);
        permissionIntent.putExtra(SystemService.DATA_KEY_Permission_Description, jsonParam);
        this.permissionLauncher.launch(permissionIntent);
    }

    @JavascriptInterface
    public void requestPhotoPermission(String jsonParam) {
        Log.i(Tag, "JS调用:请求相册权限,参数传递：" + jsonParam);
        // Asks for both storage permissions together, and a single boolean comes back for the
        // pair.
        String[] permissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        Intent permissionIntent = new Intent(this.context, PermissionActivity.class);
        permissionIntent.putExtra(SystemService.DATA_KEY_Permission_Values, permissions);
        permissionIntent.putExtra(SystemService.DATA_KEY_Permission_Description, jsonParam);
        this.permissionLauncher.launch(permissionIntent);
    }

    @JavascriptInterface
    public void requestScanCode(String jsonParam) {
        Log.i(Tag, "JS调用扫一扫方法,参数传递：" + jsonParam);
        // The parameter is not forwarded; the scanned text comes back through scanLauncher as
        // receiveScanCode.
        Intent scanIntent = new Intent(this, ScanActivity.class);
        this.scanLauncher.launch(scanIntent);
    }

    @JavascriptInterface
    public void requestPhotoUpload(String jsonParam) {
        Log.i(Tag, "JS调用请求拍照上传方法,参数传递：" + jsonParam);
        try {
            // If the JSON does not parse, the exception is printed, PhotoActivity is not started,
            // and the page gets no reply.
            PhotoParamPojo photoParam = this.jsonMapper.readValue(jsonParam, this.photoParamTypeReference);
            Intent photoIntent = new Intent(this, PhotoActivity.class);
            // Passes the four parsed fields through unchanged; the upload result comes back
            // through photoLauncher as receivePhotoUpload.
            photoIntent.putExtra(SystemService.DATA_KEY_Photo_Param_UploadUrl, photoParam.getUploadUrl());
            photoIntent.putExtra(SystemService.DATA_KEY_Photo_Param_FieldName, photoParam.getFieldName());
            photoIntent.putExtra(SystemService.DATA_KEY_Photo_Param_FieldValue, photoParam.getFieldValue());
            photoIntent.putExtra(SystemService.DATA_KEY_Photo_Param_CameraType, photoParam.getCameraType());
            this.photoLauncher.launch(photoIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void requestAppVersion(String jsonParam) {
        Log.i(Tag, "JS调用:请求APP版本,参数传递：" + jsonParam);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Sends the build's VERSION_NAME to the page as a quoted string.
                    webView.loadUrl(getJavascriptFunction("receiveAppVersion('" + BuildConfig.VERSION_NAME + "')"));
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // A swipe reloads the page only while the page allows pull-to-refresh; onPageFinished then
        // stops the spinner.
        if (this.webView != null && this.enableDropDownRefresh) {
            this.webView.reload();
        }
    }

}
