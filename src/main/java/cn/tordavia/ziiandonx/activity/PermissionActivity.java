/*
 * Transparent screen that asks for the runtime permissions named in its intent and shows the given
 * description. It reports back a boolean under DATA_KEY_Permission_Result. If every permission is
 * already granted, it returns true at once. Otherwise checkPermission starts the system request,
 * and onRequestPermissionsResult returns true only when every entry was granted. A missing or
 * empty permission list or description makes it close without setting any result.
 */
package cn.tordavia.ziiandonx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.SystemService;
import cn.tordavia.ziiandonx.util.StringUtil;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Public static flag that starts true and is set to true again whenever this activity is
     * destroyed.
     */
    public static boolean RequestPermissionFinished = true;
    private Handler handler;
    private TextView tvDescription;

    /** 画面建立 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // 设置背景为透明
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 宣告区域变数
        handler = new Handler();
        // 操作画面控制项目
        tvDescription = findViewById(R.id.permission_activity_tv_description);
        // 针对传入项目进行处理
        Intent intent = getIntent();
        String[] permissionValues = intent.getStringArrayExtra(SystemService.DATA_KEY_Permission_Values);
        String permissionDescription = intent.getStringExtra(SystemService.DATA_KEY_Permission_Description);
        // A null array, an empty array or an empty description all end the activity without a
        // result Intent.
        if (permissionValues == null || permissionValues.length <= 0 || StringUtil.isEmpty(permissionDescription)){
            finish();
        } else {
            tvDescription.setText(permissionDescription);
            // When checkPermission returns false, it has already started the system request, so
            // the activity stays open until onRequestPermissionsResult arrives.
            if (checkPermission(permissionValues)){
                Intent result = new Intent();
                result.putExtra(SystemService.DATA_KEY_Permission_Result, true);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }
    }

    /** 画面撤销 */
    @Override
    protected void onDestroy() {
        // This reset runs on every exit path, including the early finish without a result.
        RequestPermissionFinished = true;
        super.onDestroy();
    }

    /** 权限检查 */
    private boolean checkPermission(String[] permissionValues){
        boolean result = true;
        // The loop stops at the first permission not granted. For example, with READ granted and
        // WRITE not granted, result is false after the second check.
        for (int idx = 0 ; idx < permissionValues.length ; idx++){
            result = (ActivityCompat.checkSelfPermission(getApplicationContext(), permissionValues[idx]) == PackageManager.PERMISSION_GRANTED);
            if (!result){
                break;
            }
        }
        if (!result) {
            // The whole array is requested again, including any entries that are already granted.
            requestPermissions(permissionValues, SystemService.REQUEST_CODE_PERMISSION);
            return false;
        } else {
            return true;
        }
    }

    /** 权限处理 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with any other request code are ignored, and the activity stays open.
        if (requestCode == SystemService.REQUEST_CODE_PERMISSION){
            // A dismissed request comes back with no results, which is no grant.
            boolean result = grantResults.length > 0;
            for (int idx = 0 ; idx < grantResults.length ; idx++) {
                // One denied entry makes the result false, so true means every requested
                // permission was granted.
                result = (grantResults[idx] == PackageManager.PERMISSION_GRANTED);
                if (!result){
                    break;
                }
            }
            Intent intent = new Intent();
            intent.putExtra(SystemService.DATA_KEY_Permission_Result, result);
            // RESULT_OK is set for both outcomes, and the boolean extra carries the actual answer.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
