/*
 * Launch screen that shows a landing image and asks the server for the init config. After a fixed
 * half-second delay it opens the web screen by URI and closes itself. The config request and the
 * delay run independently, so the jump to the web screen does not wait for the config reply.
 */
package com.brivazo.sparrow.act;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.api.InitApi;
import com.brivazo.sparrow.api.base.UICallback;
import com.brivazo.sparrow.data.InitData;
import com.brivazo.sparrow.manager.ConfigManager;
import com.brivazo.sparrow.util.Sparrow2Uri;

public class InitActivity extends Activity {

    private ImageView mbgIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mbgIv = (ImageView) findViewById(R.id.landing_bg);
        mbgIv.setImageResource(R.drawable.pre_landing);
        // Only a non-null response carrying a non-null result refreshes ConfigManager; failures
        // leave ConfigManager untouched.
        new InitApi().getInitConfig(new UICallback<InitData>() {
            @Override
            public void onSuccess(InitData response) {
                if (response != null && response.getResult() != null) {
                    ConfigManager.getInstance().refresh(response.getResult());
                }
            }

            @Override
            public void onFailure(int code, String msg) {

            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if the activity is already finishing, for example when the user backed
                // out within the 500 ms.
                if (!isFinishing()) gotoWebView();
            }
        },500L);
    }

    private void gotoWebView() {
        Sparrow2Uri.toUriAct(this, "sparrow://web");
        finish();
    }
}
