/*
 * A screen in two stages: a provider list that walks the repository tree through RepositoryDao,
 * then a form built from the chosen provider's script, which is loaded on TaskRunner's executor
 * behind a progress dialog. The fields parent, entries and provider record where the user is, and
 * onBackPressed walks them back up. When editing, the list is never shown. save writes the account
 * through AccountsDbController and then each preference as a property under the returned id. It
 * announces a first account by local broadcast and asks AccountsService to update the account.
 */
package com.zalnodor.balance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnodor.balance.core.account.AccountProvider;
import com.zalnodor.balance.core.content.accounts.AccountsDbController;
import com.zalnodor.balance.core.content.accounts.PropertyDao;
import com.zalnodor.balance.core.content.accounts.RepositoryDao;
import com.zalnodor.balance.core.exceptions.ProviderException;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.Provider;
import com.zalnodor.balance.core.repository.RepositoryManager;
import com.zalnodor.balance.core.repository.XmlRepository;
import com.zalnodor.balance.core.repository.xml.XmlElement;
import com.zalnodor.balance.tasks.TaskRunner;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds an account at a provider of the downloaded repository (categories, subcategories, then
 * providers), or edits one. The form has the login, the password when the provider asks for one,
 * one field per preference of the provider's script (kept as account properties), the name and the
 * periodic update interval (refresh interval 1, in seconds).
 */
public class NewAccountActivity extends ThemedActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * The group given to a new or edited account; 1 when the intent carries none.
     */
    private int groupId;
    /**
     * The account edited; null while adding one.
     */
    private Account account;
    /**
     * The repository entry whose children the list shows (null: the top level).
     */
    private Provider parent;
    /**
     * The list rows in display order, so a click position indexes straight into this list.
     */
    private List<Provider> entries;
    /**
     * The provider chosen; null while the list is shown.
     */
    private Provider provider;
    /**
     * Maps each preference name to its input field, in script order; save writes one property per
     * entry.
     */
    private final Map<String, EditText> propertyFields = new LinkedHashMap<>();

    public static void launchForGroup(Activity activity, int groupId) {
        Intent intent = new Intent(activity, NewAccountActivity.class);
        intent.putExtra("GROUP_ID", groupId);
        activity.startActivity(intent);
    }

    public static void startForEdit(Activity activity, int accountId, int groupId) {
        Intent intent = new Intent(activity, NewAccountActivity.class);
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("GROUP_ID", groupId);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_account);
        groupId = getIntent().getIntExtra("GROUP_ID", 1);
        ((ListView) findViewById(R.id.providerList)).setOnItemClickListener(this);
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Only a positive id opens an edit; the id is -1 when absent, and an id whose account
        // isn't found falls back to adding one.
        int accountId = getIntent().getIntExtra("ACCOUNT_ID", -1);
        account = accountId > 0 ? AccountsDbController.getAccount(this, accountId) : null;
        if (account != null) {
            chooseProvider(RepositoryDao.findById(this, account.getProviderId()));
        } else {
            showEntries(null);
        }
    }

    private void showEntries(Provider parent) {
        this.parent = parent;
        entries = RepositoryDao.findChildren(this, parent != null ? parent.getId() : null);
        List<String> names = new ArrayList<>();
        for (Provider entry : entries) {
            names.add(entry.getName());
        }
        ListView list = findViewById(R.id.providerList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setVisibility(View.VISIBLE);
        // The list and the form share the screen; showing one hides the other.
        findViewById(R.id.accountForm).setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Provider entry = entries.get(position);
        // categories and subcategories have no script
        if (TextUtils.isEmpty(entry.getXml())) {
            showEntries(entry);
        } else {
            chooseProvider(entry);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a new account's form returns to the list the provider was chosen from. Back
        // from a sub-list climbs to its parent's list, loaded by id, or to the top when the parent
        // has none. Anything else, including every back while editing, closes the screen.
        if (account == null && provider != null) {
            provider = null;
            showEntries(parent);
        } else if (account == null && parent != null) {
            showEntries(parent.getParentId() != null ? RepositoryDao.findById(this, parent.getParentId()) : null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the provider's script (downloading it when it is missing) in the background, then
     * shows the form.
     */
    private void chooseProvider(final Provider chosen) {
        // Set before the load, because showForm and save both read the chosen provider.
        provider = chosen;
        showProgress();
        TaskRunner.executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failed build is only logged; the form then opens with a null script, and so it
                // does for a repository that is not an XmlRepository.
                AccountProvider repository = null;
                try {
                    repository = RepositoryManager.createRepository(getApplicationContext(), chosen.getId(), true);
                } catch (ProviderException e) {
                    Log.e("NewAccountActivity", "provider " + chosen.getId(), e);
                }
                final XmlRepository script = repository instanceof XmlRepository ? (XmlRepository) repository : null;
                // Views may only be touched on the main thread, so the dialog is hidden and the
                // form is built there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showForm(script);
                    }
                });
            }
        });
    }

    private void showForm(XmlRepository script) {
        findViewById(R.id.providerList).setVisibility(View.GONE);
        findViewById(R.id.accountForm).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.providerName)).setText(provider.getName());
        EditText login = findViewById(R.id.loginEdit);
        EditText password = findViewById(R.id.passwordEdit);
        EditText name = findViewById(R.id.nameEdit);
        LinearLayout fields = findViewById(R.id.preferenceFields);
        // The form can be shown again after back and another choice, so the old preference fields
        // and their map entries are dropped first.
        fields.removeAllViews();
        propertyFields.clear();

        String loginTitle = getString(R.string.account_login_title);
        String passwordTitle = getString(R.string.account_password_title);
        // without a script there is nothing telling whether a password is needed
        boolean askPassword = script == null || "true".equalsIgnoreCase(script.getProviderAttribute("password"));
        if (script != null) {
            // equalsIgnoreCase gives false for a missing attribute, so a script without a login
            // type gets plain text.
            login.setInputType(inputType(script.getProviderAttribute("loginInputType")));
            // the script's preferences: its login and password fields, the others are properties
            for (XmlElement preference : script.getPreferences()) {
                String key = preference.getAttribute("name");
                // A preference without a title shows its name as the hint.
                String title = preference.getAttribute("title") != null ? preference.getAttribute("title") : key;
                if ("login".equals(key)) {
                    loginTitle = title;
                } else if ("password".equals(key)) {
                    passwordTitle = title;
                    // A password preference shows the password field even when the provider
                    // attribute says otherwise.
                    askPassword = true;
                } else {
                    EditText field = new EditText(this);
                    field.setHint(title);
                    field.setInputType(inputType(preference.getAttribute("type")));
                    // When editing, the field gets the stored property; a missing key gives null,
                    // which leaves the field empty.
                    field.setText(account != null ? account.getProperties().get(key) : null);
                    fields.addView(field);
                    propertyFields.put(key, field);
                }
            }
        }
        login.setHint(loginTitle);
        password.setHint(passwordTitle);
        password.setVisibility(askPassword ? View.VISIBLE : View.GONE);
        if (account != null) {
            login.setText(account.getLogin());
            password.setText(account.getPassword());
            name.setText(account.getName());
            // Example: with values 3600 and 86400 and a stored 86400, place 1 is selected; an
            // interval not in the array leaves the spinner where it was.
            int[] intervals = getResources().getIntArray(R.array.refresh_interval_values);
            for (int i = 0; i < intervals.length; i++) {
                if (intervals[i] == account.getRefreshInterval1()) {
                    ((Spinner) findViewById(R.id.refreshInterval)).setSelection(i);
                }
            }
        } else {
            name.setText(provider.getName());
        }
    }

    /**
     * Maps a script type word to Android input flags, ignoring case: "Email" gives an email text
     * field, while null or an unknown word such as "date" gives plain text.
     */
    private static int inputType(String type) {
        if ("phone".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_PHONE;
        } else if ("number".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_NUMBER;
        } else if ("email".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if ("password".equalsIgnoreCase(type)) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        return InputType.TYPE_CLASS_TEXT;
    }

    private void save() {
        String login = ((EditText) findViewById(R.id.loginEdit)).getText().toString().trim();
        // The login is trimmed, so a login of only spaces counts as empty and stops the save with
        // a message.
        if (TextUtils.isEmpty(login)) {
            Toast.makeText(this, R.string.new_account_empty_login, Toast.LENGTH_LONG).show();
            return;
        }
        // Counted before the save, so the new account is not included; an edit is never the first.
        boolean first = account == null && AccountsDbController.countActiveAccounts(this) == 0;
        // An edit writes into the loaded account and keeps its id and other fields; a new one
        // starts from Account's defaults.
        Account saved = account != null ? account : new Account();
        saved.setProviderId(provider.getId());
        saved.setLogin(login);
        saved.setPassword(((EditText) findViewById(R.id.passwordEdit)).getText().toString());
        saved.setName(((EditText) findViewById(R.id.nameEdit)).getText().toString().trim());
        saved.setGroup(groupId);
        // The spinner position indexes the same resource array the form selected from, so the
        // spinner entries and the array values must stay in the same order.
        saved.setRefreshInterval1(getResources().getIntArray(R.array.refresh_interval_values)[
                ((Spinner) findViewById(R.id.refreshInterval)).getSelectedItemPosition()]);
        // The properties need the id this save returns, so they are written after it.
        int accountId = AccountsDbController.saveAccount(this, saved);
        for (Map.Entry<String, EditText> field : propertyFields.entrySet()) {
            PropertyDao.saveProperty(this, accountId, field.getKey(), field.getValue().getText().toString());
        }

        if (first) {
            // the account list points the new user at the first account
            Bundle bundle = new Bundle();
            bundle.putString("ACCOUNT_NAME", saved.getName());
            Intent event = new Intent("com.zalnodor.balancepro.service.UpdateEvent");
            event.putExtra("BROADCAST_ACTION_FIRST_ACCOUNT_ADDED", bundle);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(event);
        }
        // An update is asked for every saved account, new or edited, before the screen closes.
        AccountsService.updateAccount(this, accountId);
        finish();
    }
}
