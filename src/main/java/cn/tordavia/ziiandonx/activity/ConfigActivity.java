/*
 * Shows and edits the server host, the two server ports and the high photo quality switch, which
 * live in static fields of ConfigService. Save first makes sure both external storage read and
 * write permissions are granted. If they are not, it sends the request through PermissionActivity
 * and saves when that screen returns, whatever the outcome. doSave copies the form into
 * ConfigService, writes it to file, opens StartActivity tagged with the config-start function type
 * and closes this screen. Back closes the screen without saving.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.ConfigService;
import cn.tordavia.ziiandonx.service.SystemService;

public class ConfigActivity extends AppCompatActivity {

    /**
     * Log tag used only to record whether the permission request succeeded.
     */
    private String Tag = "ConfigActivity";
    private Context context;
    private Handler handler;
    private ActivityResultLauncher<Intent> permissionLauncher;
    private EditText etServerHost;
    private EditText etServerWebPort;
    private EditText etServerMessagePort;
    private Switch swPhotoQualityHighSelected;
    private TextView tvMessage;
    private Button btnSave;
    private Button btnBack;

    /** 建立事件 **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        // 转换全屏
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN     // 全屏布局
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE    // 保持布局状态
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR    // 浅色状态栏
                );
        window.setStatusBarColor(Color.TRANSPARENT);    // 设置状态栏颜色为透明
        // 宣告区域变数
        context = this;
        handler = new Handler();
        // The launcher is registered in onCreate because AndroidX requires registration before the
        // activity is started. Its callback calls doSave after both a grant and a denial, so the
        // permission outcome only changes the log line.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                // A result with no flag extra counts as a denial.
                if (data.getBooleanExtra(SystemService.DATA_KEY_Permission_Result, false)){
                    Log.i(Tag, "权限申请成功");
                } else {
                    Log.i(Tag, "权限申请失败");
                }
                doSave();
            }
        });
        // 操作画面控制项目
        etServerHost = findViewById(R.id.config_et_server_host);
        // The form is prefilled from the current ConfigService values, so saving without edits
        // writes them back unchanged.
        etServerHost.setText(ConfigService.Server_Host);
        etServerWebPort = findViewById(R.id.config_et_server_web_port);
        // Concatenation with an empty string turns the int port into text, for example 8080
        // becomes "8080".
        etServerWebPort.setText(ConfigService.Server_Web_Port + "");
        etServerMessagePort = findViewById(R.id.config_et_server_message_port);
        etServerMessagePort.setText(ConfigService.Server_Message_Port + "");
        swPhotoQualityHighSelected = findViewById(R.id.config_sw_photo_quality_high_selected);
        swPhotoQualityHighSelected.setChecked(ConfigService.Photo_Quality_High_Selected);
        tvMessage = findViewById(R.id.config_tv_message);
        tvMessage.setText("");
        btnSave = findViewById(R.id.config_btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkRequestPermission returns false after it has launched the request, and the
                // save then runs from the launcher callback, so each click reaches doSave by only
                // one path.
                if (checkRequestPermission()){
                    doSave();
                }
            }
        });
        btnBack = findViewById(R.id.config_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /** 权限检查 */
    private boolean checkRequestPermission(){
        // Both permissions must already be granted. If either is missing, the request is started
        // and false is returned.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            startRequestPermission();
            return false;
        }
    }

    /** 开始申请权限 */
    private void startRequestPermission() {
        // Both permissions go out in a single request. PermissionActivity closes without a result
        // if this array or the description is empty.
        String[] permissionValues = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String permissionDescription = getString(R.string.permission_request_storage);
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(SystemService.DATA_KEY_Permission_Values, permissionValues);
        intent.putExtra(SystemService.DATA_KEY_Permission_Description, permissionDescription);
        // The answer comes back through the callback registered in onCreate, which then calls
        // doSave.
        permissionLauncher.launch(intent);
    }

    /** 保存至档案 */
    private void doSave() {
        // The ports are parsed before any field is copied, so a port that fails to parse leaves
        // ConfigService as it is in the file.
        try {
            tvMessage.setText("");
            // Integer.parseInt throws on blank or non-numeric text such as "80a". The catch then
            // shows the exception message in tvMessage and the screen stays open. No range check
            // is made on either port.
            int serverWebPort = Integer.parseInt(etServerWebPort.getText().toString());
            int serverMessagePort = Integer.parseInt(etServerMessagePort.getText().toString());
            // The host is trimmed, so " example.org " is stored as "example.org".
            ConfigService.Server_Host = etServerHost.getText().toString().trim();
            ConfigService.Server_Web_Port = serverWebPort;
            ConfigService.Server_Message_Port = serverMessagePort;
            ConfigService.Photo_Quality_High_Selected = swPhotoQualityHighSelected.isChecked();
            // If writing the file throws, the catch shows the error, but the ConfigService fields
            // have already been updated in memory.
            ConfigService.saveToFile();
            // 呼叫启动画面
            Intent intent = new Intent(getApplicationContext(), StartActivity.class);
            // The launch is tagged with the config-start function type under FUNCTION_TYPE_KEY.
            intent.putExtra(SystemService.FUNCTION_TYPE_KEY, SystemService.FUNCTION_TYPE_Config_Start);
            startActivity(intent);    // 启动画面
            // Finishing after the launch removes this screen, so Back from the new screen does not
            // return to the form.
            finish();
        } catch (Exception ex) {
            tvMessage.setText(ex.getMessage());
        }
    }
}
