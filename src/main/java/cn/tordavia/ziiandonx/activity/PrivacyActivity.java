/*
 * Shows the bundled privacy page in a WebView and stores the user's answer in ConfigService. The
 * answer is saved to file before the screen closes, and agreeing also opens the start screen.
 */
package cn.tordavia.ziiandonx.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.ConfigService;

public class PrivacyActivity extends AppCompatActivity {
    private WebView webView;
    private Button btnAgree;
    private Button btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        Window window = this.getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);


        this.webView=this.findViewById(R.id.privacy_wv_web_view);
        // Loaded from the app's assets folder, so no network is needed.
        this.webView.loadUrl("file:///android_asset/privacy.html");


        this.btnAgree=this.findViewById(R.id.privacy_btn_agree);
        this.btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Save the "Agreed" result and go to the start page
                ConfigService.Privacy_Agreed=true;
                ConfigService.saveToFile();
                Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                startActivity(intent);
                // Finishing after starting StartActivity keeps this screen out of the back stack.
                finish();
            }
        });

        this.btnCancel = this.findViewById(R.id.privacy_btn_cancel);
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Save the "Disagreed" result and close
                ConfigService.Privacy_Agreed=false;
                ConfigService.saveToFile();
                // Declining only closes this screen; no other activity is started.
                finish();
            }
        });




    }
}
