/*
 * Runs a daily safety check-in screen backed by the "AttendanceConfig" preferences: first-time
 * users fill in a name, an ID and up to three contact numbers, and later launches go straight to
 * the main screen. Each check-in records today's date, a running count and a timestamp.
 * showMainScreen redraws the button from the stored date, then runs the 24-hour emergency check,
 * builds the agreement links and schedules the daily reminder alarm. NotificationReceiver reads
 * the same "last_date" key, so the date format and key names must stay in step across both
 * classes.
 */
package com.cf.slm.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds the profile, "last_date", "total_count" and "last_time_millis"; the same store is read
     * by NotificationReceiver.
     */
    private SharedPreferences sp;
    private LinearLayout layoutInput, layoutMain;
    private Button btnCheckIn;
    private TextView tvCount, tvWelcome, tvAgreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏顶部标题栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_main);
        sp = getSharedPreferences("AttendanceConfig", MODE_PRIVATE);

        // 初始化组件
        layoutInput = findViewById(R.id.layout_input);
        layoutMain = findViewById(R.id.layout_main_content);
        btnCheckIn = findViewById(R.id.btn_check_in);
        tvCount = findViewById(R.id.tv_count);
        tvWelcome = findViewById(R.id.tv_welcome);
        tvAgreement = findViewById(R.id.tv_agreement);

        EditText etName = findViewById(R.id.et_name);
        EditText etId = findViewById(R.id.et_id);
        EditText etPhone1 = findViewById(R.id.et_phone1);
        EditText etPhone2 = findViewById(R.id.et_phone2);
        EditText etPhone3 = findViewById(R.id.et_phone3);
        Button btnConfirm = findViewById(R.id.btn_confirm);

        // A saved profile skips the form; showMainScreen hides the input layout, and the listeners
        // below are still attached.
        if (sp.getBoolean("is_info_saved", false)) {
            showMainScreen();
        }

        btnConfirm.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String id = etId.getText().toString().trim();
            String p1 = etPhone1.getText().toString().trim();
            String p2 = etPhone2.getText().toString().trim();
            String p3 = etPhone3.getText().toString().trim();

            // Only the name, the ID and the first contact are required; empty second and third
            // numbers are saved as empty strings.
            if (name.isEmpty() || id.isEmpty() || p1.isEmpty()) {
                Toast.makeText(this, "请填写姓名、工号和至少一位联系人", Toast.LENGTH_SHORT).show();
                return;
            }

            // Saving "last_time_millis" here starts the 24-hour window now, so the checkEmergency
            // call inside showMainScreen sees a difference of 0 hours and raises no alert on first
            // setup.
            sp.edit()
                    .putString("user_name", name)
                    .putString("user_id", id)
                    .putString("phone1", p1)
                    .putString("phone2", p2)
                    .putString("phone3", p3)
                    .putBoolean("is_info_saved", true)
                    .putLong("last_time_millis", System.currentTimeMillis())
                    .apply();
            showMainScreen();
        });

        btnCheckIn.setOnClickListener(v -> {
            // This "yyyy-MM-dd" string is compared for equality in showMainScreen and
            // NotificationReceiver, so all three formats must match.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            sp.edit().putString("last_date", today)
                    .putInt("total_count", sp.getInt("total_count", 0) + 1)
                    .putLong("last_time_millis", System.currentTimeMillis())
                    .apply();
            // apply() updates the in-memory preferences at once, so the count read on the next
            // line already includes this check-in.
            updateButtonState(true);
            tvCount.setText("累计打卡：" + sp.getInt("total_count", 0) + " 次");
            Toast.makeText(this, "状态确认成功！", Toast.LENGTH_SHORT).show();
        });
    }

    private void showMainScreen() {
        layoutInput.setVisibility(View.GONE);
        layoutMain.setVisibility(View.VISIBLE);
        tvWelcome.setText("欢迎回来，" + sp.getString("user_name", "用户"));
        tvCount.setText("累计打卡：" + sp.getInt("total_count", 0) + " 次");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // The button stays disabled only while "last_date" equals today's date. After midnight the
        // next call re-enables it.
        updateButtonState(today.equals(sp.getString("last_date", "")));
        checkEmergency();
        setupAgreementText();
        startReminder();
    }

    private void checkEmergency() {
        // Defaulting to the current time makes the difference zero when no timestamp has been
        // stored.
        long lastMillis = sp.getLong("last_time_millis", System.currentTimeMillis());
        // Integer division truncates. A gap of 23 h 59 min gives 23 and no alert, while a gap of
        // 90,000,000 ms gives 25 and triggers the alert.
        long diffHours = (System.currentTimeMillis() - lastMillis) / (1000 * 60 * 60);
        if (diffHours >= 24) {
            String name = sp.getString("user_name", "用户");
            String p1 = sp.getString("phone1", "");
            String p2 = sp.getString("phone2", "");
            String p3 = sp.getString("phone3", "");

            Toast.makeText(this, "【紧急预警】超过24小时未签到！", Toast.LENGTH_LONG).show();
            // Only the first contact gets an SMS draft. If it is empty, nothing is sent even when
            // the other numbers are set.
            if (!p1.isEmpty()) {
                sendSMS(p1, "【紧急求助】我是" + name + "，我已超过24小时未在应用“死了吗”打卡，请确认我的安全！");
                if (!p2.isEmpty() || !p3.isEmpty()) {
                    Toast.makeText(this, "已拉起首位联系人，请视情况联系备用人员", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * ACTION_SENDTO with a "smsto:" URI opens a messaging app with the body prefilled, and the
     * user still has to press send.
     */
    private void sendSMS(String phone, String msg) {
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.setData(Uri.parse("smsto:" + phone));
        it.putExtra("sms_body", msg);
        startActivity(it);
    }

    /**
     * Green and disabled marks today as done; red and enabled invites a check-in.
     */
    private void updateButtonState(boolean isDone) {
        if (isDone) {
            btnCheckIn.getBackground().setColorFilter(0xFF4CAF50, PorterDuff.Mode.SRC_IN);
            btnCheckIn.setText("今日已确认");
            btnCheckIn.setEnabled(false);
        } else {
            btnCheckIn.getBackground().setColorFilter(0xFFF44336, PorterDuff.Mode.SRC_IN);
            btnCheckIn.setText("确认安全状态");
            btnCheckIn.setEnabled(true);
        }
    }

    private void setupAgreementText() {
        String text = "签到即代表您同意我们的 隐私政策 和 用户协议";
        SpannableString ss = new SpannableString(text);
        // Offsets 12–16 and 19–23 cover exactly the two four-character link phrases in the text,
        // so any edit to the sentence means moving these ranges.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View w) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/?post=14")));
            }
        }, 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View w) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/?post=9")));
            }
        }, 19, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAgreement.setText(ss);
        // Without LinkMovementMethod the ClickableSpans render but ignore taps.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void startReminder() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, NotificationReceiver.class);
        // The same request code and the same intent produce an equal PendingIntent, so each
        // showMainScreen call replaces the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        // At 10:30, for example, today's 9:00 is already past, so the first firing moves to 9:00
        // tomorrow and then repeats daily.
        if (c.getTimeInMillis() < System.currentTimeMillis()) c.add(Calendar.DATE, 1);
        if (am != null) am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }
}
