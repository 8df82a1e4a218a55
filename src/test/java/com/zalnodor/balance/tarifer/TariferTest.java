/*
 * Walks the tarifer flow from the intro screen to the wait screen against the stub server's
 * tarifer endpoints, then checks validation on the request screen and the background check
 * service. setUp points the tarifer URL at the stub before each test. withAccount attaches an
 * account whose login is the phone number, next builds whichever activity a screen just started,
 * and waitFor idles the main looper while network answers arrive. Dialog text is read from the
 * latest AlertDialog, so each check has to come after the dialog it expects has been shown.
 */
package com.zalnodor.balance.tarifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.stubs.StubServer;
import com.zalnodor.balance.tarifer.activity.TariferDescriptionActivity;
import com.zalnodor.balance.tarifer.activity.TariferIntroActivity;
import com.zalnodor.balance.tarifer.activity.TariferSubmitRequestActivity;
import com.zalnodor.balance.tarifer.activity.TariferWaitInfoActivity;
import com.zalnodor.balance.tarifer.model.TariferResult;
import com.zalnodor.balance.tarifer.service.TariferCheckStateService;
import com.zalnodor.balancepro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TariferTest {

    private static final String PHONE = "+375291234567";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts the stub and uses its tarifer/ path as the service base.
        AppSettings.getInstance(app).setTariferUrl(StubServer.start() + "tarifer/");
    }

    private static Intent withAccount(Intent intent, int id) {
        Account account = new Account();
        account.setId(id);
        account.setLogin(PHONE);
        // The account travels under account_extra; its login is what the request screen shows as
        // the phone.
        return intent.putExtra("account_extra", account);
    }

    /**
     * Runs the main looper until the condition holds: the service answers on OkHttp's threads.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails once ten seconds pass; each pass runs whatever the network threads have posted to
        // the main looper, then sleeps 10 ms so they can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Builds the activity the screen started last, checking it is of that class.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so two calls in a row see two different
        // starts; setup runs the built activity through its lifecycle up to resumed.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestMessage() {
        // Returns null when no dialog has been shown or the latest one is another kind, which the
        // waitFor conditions check before reading its text.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fills both fields, taps start and returns the message of the dialog that tap raised; if no
     * AlertDialog was shown, latestMessage gives null and message throws a NullPointerException.
     */
    private String submitWith(TariferSubmitRequestActivity submit, String phone, String email) {
        ((EditText) submit.findViewById(R.id.phone_edit_text)).setText(phone);
        ((EditText) submit.findViewById(R.id.email_edit_text)).setText(email);
        submit.findViewById(R.id.start_analysis_btn).performClick();
        return message(latestMessage());
    }

    @Test
    public void introToDescriptionToRequestToWaitScreenAgainstTheService() throws Exception {
        TariferIntroActivity intro = Robolectric.buildActivity(TariferIntroActivity.class,
                withAccount(new Intent(app, TariferIntroActivity.class), 5)).setup().get();
        intro.findViewById(R.id.tarifer_more_detail).performClick();
        TariferDescriptionActivity description = next(intro, TariferDescriptionActivity.class);
        // The description text ends with the price, written with two decimals and followed by rub.
        assertTrue(text(description, R.id.tarifer_description).endsWith(" 2.50 rub."));
        assertEquals(app.getString(R.string.tarifer_intro_title), intro.getTitle().toString());
        assertEquals(app.getString(R.string.tarifer_description_title), description.getTitle().toString());

        description.findViewById(R.id.get_free_report).performClick();
        TariferSubmitRequestActivity submit = next(description, TariferSubmitRequestActivity.class);
        assertEquals(PHONE, text(submit, R.id.phone_edit_text));
        ((EditText) submit.findViewById(R.id.email_edit_text)).setText("me@example.com "); // the keyboard's space
        submit.findViewById(R.id.start_analysis_btn).performClick();
        // The submission is answered asynchronously, and the wait screen is started only after the
        // answer arrives.
        waitFor(() -> shadowOf(submit).peekNextStartedActivity() != null);

        TariferWaitInfoActivity wait = next(submit, TariferWaitInfoActivity.class);
        assertEquals(app.getString(R.string.tarifer_submit_title), submit.getTitle().toString());
        assertEquals(app.getString(R.string.tarifer_wait_title), wait.getTitle().toString());
        // The wait text names the operator the service reported, the phone and the email with its
        // trailing space trimmed; the trimmed email is also stored, and a check alarm is
        // scheduled.
        assertEquals(app.getString(R.string.waiting_report, "Demo Mobile", PHONE, "me@example.com"),
                text(wait, R.id.wait_text_view));
        assertEquals("me@example.com", AppUtils.getEmail(app));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        // the report is not ready at the first check: the screen says so
        wait.findViewById(R.id.check_readiness_btn).performClick();
        waitFor(() -> latestMessage() != null && latestMessage().isShowing());
        assertEquals(app.getString(R.string.tarifer_state_processing), message(latestMessage()));

        // a second request while this analysis is under way: the service's refusal is shown
        submit.findViewById(R.id.start_analysis_btn).performClick();
        // The earlier submit activity is still usable, and its second request reaches the service,
        // whose refusal text is shown unchanged.
        waitFor(() -> latestMessage() != null && message(latestMessage()).equals("An analysis of this account is already under way"));
    }

    @Test
    public void emptyPhoneInvalidEmailAndTypoSuggestion() throws Exception {
        TariferSubmitRequestActivity submit = Robolectric.buildActivity(TariferSubmitRequestActivity.class,
                withAccount(new Intent(app, TariferSubmitRequestActivity.class), 6)).setup().get();

        // A blank phone is refused before the email is looked at, an email without a domain suffix
        // is refused, and a misspelled domain gets a suggestion, gmali.con becoming gmail.com;
        // none of these starts the next screen.
        assertEquals(app.getString(R.string.enter_your_phone), submitWith(submit, " ", "me@example.com"));
        assertEquals(app.getString(R.string.email_not_valid), submitWith(submit, PHONE, "me@example"));
        assertEquals(app.getString(R.string.did_you_mean, "me@gmail.com"), submitWith(submit, PHONE, "me@gmali.con"));
        assertNull(shadowOf(submit).peekNextStartedActivity());

        // Yes takes the suggestion and submits it
        latestMessage().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, so the field holds the suggestion before the submission is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me@gmail.com", text(submit, R.id.email_edit_text));
        waitFor(() -> shadowOf(submit).peekNextStartedActivity() != null);
        assertEquals("me@gmail.com", AppUtils.getEmail(app));
    }

    @Test
    public void checkStateServiceNotifiesOnceTheReportIsReady() throws Exception {
        // One-element arrays let the anonymous callbacks hand their results to the waitFor loops.
        TariferResult[] order = new TariferResult[1];
        TariferApi.requestAnalysis(PHONE, PHONE, "me@example.com", TariferApi.getPrice(), new TariferApi.ResultCallback() {
            public void onResult(TariferResult result) {
                order[0] = result;
            }

            public void onError(String message) {
                fail(message);
            }
        });
        waitFor(() -> order[0] != null);
        boolean[] submitted = new boolean[1];
        // The order is submitted for account 7 with the report URL, order id and operator that the
        // analysis returned.
        TariferApi.submitRequest(7, order[0].getReportUrl(), order[0].getOrderId(), "me@example.com", order[0].getOperator(),
                new TariferApi.Callback() {
                    public void onSuccess() {
                        submitted[0] = true;
                    }

                    public void onError(String message) {
                        fail(message);
                    }
                });
        waitFor(() -> submitted[0]);

        // Each loop fires the scheduled alarm, starts the service from the intent that alarm
        // queued and waits until it either posts or schedules another check; a pass with no alarm
        // fails, so checks that stop without a notification are caught.
        TariferCheckStateService.start(app, 7, order[0].getOrderId(), order[0].getReportUrl());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The notification id is the order id parsed as an int, so the order id has to be numeric.
        int id = Integer.parseInt(order[0].getOrderId());
        int checks = 0;
        while (notifications.getNotification(id) == null) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertNotNull("no check scheduled after " + checks, alarm);
            alarms.fireAlarm(alarm);
            Robolectric.buildService(TariferCheckStateService.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, ++checks);
            waitFor(() -> notifications.getNotification(id) != null || alarms.peekNextScheduledAlarm() != null);
        }

        // The report is ready at the third check, after which no alarm remains and the
        // notification opens the report URL.
        assertEquals(3, checks);
        assertNull(alarms.peekNextScheduledAlarm());
        Notification posted = notifications.getNotification(id);
        assertEquals(app.getString(R.string.tarifer_notification_text), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse(order[0].getReportUrl()), shadowOf(posted.contentIntent).getSavedIntent().getData());
    }
}
