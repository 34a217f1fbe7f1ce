/*
 * Runs the app's launch sequence. First it confirms the internet permission, either directly or
 * through PermissionActivity and permissionLauncher. A background thread then walks the
 * config-load, privacy, server and upgrade stages, pausing 750 ms before each step and posting
 * every text and progress-bar change to the main-thread handler. The volatile pgIniting flag is
 * shared by that thread and the UI: clearing it (config button or unagreed privacy) makes the
 * thread skip every stage after its next check. The sequence ends by opening WebActivity,
 * PrivacyActivity, ConfigActivity or UpgradeActivity, or by leaving an error message on this
 * screen.
 */
package cn.tordavia.ziiandonx.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.tordavia.ziiandonx.BuildConfig;
import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.model.ResponseModel;
import cn.tordavia.ziiandonx.model.SystemModel;
import cn.tordavia.ziiandonx.service.ConfigService;
import cn.tordavia.ziiandonx.service.SystemService;
import cn.tordavia.ziiandonx.util.StringUtil;

import com.igexin.sdk.PushManager;

/**
 * 程序入口
 */
public class StartActivity extends AppCompatActivity {
    // region 常量
    // 定义初始化任务执行间隔毫秒数
    private static final int INIT_TASK_INTERVAL_MS = 750;
    // 定义初始化值：初始化
    private static final int INIT_VALUE_INIT = 0;
    // 定义初始化值：权限申请
    private static final int INIT_VALUE_PERMISSION_CHECK = 1;
    // 定义初始化值：读取配置
    private static final int INIT_VALUE_CONFIG_LOAD = 2;
    // 定义初始化值：隐私检查
    private static final int INIT_VALUE_PRIVACY_CHECK = 3;
    // 定义初始化值：服务器检查
    private static final int INIT_VALUE_SERVER_CHECK = 4;
    // 定义初始化值：升级检查
    private static final int INIT_VALUE_UPGRADE_CHECK = 5;
    // 定义初始化值：最大值
    private static final int INIT_VALUE_MAX = 6;
    // endregion

    // region 属性
    // 定义日志标签
    private String Tag = "StartActivity";
    // 定义应用上下文
    private Context context;
    // 定义应用消息处理器
    private Handler handler;
    // 权限申请回调处理器
    private ActivityResultLauncher<Intent> permissionLauncher;
    // 定义控件:应用标识
    private TextView tvAppName;
    // 定义控件：初始化进度提示
    private TextView tvInitProgress;
    // 定义控件：初始化进度条
    private ProgressBar pgInitProgress;
    // 定义控件：配置设置按钮
    private LinearLayout llConfig;
    // 定义控件操作参数：是否初始化
    private volatile boolean pgIniting;
    // endregion

    // region 生命周期方法
    /**
     * 界面创建 载入Layout
     * 初始化执行权限检查任务
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // 启用全面屏
        Window window = getWindow();
        // Lets the layout extend under the status bar and asks for dark status-bar icons; together
        // with the transparent bar color set next, the layout's background shows through the bar
        // area.
        window.getDecorView().setSystemUiVisibility
                ( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT);
        // 初始化应用上下文
        context = this;
        // 配置路径指向APP外部私有目录，须在读写Config.ini之前
        ConfigService.init(context);
        // 初始化应用消息处理器
        handler = new Handler();
        // 获取应用标识控件对象
        tvAppName = findViewById(R.id.start_tv_app_name);
        // 设置应用名称
        tvAppName.setText(getString(R.string.app_name) + " V" + BuildConfig.VERSION_NAME);

        // 初始化权限申请回调处理器
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Reads the permission outcome from the boolean extra under
                // DATA_KEY_Permission_Result; a missing extra reads as false and takes the failure
                // branch.
                boolean hadPermission = result.getData().getBooleanExtra(SystemService.DATA_KEY_Permission_Result, false);
                if (hadPermission) {
                    Log.i(Tag, "权限申请成功");
                    // Initialization starts here only on a granted result; when the permission was
                    // already held, onCreate starts it directly, and checkRequestPermission
                    // returns false whenever it launches the request, so the two paths do not both
                    // start it.
                    doInitProgress();
                } else {
                    Log.i(Tag, "权限申请失败");
                    // On denial the screen stays up with the error text and the bar left at the
                    // permission stage; nothing retries the request.
                    tvInitProgress.setText(R.string.permission_error);
                }
            }
        });

        // 初始化控件对象
        llConfig = findViewById(R.id.start_ll_config);
        llConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the shared flag makes the init thread skip every stage it has not yet
                // reached. The thread only reads the flag between stages, so a step already past
                // its check still runs.
                pgIniting = false;
                // 打开功能配置页
                Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
                // Marks this launch with the start-config function type, the same value the
                // server-check failure path passes to ConfigActivity.
                intent.putExtra(SystemService.FUNCTION_TYPE_KEY, SystemService.FUNCTION_TYPE_Start_Config);
                startActivity(intent);
                // 结束当前界面
                finish();
            }
        });
        tvInitProgress = findViewById(R.id.start_tv_init_progress);
        pgInitProgress = findViewById(R.id.start_pg_init_progress);
        // The bar counts stages, not percent: max is 6 with one unit per stage. For example, the
        // privacy stage shows 3 of 6 (half full) and completion sets it to 6.
        pgInitProgress.setMax(INIT_VALUE_MAX);
        pgInitProgress.setProgress(INIT_VALUE_INIT);

        // 执行权限检查任务
        tvInitProgress.setText(R.string.start_progress_permission_check);
        pgInitProgress.setProgress(INIT_VALUE_PERMISSION_CHECK);
        // When the permission is missing this returns false after launching the request screen,
        // and the launcher callback in onCreate starts initialization instead.
        if (checkRequestPermission()) {
            /// 执行应用初始化任务
            doInitProgress();
        }
    }

    /**
     * 申请权限
     */
    private boolean checkRequestPermission() {
        // Only INTERNET is checked. It is a normal-protection permission granted at install time
        // when declared in the manifest, so this branch usually passes straight through.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET)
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
        // 申请Internet
        String[] permissions = new String[]{Manifest.permission.INTERNET};
        // The description text travels to PermissionActivity with the permission array, under the
        // two DATA_KEY extras.
        String description = getString(R.string.permission_request_internet);
        // 启动弹出窗口
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(SystemService.DATA_KEY_Permission_Values, permissions);
        intent.putExtra(SystemService.DATA_KEY_Permission_Description, description);
        // The result comes back through permissionLauncher. Launching from here works because the
        // launcher was registered in onCreate, before the activity started.
        permissionLauncher.launch(intent);
    }
    // endregion

    // region 应用方法
    /**
     * 执行初始化进度条任务：配置读取以及服务器检查，耗时操作，需使用线程执行并通过消息处理器修改进度条
     */
    private void doInitProgress() {
        // 初始化控制参数为true
        pgIniting = true;
        // 启动进度条初始化任务
        new Thread() {
            @Override
            public void run() {
                // Each nested pgIniting check gates the next stage, so the stages run strictly in
                // order. Any exception, including InterruptedException from the sleeps or a
                // failure inside the service calls, is only logged, and the screen keeps whatever
                // stage text was last posted.
                try {
                    // 读取配置信息
                    if (pgIniting) {
                        // 初始化等待
                        Thread.sleep(INIT_TASK_INTERVAL_MS);
                        // 从文件系统加载配置信息
                        ConfigService.loadFromFile();
                        // 更新进度条
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread through handler; the file load itself
                                // already finished on the worker thread before this is posted.
                                tvInitProgress.setText(R.string.start_progress_config_load);
                                pgInitProgress.setProgress(INIT_VALUE_CONFIG_LOAD);
                            }
                        });

                        // 检查隐私政策
                        if (pgIniting) {
                            // 初始化等待
                            Thread.sleep(INIT_TASK_INTERVAL_MS);
                            // 验证隐私政策参数
                            if (!ConfigService.Privacy_Agreed) {
                                // 结束线程
                                pgIniting = false;
                                // 更新进度条
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The flag was cleared before posting, so the worker skips
                                        // all later stages. This task then shows stage 3 and
                                        // replaces this screen with PrivacyActivity.
                                        tvInitProgress.setText(R.string.start_progress_privacy_check);
                                        pgInitProgress.setProgress(INIT_VALUE_PRIVACY_CHECK);

                                        // 隐私政策未同意，打开隐私政策页
                                        Intent intent = new Intent(getApplicationContext(), PrivacyActivity.class);
                                        startActivity(intent);
                                        // 结束当前界面
                                        finish();
                                    }
                                });
                            } else {
                                // 更新进度条
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvInitProgress.setText(R.string.start_progress_privacy_check);
                                        // Push SDK setup sits only on the agreed branch and runs
                                        // on the main thread, with preInit called before
                                        // initialize.
                                        pgInitProgress.setProgress(INIT_VALUE_PRIVACY_CHECK);
                                        // 隐私政策同意了，初始化推送SDK
                                        PushManager.getInstance().preInit(context);
                                        // SDK初始化
                                        PushManager.getInstance().initialize(context);
                                    }
                                });
                            }

                            // 检查服务器连接状态
                            if (pgIniting) {
                                // 初始化等待
                                Thread.sleep(INIT_TASK_INTERVAL_MS);
                                // 更新进度条
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This post only shows stage 4; the actual server request
                                        // comes after the next pause.
                                        tvInitProgress.setText(R.string.start_progress_server_check);
                                        pgInitProgress.setProgress(INIT_VALUE_SERVER_CHECK);
                                    }
                                });

                                if (pgIniting) {
                                    // 初始化等待
                                    Thread.sleep(INIT_TASK_INTERVAL_MS);
                                    // 获取服务器端应用系统信息
                                    ResponseModel responseModel = SystemService.getInstance().getModelFromServer();
                                    // 判断返回状态
                                    if (responseModel != null && responseModel.isSuccessed() && responseModel.getBody() != null) {
                                        // Casts the response body to SystemModel and stores it in
                                        // SystemService's static field, so the value stays set
                                        // after this activity finishes.
                                        SystemService.SystemModel = (SystemModel) responseModel.getBody();
                                        // 验证后台应用是否激活
                                        if (!SystemService.SystemModel.isActive()) {
                                            // 未激活，提示当前应用后台未开启
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // An inactive backend stops the sequence with this
                                                    // message; the bar stays at stage 4 and no next
                                                    // screen opens.
                                                    tvInitProgress.setText(R.string.start_progress_server_not_active);
                                                }
                                            });
                                            // 停止后续检查任务
                                            return;
                                        }
                                        // 验证后台系统版本及应用模式是否支持当前应用
                                        if (!SystemService.SystemModel.getVersionName().contains("2.9.6")
                                                && !SystemService.SystemModel.isHadAppHtml()) {
                                            // 不支持，提示当前系统版本或模式未开启
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Reached only when the version name lacks the fixed
                                                    // version text and the backend also reports no app
                                                    // HTML mode; either one alone lets startup continue.
                                                    // The bar again stays at 4.
                                                    tvInitProgress.setText(R.string.start_progress_server_not_support);
                                                }
                                            });
                                            // 停止后续检查任务
                                            return;
                                        }

                                        // 检查升级信息
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvInitProgress.setText(R.string.start_progress_upgrade_check);
                                                // Stage 5 is shown before the upgrade check runs,
                                                // even when Upgrade_Check is off.
                                                pgInitProgress.setProgress(INIT_VALUE_UPGRADE_CHECK);
                                            }
                                        });
                                        if (pgIniting) {
                                            // 初始化等待
                                            Thread.sleep(INIT_TASK_INTERVAL_MS);
                                            // 验证是否启用升级检查功能
                                            if (ConfigService.Upgrade_Check) {
                                                // 获取当前待升级版本信息
                                                responseModel = SystemService.getInstance().getApkUrlFromServer();
                                                // A null, unsuccessful or bodiless response, or an
                                                // empty URL, skips the upgrade and falls through to
                                                // completion, so the upgrade endpoint never blocks
                                                // startup.
                                                if (responseModel != null && responseModel.isSuccessed() && responseModel.getBody() != null) {
                                                    // 获取升级连接地址
                                                    String apkUrl = (String) responseModel.getBody();
                                                    if (!StringUtil.isEmpty(apkUrl)) {
                                                        // 验证是否需要升级
                                                        if (SystemService.checkNeedUpgrade(apkUrl)) {
                                                            // When an upgrade is needed, UpgradeActivity opens
                                                            // on top without finishing this activity, and the
                                                            // return ends the worker so WebActivity is never
                                                            // launched from here.
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // 启动安装更新界面
                                                                    Intent intent = new Intent(getApplicationContext(), UpgradeActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            });
                                                            // 停止后续检查任务
                                                            return;
                                                        }
                                                    }
                                                }
                                            }

                                            // 执行到此，已经检查完毕
                                            // 初始化完毕提示
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvInitProgress.setText(R.string.start_progress_finished);
                                                    // Sets the bar to its maximum of 6, shown full.
                                                    pgInitProgress.setProgress(INIT_VALUE_MAX);
                                                }
                                            });
                                            // A final flag check after the pause lets the config
                                            // button still cancel the WebActivity launch.
                                            if (pgIniting) {
                                                // 初始化等待
                                                Thread.sleep(INIT_TASK_INTERVAL_MS);
                                                // 打开网页主界面并结束当前界面
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                                                        startActivity(intent);
                                                        // finish removes the launch screen from the back
                                                        // stack, so pressing Back in WebActivity does not
                                                        // return here.
                                                        finish();
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // 未获取到正确的服务器连接信息，可能url配置错误
                                        // 进度条提示配置错误
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reached when the server response is null,
                                                // unsuccessful or has no body. The error text is
                                                // shown and ConfigActivity opens with the
                                                // start-config type, but this activity is not
                                                // finished.
                                                tvInitProgress.setText(R.string.start_progress_server_check_error);
                                                // 打开功能配置页
                                                Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
                                                intent.putExtra(SystemService.FUNCTION_TYPE_KEY, SystemService.FUNCTION_TYPE_Start_Config);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Concatenating with an empty string turns a null exception message into the
                    // text "null", so the log call always gets a non-null string.
                    Log.e(Tag, "" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }
    // endregion
}
