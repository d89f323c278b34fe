/*
 * Shows a running VPN session: the user name, the assigned IP and the time connected, with buttons
 * to disconnect, reconnect and open the log screen. It is the LoginView of an OboloiVPN instance.
 * onStartVPN starts the timer and saves the start time. onStopVPN clears that time and returns to
 * LoginActivity. onLog appends to a stored log, and onErrorCredential shows a dialog. Connection
 * time comes from a static CountDownTimer ticking each second; its elapsed time is added to an
 * offset that onCreate derives from the saved start time, so the count carries over when the
 * activity is recreated.
 */
package com.torvidor.openvpn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvidor.library.LoginView;
import com.torvidor.library.OboloiVPN;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, LoginView{

    private TextView tvUserName, tvTime, tvIP;
    private Button btnDisconnect, btnRestart;
    private ImageView imgLog;

    private String TAG = "MainActivity";
    private String userName = "", password = "";
    /**
     * Static, so it outlives this activity instance; onCreate reattaches the current instance as
     * its LoginView when one exists.
     */
    public static OboloiVPN oboloiVPN;
    /**
     * Shared by every instance of this activity; it is built only when null and set back to null
     * in onDestroy and onStopVPN.
     */
    private static CountDownTimer countDownTimer = null;
    /**
     * Guards against calling start twice on the same timer; it is set on start and on each tick,
     * and cleared on cancel or finish.
     */
    private static boolean isRunningTimer = false;
    /**
     * The same pattern both writes the saved start date and parses it back, so the stored string
     * always round-trips, at one-second precision.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date currentTime;
    /**
     * Time already elapsed before this timer started, split into hours, minutes and seconds;
     * updateGUI adds it to the timer's own elapsed time.
     */
    private static long oldMinutes = 0, oldSeconds = 0, oldHours = 0;
    String IP = "";
    private String LOG = "";
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Background status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Log.e(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        tvUserName = findViewById(R.id.tvUserName); tvTime = findViewById(R.id.tvTime);
        tvIP = findViewById(R.id.tvIP);
        btnDisconnect = findViewById(R.id.btnDisconnect); btnRestart = findViewById(R.id.btnRestart);
        imgLog = findViewById(R.id.imgLog);

        btnDisconnect.setOnClickListener(this); btnRestart.setOnClickListener(this);
        // Reset before the saved date is read, so a missing or unparsable date leaves an offset of
        // zero.
        oldMinutes = 0; oldSeconds = 0; oldHours = 0;

        btnDisconnect.setEnabled(true); btnRestart.setEnabled(true);

        imgLog.setOnClickListener(this);

        if (oboloiVPN != null)
            oboloiVPN.setLoginView(this);

        // Null when the launching intent has no such extra; onResume checks for that before
        // showing it.
        IP = getIntent().getStringExtra("IP_PRIVATE");

        if (countDownTimer == null) {
            // Only set once
            countDownTimer = new CountDownTimer(ResourceUtils.MAX_TIMER, 1000) {
                public void onTick(long millisUntilFinished) {
                    isRunningTimer = true;
                    updateGUI(millisUntilFinished);
                }

                public void onFinish() {
                    isRunningTimer = false;
                    Log.i(TAG, "Timer finished");
                }
            };
        }

        // Get old time
        if (ResourceUtils.GetDate(MainActivity.this) != null && !ResourceUtils.GetDate(MainActivity.this).isEmpty()){
            // A saved date means a connection started earlier; elapsed time since then becomes the
            // display offset.
            String saveTime = ResourceUtils.GetDate(MainActivity.this);
            Log.e(TAG, "saved time: " + saveTime);
            Date oldDate = null;
            try {
                oldDate = sdf.parse(saveTime);
                Date newDate = new Date();
                // Example: saved 10:00:00, now 11:02:05 gives diff 3725000 ms, seconds 3725,
                // oldSeconds 5, minutes 62, oldMinutes 2, oldHours 1.
                long diff = newDate.getTime() - oldDate.getTime();
                Log.e(TAG, "diff: " + diff + "oldDate: " + oldDate + ", newDate: " + newDate);
                long seconds = diff / 1000;
                oldSeconds = seconds % 60;
                long minutes = seconds / 60;
                oldMinutes = minutes % 60;
                long hours = minutes / 60;
                oldHours = hours;
                long days = hours / 24;

                Log.e(TAG, "seconds: " + seconds + ", minutes: " + minutes + ", hours: " + hours + ", days: " + days);
                Log.e(TAG, "old seconds: " + oldSeconds + ", old minutes: " + oldMinutes + ", old hours: " + oldHours + ", days: " + days);
            } catch (ParseException e) {
                // A parse failure leaves the offsets at the zeros set above, and the timer still
                // starts below.
                e.printStackTrace();
            }

            if (countDownTimer != null && isRunningTimer == false) {
                countDownTimer.start();
                isRunningTimer = true;
            }
        }else{
            // With no saved date, the timer starts from zero and the current time is stored as the
            // session start.
            if (countDownTimer != null && isRunningTimer == false) {
                countDownTimer.start();
                isRunningTimer = true;
            }
            Date currentTime = new Date();
            String t = sdf.format(currentTime.getTime());
            Log.e(TAG, "currentTime: "+ t);
            ResourceUtils.SaveDate(MainActivity.this, t);
        }

        // Loaded so that onLog appends to the earlier history instead of replacing it.
        LOG = ResourceUtils.GetLog(MainActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        // The TextView keeps its previous text when no IP was passed.
        if (IP != null && !IP.isEmpty())
            tvIP.setText(IP);

        // Re-read on each resume; the restart button passes these values to init.
        userName = ResourceUtils.GetUserName(MainActivity.this);
        password = ResourceUtils.GetPassword(MainActivity.this);
        tvUserName.setText(userName);

    }

    @Override
    public void onPause(){
        Log.e(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop(){
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Cancelling and nulling lets the next onCreate build a timer bound to the new instance
        // instead of this destroyed one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            isRunningTimer = false;
            countDownTimer = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnDisconnect:
                Log.e(TAG, "btnDisconnect");
                // Both buttons stay disabled until a callback re-enables them: onStartVPN enables
                // both, and onErrorCredential enables only restart.
                btnDisconnect.setEnabled(false);
                btnRestart.setEnabled(false);

                // With no VPN object to stop, e.g. after the process was recreated, go back to login.
                if (oboloiVPN == null) {
                    onStopVPN();
                    break;
                }
                oboloiVPN.setRestart(false);
                oboloiVPN.disconnect();
                break;
            case R.id.btnRestart:
                Log.e(TAG, "btnRestart");
                btnRestart.setEnabled(false); btnDisconnect.setEnabled(false);
                // The previous instance is stopped before it is replaced by a new one bound to
                // this activity.
                if (oboloiVPN != null)
                    oboloiVPN.onStop();
                oboloiVPN = new OboloiVPN(MainActivity.this, getApplicationContext(), this);

                oboloiVPN.setRestart(true);
                oboloiVPN.disconnect();
                // The timer is cancelled but kept, so onStartVPN starts it again from zero
                // elapsed.
                if (countDownTimer != null){
                    countDownTimer.cancel();
                    isRunningTimer = false;
                }
                tvTime.setText("");
                IP = "";
                tvIP.setText(IP);
                // Clearing the date and the offsets makes the reconnected session count from zero;
                // onStartVPN then saves a fresh start time.
                ResourceUtils.ClearDate(MainActivity.this);
                oldHours = 0; oldMinutes = 0; oldSeconds = 0;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Uses the credentials loaded in onResume. The new instance listens from here on.
                oboloiVPN.onResume();
                oboloiVPN.init(userName, password);
                break;
            case R.id.imgLog:
                startActivity(new Intent(MainActivity.this, LogActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
        }
    }

    @Override
    public void onErrorCredential() {
        // Not cancelable, so only the OK text closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View view  = getLayoutInflater().inflate(R.layout.dialog_notification, null);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        alertDialog.show();
        //Lấy chiều rộng của màn hình
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int displayWidth = displaymetrics.widthPixels;
        // Example: a 1080 px wide screen gives 1080 × 0.67 = 723.6, which is cast to 723 px.
        alertDialog.getWindow().setLayout((int) (displayWidth*0.67), ViewGroup.LayoutParams.WRAP_CONTENT);

        // Ánh xạ
        TextView txtTitle = view.findViewById(R.id.title);
        TextView txtMess = view.findViewById(R.id.txtMessage);
        TextView txtOk = view.findViewById(R.id.txtOk);

        txtTitle.setText(getResources().getString(R.string.title_error_authen));
        txtMess.setText(getResources().getString(R.string.error_authen));

        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Only restart is enabled again; disconnect stays disabled.
                btnRestart.setEnabled(true);
            }
        });
    }

    @Override
    public void onStopVPN() {
        Log.e(TAG, "onStopVPN");
        // The timer is nulled as well as cancelled, and the saved date is cleared, so the next
        // session starts with no offset.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            isRunningTimer = false;
            countDownTimer = null;
        }
        ResourceUtils.ClearDate(MainActivity.this);

        // Move from Main to Login Activity
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        // Finishing removes this screen, so going back from the login screen does not return here.
        finish();
    }

    @Override
    public void onStartVPN(String inet) {
        Log.e(TAG, "onStartVPN: " + inet);
        btnRestart.setEnabled(true); btnDisconnect.setEnabled(true);
        // Rebuilds the timer if onStopVPN or onDestroy has nulled it.
        if (countDownTimer == null) {
            // Only set once
            countDownTimer = new CountDownTimer(ResourceUtils.MAX_TIMER, 1000) {
                public void onTick(long millisUntilFinished) {
                    isRunningTimer = true;
                    updateGUI(millisUntilFinished);
                }

                public void onFinish() {
                    isRunningTimer = false;
                    Log.i(TAG, "Timer finished");
                }
            };
        }

        if (countDownTimer != null && isRunningTimer == false){
            countDownTimer.start();
            isRunningTimer = true;
        }

        // Save current time
        Date currentTime = new Date();
        // Each start overwrites the saved date, so a later onCreate measures elapsed time from
        // this connection.
        String t = sdf.format(currentTime.getTime());

        Log.e(TAG, "currentTime: "+ t);
        ResourceUtils.SaveDate(MainActivity.this, t);

        // A null or empty inet keeps the IP already shown.
        if (inet != null && !inet.isEmpty()){
            IP = inet;
            tvIP.setText(IP);
        }
    }

    @Override
    public void onLog(String log) {
        // Lines are joined with newlines, and the whole accumulated text is written to preferences
        // on every call.
        if (LOG != null && !LOG.isEmpty())
            LOG += "\n"+log;
        else
            LOG = log;

        ResourceUtils.SaveLog(MainActivity.this, LOG);
    }

    private void updateGUI(long millisUntilFinished) {
        // Elapsed timer time is MAX_TIMER minus the remaining time; for example, 30000 ms elapsed
        // gives seconds 30, minutes 0, hours 0.
        long seconds = ((ResourceUtils.MAX_TIMER - millisUntilFinished) / 1000) % 60;
        long minutes = ((ResourceUtils.MAX_TIMER - millisUntilFinished) / (1000 * 60)) % 60;
        long hours = (ResourceUtils.MAX_TIMER - millisUntilFinished) / (1000 * 60 * 60);

        // Example: 30 s elapsed plus oldSeconds 40 gives total_seconds 70, which carries one
        // minute and shows 70 % 60 = 10 secs.
        long total_seconds = seconds + oldSeconds;
        long total_minutes = 0, total_hours = 0;
        if (total_seconds > 59)
            total_minutes = minutes + oldMinutes + 1;
        else
            total_minutes = minutes + oldMinutes;
        // A minute total over 59 carries exactly one hour into the offset hours.
        if (total_minutes > 59)
            total_hours = oldHours + 1;
        else  total_hours = oldHours;

        long total = hours + total_hours;

        StringBuilder timeBuilder = new StringBuilder();
        String second = total_seconds%60 + " secs";
        String min = total_minutes%60 + " min";
        String hour = total + " hour";
        timeBuilder.append(second);
        // Hours and minutes are prefixed only when non-zero, giving "5 secs", "2 min 5 secs" or "1
        // hour 2 min 5 secs".
        if (total > 0) {
            timeBuilder.insert(0, min + " ");
            timeBuilder.insert(0, hour + " ");
        } else if(total_minutes > 0){
            timeBuilder.insert(0, min + " ");
        }
        tvTime.setText(timeBuilder.toString());
    }
}
