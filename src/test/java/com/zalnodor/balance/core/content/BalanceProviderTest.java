package com.zalnodor.balance.core.content;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BalanceProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test(expected = IllegalArgumentException.class)
    public void selectionWithSemicolonIsRefused() {
        resolver.query(BalanceContract.Accounts.contentUri, null, "1=1; DROP TABLE accounts", null, null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.withAppendedPath(BalanceContract.contentUri, "nothing"), null, null, null, null);
    }
}
