/*
 * Shows the tariff-analysis offer with the free part and the price in bold. From there the user
 * goes either to the request form for the same account or back to the accounts list. The account
 * arrives from start as a serializable extra and is passed on unchanged.
 */
package com.zalnodor.balance.tarifer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.zalnodor.balance.AccountsActivity;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.tarifer.TariferApi;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

public class TariferDescriptionActivity extends ThemedActionBarActivity {

    public static void start(Activity activity, Account account) {
        Intent starter = new Intent(activity, TariferDescriptionActivity.class);
        starter.putExtra("account_extra", account);
        activity.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifer_description);

        TextView description = findViewById(R.id.tarifer_description);
        String free = getString(R.string.free);
        // getInstance is called only for its effect; its result is dropped and the price is read
        // statically.
        TariferApi.getInstance();
        String price = TariferApi.getPrice() + " " + getString(R.string.rub);
        String priceInfo = getString(R.string.tarifer_description, free, price);
        // Both spans depend on indexOf finding each inserted value in the formatted text, and each
        // bolds only the first occurrence; for example, a price of 150 gives the substring 150
        // followed by a space and the currency word.
        int freeStart = priceInfo.indexOf(free);
        int priceStart = priceInfo.indexOf(price);
        SpannableStringBuilder sb = new SpannableStringBuilder(priceInfo);
        sb.setSpan(new StyleSpan(Typeface.BOLD), freeStart, freeStart + free.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), priceStart, priceStart + price.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        description.setText(sb);

        findViewById(R.id.get_free_report).setOnClickListener(v -> {
            TariferSubmitRequestActivity.start(TariferDescriptionActivity.this,
                    (Account) getIntent().getSerializableExtra("account_extra"));
        });
        findViewById(R.id.not_now_btn).setOnClickListener(v -> {
            AccountsActivity.start(TariferDescriptionActivity.this);
        });
    }
}
