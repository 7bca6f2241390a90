/*
 * Decodes the file named by the image extra into the result view once at creation, and each button
 * sets a result and then finishes the screen. Confirm returns the very path string it received, so
 * the caller gets back exactly what it passed. RESULT_FIRST_USER is 1, so the retake code can
 * never equal the confirm code 0.
 */
package com.ixrizo.uniplugin.gyb_camera.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.ixrizo.uniplugin.gyb_camera.R;

/**
 * 拍照结果页: 确定返回 0 与照片路径(filePath), 重拍返回其他结果码, 相机页保持打开
 */
public class ResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        final String imagePath = getIntent().getStringExtra("image");
        ((ImageView) findViewById(R.id.img_result)).setImageBitmap(BitmapFactory.decodeFile(imagePath));

        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            setResult(0, new Intent().putExtra("filePath", imagePath));
            finish();
        });
        findViewById(R.id.btn_retake).setOnClickListener(v -> {
            setResult(RESULT_FIRST_USER);
            finish();
        });
    }
}
