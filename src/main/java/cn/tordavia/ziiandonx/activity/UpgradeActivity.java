/*
 * Downloads and installs a newer APK. After both storage permissions are confirmed through
 * PermissionActivity, a worker thread fetches the APK URL from the server. If SystemService
 * reports a new version, the main thread starts a download on another thread, which reports
 * percent progress to downloadHandler. A successful download goes to requestInstallApk; on Android
 * 8.0+ that may first detour through the unknown-sources settings screen via apkInstallLauncher,
 * then it hands a FileProvider URI to the system installer and finishes. Failed downloads retry a
 * bounded number of times, and handler carries all worker results back to the main thread.
 */
package cn.tordavia.ziiandonx.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.tordavia.ziiandonx.BuildConfig;
import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.model.ResponseModel;
import cn.tordavia.ziiandonx.service.ConfigService;
import cn.tordavia.ziiandonx.service.FileService;
import cn.tordavia.ziiandonx.service.SystemService;
import cn.tordavia.ziiandonx.util.StringUtil;

import java.io.File;

/**
 * 升级文件，下载版本更新文件，并进行安装更新。
 */
public class UpgradeActivity extends AppCompatActivity {
    // region 常量
    /// 定义日志标签
    private static final String Tag = "UpgradeActivity";
    /// 定义消息类型：文件下载进度
    private static final int MESSAGE_TYPE_DOWNLOAD_PROGRESS = 1001;
    // endregion

    // region 属性
    // 定义应用上下文
    private Context context;
    // 权限申请回调处理器
    private ActivityResultLauncher<Intent> permissionLauncher;
    // 定义应用消息处理器
    private Handler handler;
    /// 定义下载消息处理器
    private Handler downloadHandler;
    // 定义控件:应用标识
    private TextView tvAppName;
    // 定义控件：下载进度
    private TextView tvProgress;
    // 定义控件：下载进度条
    private ProgressBar pgProgress;
    /// 定义下载失败次数
    private int downloadErrorNum = 0;
    /// 定义最大允许下载失败次数
    private int downloadErrorMaxNum = 2;
    /// 定义下载文件路径
    private String downloadFilePath = "";
    /// 定义更新所用安装文件路径
    private String apkFilePath;
    /// 安装APP回调点
    private ActivityResultLauncher<Intent> apkInstallLauncher;
    // endregion

    // region 生命周期方法

    /**
     * 界面创建 载入Layout
     * 初始化执行权限检查任务
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // 启用全面屏
        Window window = getWindow();
        // Same edge-to-edge setup as the start screen: the layout extends under a transparent
        // status bar with dark icons.
        window.getDecorView().setSystemUiVisibility
                ( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT);
        // 初始化应用上下文
        context = this;
        // 初始化应用消息处理器
        handler = new Handler();
        // 初始化权限申请回调处理器
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The permission outcome comes back as a boolean extra; denial finishes this
                // screen without upgrading.
                boolean hadPermission = result.getData().getBooleanExtra(SystemService.DATA_KEY_Permission_Result, false);
                if (hadPermission) {
                    Log.i(Tag, "权限申请成功");
                    checkUpgrade();
                } else {
                    Log.i(Tag, "权限申请失败");
                    finish();
                }
            }
        });
        // 初始化下载消息处理器
        downloadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message != null) {
                    switch (message.what) {
                        case MESSAGE_TYPE_DOWNLOAD_PROGRESS:
                            // 更新下载进度
                            tvProgress.setText(R.string.upgrade_download);
                            // arg1 is read as a percentage from 0 to 100, matching the bar max set
                            // in startDownload. For example, arg1 = 42 shows the download label
                            // followed by ": 42%".
                            tvProgress.append(": " + message.arg1 + "%");
                            pgProgress.setProgress(message.arg1);
                            break;
                    }
                }
                // Returning false lets the Handler go on to its own handleMessage, which adds
                // nothing here because it is not overridden.
                return false;
            }
        });

        // 获取应用标识控件对象
        tvAppName = findViewById(R.id.upgrade_tv_app_name);
        // 设置应用名称
        tvAppName.setText(getString(R.string.app_name) + " V" + BuildConfig.VERSION_NAME);
        // 获取下载进度相关控件
        tvProgress = findViewById(R.id.upgrade_tv_download_progress);
        pgProgress = findViewById(R.id.upgrade_pg_download_progress);

        // 安装回调
        apkInstallLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // 从权限设置界面返回后，重新检查安装权限;仍未允许则退出升级
                if (getPackageManager().canRequestPackageInstalls()) {
                    // Re-enters requestInstallApk, which now takes the direct-install branch
                    // because the permission is granted.
                    requestInstallApk();
                } else {
                    finish();
                }
            }
        });

        // 执行权限检查任务
        if (checkRequestPermission()) {
            /// 执行应用初始化任务
            checkUpgrade();
        }
    }

    /**
     * 申请权限
     */
    private boolean checkRequestPermission() {
        // Both storage permissions must be granted. If either is missing, the request screen is
        // launched and checkUpgrade waits for the launcher result.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            startRequestPermission();
            return false;
        } else {
            return true;
        }
    }

    /**
     * 申请权限
     */
    private void startRequestPermission() {
        // 申请读写权限
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String description = getString(R.string.permission_request_storage);
    // 启动弹出窗口
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(SystemService.DATA_KEY_Permission_Values, permissions);
        intent.putExtra(SystemService.DATA_KEY_Permission_Description, description);
        // The outcome returns through permissionLauncher, which calls checkUpgrade or finishes.
        permissionLauncher.launch(intent);
    }

    /**
     * 获取权限回调处理
     *
     * @param requestCode  请求码
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SystemService.REQUEST_CODE_PERMISSION) {
            // Only the shared request code is handled. The upgrade proceeds when the first two
            // results are granted or the third is; otherwise checkRequestPermission runs again,
            // which relaunches PermissionActivity if either storage permission is still missing.
            if ((grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    || grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                /// 执行应用初始化方法
                checkUpgrade();
            } else {
                checkRequestPermission();
            }
        }
    }
    // endregion

    // region 应用方法
    /// 检查是否有需要升级的版本信息
    public void checkUpgrade() {
        // 获取版本下载地址并下载
        new Thread(new Runnable() {
            // The network call runs off the main thread; only the UI update and startDownload are
            // posted back, since startDownload touches views.
            @Override
            public void run() {
                // 从服务器下载版本升级信息
                ResponseModel responseModel = SystemService.getInstance().getApkUrlFromServer();
                // 判断返回状态
                if (responseModel != null && responseModel.isSuccessed() && responseModel.getBody() != null) {
                    // 获取版本文件URL
                    String apkUrl = (String) responseModel.getBody();
                    if (!StringUtil.isEmpty(apkUrl)) {
                        // 验证是否需要升级
                        if (SystemService.hadNewApk(apkUrl)) {
                            // Uses hadNewApk, not the start screen's checkNeedUpgrade. When there
                            // is no new APK or the request fails, nothing is posted and the screen
                            // stays as it is.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 主线程更新界面
                                    // 更新应用名称为 版本号
                                    tvAppName.setText(getString(R.string.app_name) + " " + SystemService.getNewApkName(apkUrl));
                                    // 开始下载版本文件
                                    startDownload(apkUrl);
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /// 开始下载版本文件
    public void startDownload(String url) {
        // 获取文件名
        String fileName = StringUtil.getFileNameFromUrl(url);
        // 定义下载文件所用URL
        String fileUrl;
        // Case-insensitive prefix test: anything not starting with "http" (which also covers
        // https) is a server-relative path. For example, /files/app.apk becomes getServerBaseUrl()
        // + "/files/app.apk"; full URLs are used unchanged.
        if (!url.toLowerCase().startsWith("http")) {
            // 本地升级文件，服务器下载
            fileUrl = ConfigService.getServerBaseUrl() + url;
        } else {
            fileUrl = url;
        }
        // 获取文件操作服务
        FileService fileService = FileService.getInstance();
        // 定义新文件目录
        downloadFilePath = fileService.getFilePath(fileName);
        // 判断本地存储是否还存着此文件
        if (fileService.existFile(fileName)) {
            // 本地存在此文件，删除
            fileService.deleteFile(fileName);
        }
        // 再次判断文件，删除后
        if (!fileService.existFile(fileName)) {
            // 下载文件到本地
            // 初始化界面显示
            tvProgress.setText(R.string.upgrade_download);
            // Download runs only if the file is absent after the delete attempt. The bar max is
            // 100 because downloadHandler treats arg1 as a percent.
            pgProgress.setProgress(0);
            pgProgress.setMax(100);
            // 启动线程下载文件
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 文件下载过程
                    if (fileService.downloadFile(fileUrl, fileName, downloadHandler, MESSAGE_TYPE_DOWNLOAD_PROGRESS)) {
                        // Runs when downloadFile returns true. The path is copied into apkFilePath
                        // on the main thread, where requestInstallApk and the settings callback
                        // read it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 文件下载完成，安装文件
                                apkFilePath = downloadFilePath;
                                requestInstallApk();
                            }
                        });
                    } else {
                        // 主线程更新进度
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each failure deletes the partial file and may retry with the
                                // same url. With a max of 2, the first failure makes the count 1
                                // and retries, the second makes it 2 and retries, and the third
                                // makes it 3 and stops, so there are at most three attempts in
                                // all.
                                tvProgress.setText(R.string.upgrade_download_error);
                                Log.i(Tag, "文件下载失败:" + fileName);
                                // 删除不完整的临时文件
                                fileService.deleteFile(fileName);
                                // 增加下载失败次数
                                downloadErrorNum++;
                                // 重新下载
                                if (downloadErrorNum <= downloadErrorMaxNum) {
                                    startDownload(url);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    // 安装应用
    public void requestInstallApk() {
        // canRequestPackageInstalls exists only from API 26, so older devices install directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 版本 >= 8.0 检查安装未知来源应用的权限
            if (getPackageManager().canRequestPackageInstalls()) {
                // 拥有未知来源应用安装权限，直接安装
                Log.i(Tag, "8.0 手机有安装未知来源应用的权限，直接安装！");
                installApk(getApplicationContext(), apkFilePath);
            } else {
                // 没有安装未知来源应用的权限，请求权限
                Log.i(Tag, "8.0 手机没有安装未知来源应用的权限，发送申请！");
                // The package: URI opens the unknown-sources setting for this app itself;
                // apkInstallLauncher's callback checks again when the user returns.
                Uri packageURI = Uri.parse("package:" + getApplicationContext().getPackageName());
                // 打开权限设置界面，返回后由回调处理器重新检查安装权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                apkInstallLauncher.launch(intent);
            }
        } else {
            installApk(getApplicationContext(), apkFilePath);
        }
    }

    /**
     * 安装应用
     *
     * @param filePath 安装文件路径
     */
    public void installApk(Context context, String filePath) {
        Intent installApk = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        // A missing file only logs a warning and returns; the activity then stays open with no
        // further action.
        if (!file.exists()) {
            Log.w(Tag, "文件不存在：" + file.getPath());
            return;
        }
        //7.0获取文件路径URL的方式，需要自己加provider的内容
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // The authority must match a FileProvider declared in the manifest, with the file under
        // one of its configured paths, or getUriForFile throws. FLAG_ACTIVITY_NEW_TASK is required
        // because callers pass the application context, not an activity.
        installApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 增加读取及持久授权权限
        installApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant lets the installer open the content URI.
        installApk.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        installApk.setDataAndType(contentUri, "application/vnd.android.package-archive");
        context.startActivity(installApk);
        // Finishes right after handing off to the installer, so the install result is not observed
        // here.
        UpgradeActivity.this.finish();
    }
    // endregion
}
