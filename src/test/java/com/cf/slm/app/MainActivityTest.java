/*
 * Robolectric tests that drive MainActivity through its screens and check what it leaves in the
 * "AttendanceConfig" preferences, in toasts, in started intents, in the alarm and in the
 * notification. Most tests first seed a registered user with returning(), then launch the
 * activity, so the activity's startup logic sees that state. Robolectric resets preferences,
 * toasts and the alarm between tests. Within one test these persist, so a test that launches
 * several activities must account for earlier toasts and intents.
 */
package com.cf.slm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds (3,600,000); the tests build every elapsed time from it.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final String ALERT = "【紧急预警】超过24小时未签到！";
    private static final String BACKUP = "已拉起首位联系人，请视情况联系备用人员";

    /**
     * The preference store the tests seed before launch and read back afterwards.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AttendanceConfig", Context.MODE_PRIVATE);
    }

    /**
     * Today's date as yyyy-MM-dd in the default zone, the same form the tests store as
     * "last_date".
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /**
     * setup() runs create, start and resume, so the returned activity already shows its screen and
     * has run its launch checks.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Seeds a registered user with three check-ins, a last check-in sinceLast milliseconds ago and
     * the given contacts and date, then launches. The data must be written before start(), or the
     * launch logic would not see it.
     */
    private static MainActivity returning(long sinceLast, String phone1, String phone2, String lastDate) {
        prefs().edit().putBoolean("is_info_saved", true).putString("user_name", "张三")
                .putString("phone1", phone1).putString("phone2", phone2).putString("phone3", "")
                .putString("last_date", lastDate).putInt("total_count", 3)
                .putLong("last_time_millis", System.currentTimeMillis() - sinceLast).apply();
        return start();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks the check-in button's state. When done is true it shows the done label, is disabled
     * and is tinted with the done colour. Otherwise it shows the prompt, is enabled and is tinted
     * with the other colour.
     */
    private static void assertButton(MainActivity a, boolean done) {
        TextView b = a.findViewById(R.id.btn_check_in);
        assertEquals(done ? "今日已确认" : "确认安全状态", b.getText().toString());
        assertEquals(!done, b.isEnabled());
        // The theme's button background is a ripple, which hands the filter to its shape layer.
        assertEquals(new PorterDuffColorFilter(done ? 0xFF4CAF50 : 0xFFF44336, PorterDuff.Mode.SRC_IN),
                ((LayerDrawable) b.getBackground()).getDrawable(0).getColorFilter());
    }

    /**
     * Fills the form fields in the order name, ID, then phones one to three. Fields beyond those
     * passed keep whatever text they had, then the confirm button is clicked.
     */
    private static void register(MainActivity a, String... fields) {
        int[] ids = {R.id.et_name, R.id.et_id, R.id.et_phone1, R.id.et_phone2, R.id.et_phone3};
        for (int i = 0; i < fields.length; i++) ((TextView) a.findViewById(ids[i])).setText(fields[i]);
        a.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void registerStoresDetailsAndShowsMainScreen() {
        MainActivity a = start();
        // Surrounding spaces in the name must be trimmed on save, and phone3 alone with phone2
        // blank still counts as a contact.
        register(a, " 张三 ", "A01", "138", "", "139");
        SharedPreferences sp = prefs();
        assertTrue(sp.getBoolean("is_info_saved", false));
        assertEquals("张三", sp.getString("user_name", null));
        assertEquals("A01", sp.getString("user_id", null));
        assertEquals("139", sp.getString("phone3", null));
        assertTrue(System.currentTimeMillis() - sp.getLong("last_time_millis", 0) < HOUR);
        assertEquals(View.GONE, a.findViewById(R.id.layout_input).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_main_content).getVisibility());
    }

    @Test
    public void registerRefusesEachMissingField() {
        MainActivity a = start();
        for (String[] form : new String[][] {{" ", "A01", "138"}, {"张三", "", "138"}, {"张三", "A01", " "}}) {
            register(a, form);
            assertEquals("请填写姓名、工号和至少一位联系人", ShadowToast.getTextOfLatestToast());
            assertTrue(prefs().getAll().isEmpty());
            assertEquals(View.VISIBLE, a.findViewById(R.id.layout_input).getVisibility());
        }
    }

    @Test
    public void returnLaunchOpensOnMainScreenCheckedInToday() {
        // Checked in an hour ago with today's date, so the button must already show the done
        // state.
        MainActivity a = returning(HOUR, "138", "", today());
        assertEquals(View.GONE, a.findViewById(R.id.layout_input).getVisibility());
        assertEquals("欢迎回来，张三", text(a, R.id.tv_welcome));
        assertEquals("累计打卡：3 次", text(a, R.id.tv_count));
        assertButton(a, true);
    }

    @Test
    public void checkInOnALaterDateCountsAndDisablesButton() {
        // An old last date leaves the button enabled; one click must store today, raise the count
        // from 3 to 4 and refresh the label.
        MainActivity a = returning(HOUR, "138", "", "2000-01-01");
        assertButton(a, false);
        a.findViewById(R.id.btn_check_in).performClick();
        assertEquals(today(), prefs().getString("last_date", null));
        assertEquals(4, prefs().getInt("total_count", 0));
        assertTrue(System.currentTimeMillis() - prefs().getLong("last_time_millis", 0) < HOUR);
        assertButton(a, true);
        assertEquals("累计打卡：4 次", text(a, R.id.tv_count));
        assertEquals("状态确认成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emergencyAfter24HoursTextsFirstContact() {
        // Exactly 24 hours since the last check-in is the trigger point. The SMS goes to phone1
        // only, and the backup toast appears because phone2 is set.
        Intent sms = shadowOf(returning(24 * HOUR, "138", "139", "")).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:138", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("我是张三"));
        assertTrue(ShadowToast.showedToast(ALERT));
        assertTrue(ShadowToast.showedToast(BACKUP));
    }

    @Test
    public void emergencyRules() {
        // One minute short of 24 hours must start nothing and show no toast.
        assertNull(shadowOf(returning(24 * HOUR - 60_000, "138", "139", "")).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());

        // With no phone2 the SMS still goes to phone1, but the backup hint is not shown.
        assertEquals("smsto:138", shadowOf(returning(24 * HOUR, "138", "", "")).getNextStartedActivity().getDataString());
        assertFalse(ShadowToast.showedToast(BACKUP));

        // With phone1 empty, no SMS is started even though phone2 exists; only the alert toast is
        // shown.
        assertNull(shadowOf(returning(24 * HOUR, "", "139", "")).getNextStartedActivity());
        assertEquals(ALERT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementPhrasesOpenTheirPages() {
        MainActivity a = returning(HOUR, "138", "", today());
        TextView tv = a.findViewById(R.id.tv_agreement);
        assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) tv.getText();
        StringBuilder links = new StringBuilder();
        // Clicks each link in span order and records its phrase, action and address, so the
        // expected text also fixes the order of the two links.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(tv);
            Intent view = shadowOf(a).getNextStartedActivity();
            links.append(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link))).append(' ')
                    .append(view.getAction()).append(' ').append(view.getDataString()).append('\n');
        }
        assertEquals("隐私政策 " + Intent.ACTION_VIEW + " https://help.example/?post=14\n"
                + "用户协议 " + Intent.ACTION_VIEW + " https://help.example/?post=9\n", links.toString());
    }

    @Test
    public void dailyReminderPostsNotification() throws Exception {
        MainActivity a = returning(HOUR, "138", "", today());
        // The activity must schedule a daily RTC_WAKEUP repeating alarm during launch.
        ScheduledAlarm alarm = shadowOf(a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Firing the alarm while last_date is today must post nothing. Idling the main looper
        // delivers the broadcast before the check.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(101));
        // commit() writes synchronously, so the second firing sees the old date and must post
        // notification 101.
        prefs().edit().putString("last_date", "2000-01-01").commit();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getNotification(101);
        assertEquals("slm_notify", n.getChannelId());
        assertEquals("死了吗打卡提醒", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("今天还没打卡哦，快来点一下吧！", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification must reopen MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderIsSetForTheNextNineOClock() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // With a local hour of 8 the alarm should land about one hour ahead, and with 10 about
            // 23 hours ahead, on the next day.
            for (int localHour : new int[] {8, 10}) {
                // A zone in which it is now localHour o'clock: before 9:00, then after it.
                int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
                // The offset makes the current local hour equal localHour. For example, at 15:00
                // UTC with localHour 8 the zone is UTC−7.
                TimeZone.setDefault(new SimpleTimeZone((int) ((localHour - utcHour) * HOUR), "test"));
                long now = System.currentTimeMillis();
                long at = shadowOf(returning(HOUR, "138", "", "").getSystemService(AlarmManager.class))
                        .getNextScheduledAlarm().getTriggerAtMs();
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(at);
                assertEquals("9:0", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
                assertTrue(at >= now && at - now < 24 * HOUR);
            }
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(saved);
        }
    }
}
