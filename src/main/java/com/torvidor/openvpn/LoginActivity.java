/*
 * Login screen that collects credentials, drives an OboloiVPN instance and reacts to its LoginView
 * callbacks. onCreate starts the profile download and restores the saved username, password and
 * log, while onResume and onPause pass through to OboloiVPN for service binding. The connect
 * button validates the fields and calls init. The result comes back asynchronously: onStartVPN
 * saves the credentials and opens MainActivity, onErrorCredential shows a dialog, and onStopVPN
 * clears stored data and resets the button. onLog collects every state line into a stored log.
 */
package com.torvidor.openvpn;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torvidor.library.LoginView;
import com.torvidor.library.OboloiVPN;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginView {

    private EditText edtUserName;
    private EditText edtPass;

    private Button btnConnect;
    private ImageButton btnEyePassword;
    private ConstraintLayout mainLayout;
    private ImageView imgLog;

    private OboloiVPN oboloiVPN;
    /**
     * Holds the whole accumulated log text; onCreate seeds it from storage.
     */
    private String LOG = "";
    private String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the status bar color needs API 21 or later; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Log.e(TAG, "onCreate");
        setContentView(R.layout.activity_login);
        btnConnect = findViewById(R.id.btnConnect);
        btnEyePassword = findViewById(R.id.btnEyePassword);
        edtUserName = findViewById(R.id.edtUserName);
        edtPass = findViewById(R.id.edtPass);
        mainLayout = findViewById(R.id.mainLayout);
        imgLog = findViewById(R.id.imgLog);
        // The activity serves as both Activity and LoginView; the application context is what
        // ProfileAsync and DataCleanManager receive.
        oboloiVPN = new OboloiVPN(this, this.getApplicationContext(), this);
        // A config.url system property overrides the built-in default profile address.
        String configUrl = System.getProperty("config.url", "https://drive.google.com/uc?export=download&id=1vudbckNs4B2Qh7QczLxOD8PXdkEapY2h");
        // launchVPN downloads only when App.isStart is false, so returning to this screen with a
        // live connection fetches nothing.
        oboloiVPN.launchVPN(configUrl);
        LOG = ResourceUtils.GetLog(this);
        Log.e(TAG, "username: " + ResourceUtils.GetUserName(this));
        // Stored values are applied only when non-empty; null or empty leaves the field as
        // inflated.
        if (ResourceUtils.GetUserName(this) != null && !ResourceUtils.GetUserName(this).isEmpty()) {
            edtUserName.setText(ResourceUtils.GetUserName(this));
        }
        if (ResourceUtils.GetPassword(this) != null && !ResourceUtils.GetPassword(this).isEmpty()) {
            edtPass.setText(ResourceUtils.GetPassword(this));
        }
        btnEyePassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:

                        // Hide the password again on release
                        edtPass.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        // Changing the input type can move the caret, so it is put back at the end
                        // of the text.
                        edtPass.setSelection(edtPass.getText().length());
                        break;

                    case MotionEvent.ACTION_DOWN:

                        // Show the password while pressed
                        edtPass.setInputType(InputType.TYPE_CLASS_TEXT);
                        edtPass.setSelection(edtPass.getText().length());

                        break;
                }
                // Returning true consumes every touch, so the eye button never fires a click; only
                // press and release matter.
                return true;

            }
        });
        // Tapping the background hides the keyboard.
        mainLayout.setOnClickListener(this);
        btnConnect.setOnClickListener(this);
        imgLog.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        oboloiVPN.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        oboloiVPN.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        Log.e(TAG, "finish");
        oboloiVPN.cleanup();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConnect:
                Log.e(TAG, "OnClick");
                // Disabled to block repeat taps. It is re-enabled here on a validation error, or
                // later by onStopVPN, onStartVPN or the error dialog's OK.
                btnConnect.setEnabled(false);
                if (edtUserName.getText().toString().isEmpty()) {
                    edtUserName.setError(getResources().getString(R.string.null_username));
                    btnConnect.setEnabled(true);
                } else {
                    if (edtPass.getText().toString().isEmpty()) {
                        edtPass.setError(getResources().getString(R.string.null_password));
                        btnConnect.setEnabled(true);
                    } else {
                        btnConnect.setText(getResources().getString(R.string.login_connecting));
                        //Check VPN status
                        oboloiVPN.setRestart(false);
                        // Values are trimmed. Because init toggles, a tap while App.isStart is
                        // true stops the connection instead.
                        oboloiVPN.init(edtUserName.getText().toString().trim(), edtPass.getText().toString().trim());
                    }
                }
                break;
            case R.id.imgLog:
                Intent intent = new Intent(this, LogActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.mainLayout:
                closeKeyboard();
                break;
        }
    }

    /**
     * Show error dialog
     *
     * @param error the message to show
     */
    private void onErrorCredentials(String error) {
        btnConnect.setText(getResources().getString(R.string.login_title_button));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_notification, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the OK text dismisses it, and that is also what re-enables the
        // connect button.
        alertDialog.setCancelable(false);
        alertDialog.show();
        // Two thirds of the screen width; on a 1080-pixel-wide screen, 1080 * 0.67 = 723.6,
        // truncated to 723.
        final int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.67);
        alertDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView title = dialogView.findViewById(R.id.title);
        TextView message = dialogView.findViewById(R.id.txtMessage);
        TextView txtOk = dialogView.findViewById(R.id.txtOk);
        title.setText(getResources().getString(R.string.title_error_authen));
        message.setText(error);
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                btnConnect.setEnabled(true);
            }
        });
    }

    /**
     * CloseKeyboard
     */
    private void closeKeyboard() {
        View view = LoginActivity.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onErrorCredential() {
        onErrorCredentials(getResources().getString(R.string.error_authen));
    }

    @Override
    public void onStopVPN() {
        //Stop VPN
        //Clear all data
        ResourceUtils.ClearDate(this);
        // The button is reset whether the stop came from the user, a failed launch or a cancelled
        // permission.
        btnConnect.setEnabled(true);
        btnConnect.setText(getResources().getString(R.string.login_title_button));
    }

    @Override
    public void onStartVPN(String privateIP) {
        //Success
        btnConnect.setEnabled(true);
        Log.e(TAG, "onVPNStatusChanged MainActivity: ");
        // Credentials are stored only after a successful connection; MainActivity gets the IP
        // under the "IP_PRIVATE" extra.
        ResourceUtils.SaveUserName(this, edtUserName.getText().toString().trim());
        ResourceUtils.SavePassword(this, edtPass.getText().toString().trim());
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("IP_PRIVATE", privateIP);
        startActivity(intent);
        // The live instance is handed over through a static field so MainActivity can control the
        // same connection.
        MainActivity.oboloiVPN = oboloiVPN;
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        // The finish override also calls cleanup, cancelling any profile download still running.
        finish();
    }

    @Override
    public void onLog(String log) {
        // Lines are joined by newlines: a stored "a" plus "b" gives "a\nb"; a null or empty LOG is
        // simply replaced.
        if (LOG != null && !LOG.isEmpty()) {
            LOG += "\n" + log;
        } else {
            LOG = log;
        }
        // The whole accumulated log is rewritten on every callback.
        ResourceUtils.SaveLog(this, LOG);
    }
}
