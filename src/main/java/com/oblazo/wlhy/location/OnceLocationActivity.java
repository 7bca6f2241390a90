/*
 * Runs one LocationApi command chosen by the intent's "function" extra, with the serializable
 * "param" map wrapped in a JSONObject as its argument. Start, stop and pause all go through
 * LocationApi.start: start passes null as the mode, while stop and pause pass their own name.
 * Restart uses LocationApi.restart, and any other or missing function only shows the layout.
 */
package com.oblazo.wlhy.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.R;

import java.util.Map;

public class OnceLocationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_once_location);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Intent intent = getIntent();
        Map<String, Object> paramMap = (Map<String, Object>) intent.getSerializableExtra("param");
        JSONObject paramObj = new JSONObject(paramMap);
        String function = intent.getStringExtra("function");

        if ("start".equals(function)) {
            LocationApi.start(this, paramObj, null);
        } else if ("stop".equals(function)) {
            LocationApi.start(this, paramObj, "stop");
        } else if ("pause".equals(function)) {
            LocationApi.start(this, paramObj, "pause");
        } else if ("restart".equals(function)) {
            LocationApi.restart(this, paramObj);
        }
    }
}
