/*
 * Shows a web page load failure whose details arrive as Intent extras keyed by SystemService
 * constants, and lets the user ask the launching screen to retry. onCreate lays the content out
 * under a transparent status bar with dark icons, then fills the title, error code, URL and
 * description views from the extras. The reload button ends the activity with RESULT_OK, which the
 * caller receives as its activity result.
 */
package cn.tordavia.ziiandonx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.SystemService;
import cn.tordavia.ziiandonx.util.StringUtil;

public class WebErrorActivity extends AppCompatActivity {

    private String Tag = "WebErrorActivity";

    private Context context;
    private Handler handler;

    private TextView tvTitle;
    private TextView tvCode;
    private TextView tvUrl;
    private TextView tvContent;
    private Button btnReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_error);

        Window w = getWindow();  //突破状态栏,透明状态栏并使用深色状态栏图标
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        w.setStatusBarColor(Color.TRANSPARENT);

        Intent intent = getIntent();
        String title = intent.getStringExtra(SystemService.DATA_KEY_Web_Error_Title);
        String errorCode = intent.getStringExtra(SystemService.DATA_KEY_Web_Error_Code);
        String errorUrl = intent.getStringExtra(SystemService.DATA_KEY_Web_Error_Url);
        String errorContent = intent.getStringExtra(SystemService.DATA_KEY_Web_Error_Content);

        context = WebErrorActivity.this;
        handler = new Handler();

        tvTitle = findViewById(R.id.web_error_tv_title);
        // The title is replaced only when the extra is non-empty, so the layout's own title stays
        // when it is missing. The other three views are set directly, and TextView shows a null
        // extra as empty text.
        if(StringUtil.notEmpty(title)) {
            tvTitle.setText(title);
        }
        tvCode = findViewById(R.id.web_error_tv_code);
        tvCode.setText(errorCode);
        tvUrl = findViewById(R.id.web_error_tv_url);
        tvUrl.setText(errorUrl);
        tvContent = findViewById(R.id.web_error_tv_content);
        tvContent.setText(errorContent);
        btnReload = findViewById(R.id.web_error_btn_reload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // RESULT_OK with an empty Intent is the only signal sent back: no data is carried,
                // and the caller decides what to reload.
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }
}
