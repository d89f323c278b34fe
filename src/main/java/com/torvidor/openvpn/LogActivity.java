/*
 * Shows the saved state log in one text view; the log is read once in onCreate, so states reported
 * while the screen is open are not shown until it is created again.
 */
package com.torvidor.openvpn;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the log that the screens save, oldest state first.
 */
public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        TextView tvLog = findViewById(R.id.tvLog);
        tvLog.setText(ResourceUtils.GetLog(this));
    }
}
