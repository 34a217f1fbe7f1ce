/*
 * Shutdown screen. It shows the app name with its build version and stops MessageService. A
 * background thread waits two seconds and then posts finish to the main thread. When the activity
 * is destroyed, onDestroy ends the whole process with System.exit(0).
 */
package cn.tordavia.ziiandonx.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.tordavia.ziiandonx.BuildConfig;
import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.MessageService;

public class ExitActivity extends AppCompatActivity {

    private Context context;
    private Handler handler;
    private TextView tvAppName;

    /** 建立事件 **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        // 转换全屏
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN     // 全屏布局
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE    // 保持布局状态
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR    // 浅色状态栏
                );
        window.setStatusBarColor(Color.TRANSPARENT);    // 设置状态栏颜色为透明
        // 宣告区域变数
        context = this;
        // The Handler is created on the main thread in onCreate, so the finish posted from the
        // worker thread runs on the UI thread.
        handler = new Handler();
        // 操作画面控制项目
        tvAppName = findViewById(R.id.exit_tv_app_name);
        // The label is the app name string followed by " V" and BuildConfig.VERSION_NAME.
        tvAppName.setText(getString(R.string.app_name) + " V" + BuildConfig.VERSION_NAME);
        // 停止服务程序
        stopService(new Intent(context, MessageService.class));
        // 延时退出程序
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The screen stays up for 2000 ms. If the sleep is interrupted, the trace is
                    // printed and finish is never posted.
                    Thread.sleep(2000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /** 撤销事件 **/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, including when Back closes the screen before the timer ends.
        // It terminates every activity and service left in the process.
        System.exit(0);     // 强制退出程序
    }
}
