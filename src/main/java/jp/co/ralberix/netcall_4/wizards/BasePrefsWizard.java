/*
 * Hosts one account wizard inside a preference screen and routes the menu to it. onCreate attaches
 * the NetCall implementation and builds the form, and every preference change refreshes the
 * summaries. Save runs canSave, then authCard, then buildAccount and setDefaultParams, and it
 * closes the screen only if the first two pass. The built account stays readable in the account
 * field after the screen closes.
 */
package jp.co.ralberix.netcall_4.wizards;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import jp.co.ralberix.netcall_4.api.SipProfile;
import jp.co.ralberix.netcall_4.utils.PreferencesWrapper;
import jp.co.ralberix.netcall_4.wizards.impl.BaseImplementation;
import jp.co.ralberix.netcall_4.wizards.impl.NetCall;

/**
 * The account wizard screen: it loads the NetCall wizard's preferences and saves its card.
 */
@SuppressWarnings("deprecation")
public class BasePrefsWizard extends PreferenceActivity implements OnSharedPreferenceChangeListener {
    /**
     * Item ids are offsets from Menu.FIRST, so onOptionsItemSelected can tell the three items
     * apart.
     */
    static final int SAVE_MENU = Menu.FIRST;
    static final int BALANCE_MENU = Menu.FIRST + 1;
    static final int DELETE_MENU = Menu.FIRST + 2;

    BaseImplementation wizard;
    /**
     * Starts empty for fillLayout and is replaced by whatever buildAccount returns on a successful
     * save.
     */
    SipProfile account = new SipProfile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wizard = new NetCall();
        // This must come before loadLayout, because the wizard finds its preferences through this
        // activity.
        wizard.setParent(this);
        loadLayout();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void loadLayout() {
        // The preferences must exist before fillLayout sets them, and they must be filled before
        // updateDescriptions builds summaries from their texts.
        addPreferencesFromResource(wizard.getBasePreferenceResource());
        wizard.fillLayout(account);
        wizard.updateDescriptions();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        wizard.updateDescriptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, SAVE_MENU, Menu.NONE, "Save");
        menu.add(Menu.NONE, BALANCE_MENU, Menu.NONE, "Balance");
        menu.add(Menu.NONE, DELETE_MENU, Menu.NONE, "Delete card");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SAVE_MENU:
            // The card is stored by authCard(); the account and the stack's defaults are built from it.
            if (wizard.canSave() && wizard.authCard()) {
                account = wizard.buildAccount(account);
                wizard.setDefaultParams(new PreferencesWrapper(this));
                finish();
            }
            return true;
        case BALANCE_MENU:
            Toast.makeText(this, "Balance: " + wizard.getBalance(), Toast.LENGTH_LONG).show();
            return true;
        case DELETE_MENU:
            if (wizard.deleteCard()) {
                // Drops the old screen before loadLayout rebuilds the form from the now empty
                // card.
                setPreferenceScreen(null);
                loadLayout();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
