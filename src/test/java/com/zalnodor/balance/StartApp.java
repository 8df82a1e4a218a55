/*
 * Runs the app as a user would under Robolectric against the stub servers, then prints the account
 * list rows and saves a screenshot. run starts the servers, points the repository address at them
 * and opens AccountsActivity. It then adds an account through the new-account screen and reads the
 * list back through the pager's current fragment. runServices follows every step that may queue
 * service starts, because Robolectric only records those intents and the test must build and run
 * each service itself.
 */
package com.zalnodor.balance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnodor.balance.labels.AppSettings;
import com.zalnodor.balance.stubs.StubServer;
import com.zalnodor.balance.tasks.TaskRunner;
import com.zalnodor.balance.view.AccountsListFragment;
import com.zalnodor.balancepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): the app as its user starts it, against the stub servers. The
 * account list opens (starting the update service and the repository download), an account at
 * the stub provider is added from the list's menu on the new-account screen and updated by the
 * service, and what the list shows is printed and drawn to target/screenshot.png. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private AccountsActivity activity;

    @Test
    public void run() throws Exception {
        String base = StubServer.start();
        // Set before the activity opens, so the repository download it starts goes to the stub
        // server.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setRepoUrl(base + "repo/");
        System.out.println("Stub servers at " + base);

        activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        runServices();

        // the user adds an account from the list's menu: provider, login, password, region
        shadowOf(activity).clickMenuItem(R.id.newAccountMenuItem);
        NewAccountActivity form = Robolectric.buildActivity(NewAccountActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView providers = form.findViewById(R.id.providerList);
        // Three clicks on the first item walk category, subcategory and provider.
        for (int level = 0; level < 3; level++) {
            providers.performItemClick(null, 0, 0);
        }
        // Lets the provider's script load so the form fields exist before they are filled.
        runServices();
        ((EditText) form.findViewById(R.id.loginEdit)).setText("demo");
        ((EditText) form.findViewById(R.id.passwordEdit)).setText("secret");
        ((EditText) ((ViewGroup) form.findViewById(R.id.preferenceFields)).getChildAt(0)).setText("Minsk");
        form.findViewById(R.id.saveButton).performClick();
        // Runs the update started by the save, then lets the list reload.
        runServices();

        ListView list = list().getListView();
        System.out.println("The account list shows " + list.getCount() + " row(s):");
        // getChildCount counts only the rows laid out on screen, which can be fewer than getCount.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : new int[]{R.id.row_label, R.id.row_balance0, R.id.row_info1, R.id.row_info_error,
                    R.id.row_balance1, R.id.row_balance2, R.id.row_balance3, R.id.row_balance4, R.id.time_update}) {
                TextView text = list.getChildAt(i).findViewById(id);
                // Hidden or empty views are skipped, so a printed row holds only what is shown.
                // The first part is indented and later parts are separated by bars.
                if (text.getVisibility() == View.VISIBLE && text.length() > 0) {
                    row.append(row.length() == 0 ? "  " : " | ").append(text.getText());
                }
            }
            System.out.println(row);
        }

        View screen = activity.getWindow().getDecorView();
        // createBitmap needs a nonzero width and height, so the decor view must already be laid
        // out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private AccountsListFragment list() {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Asks the pager's adapter for the fragment of the page currently shown.
        return (AccountsListFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /**
     * Runs the service for each intent the app sent it, as Android would, then lets the
     * background work and the list's reload finish.
     */
    private void runServices() throws Exception {
        // Waits for work already on TaskRunner, since that work may queue service starts.
        TaskRunner.executor.submit(() -> { }).get();
        // Loops until nothing is queued, which includes starts sent while earlier services ran.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            ServiceController<AccountsService> service = Robolectric.buildService(AccountsService.class, intent).create();
            service.startCommand(0, 1);
            for (String looperField : new String[]{"mServiceLooper", "updateLooper"}) {
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), looperField)).idle();
            }
        }
        TaskRunner.executor.submit(() -> { }).get();
        // Fifty rounds of 20 ms looper time with short real sleeps, about one second of posted
        // work, give reloads on other threads time to post their results.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
