/*
 * Helpers shared by the tests, plus a manual runner. launch, set and press act as the device and
 * the user. run opens the wizard, prints every preference on screen, then presses each -Dpress
 * title in turn. After each press it prints new toasts, a new dialog and, when Save closes the
 * wizard, the built account before launching the wizard again. Because run is itself a test
 * method, a plain test run also executes it with no properties, and it then prints only the first
 * screen.
 */
package jp.co.ralberix.netcall_4.wizards;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cardservice.CardService;

/**
 * The start command: `mvn -q test -Dtest=WizardRun [-Dline1=NUMBER] [-Dset=key=value,...]
 * [-Dpress=Save,Balance,Delete card]` launches the wizard under Robolectric against the card service
 * stand-in and prints what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WizardRun {

    /** Launches the wizard as the launcher does, with this SIM line number (null for none). */
    static BasePrefsWizard launch(String line1) {
        // The SIM number must be set before the activity is built, since the wizard reads it while
        // being set up; null means no number.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(line1);
        // setup() takes the activity through create, start and resume, so on return the form is
        // built and the listener is registered.
        return Robolectric.buildActivity(BasePrefsWizard.class).setup().get();
    }

    /** Types a value into a field, or checks or unchecks a checkbox ("true"/"false"). */
    static void set(BasePrefsWizard wizard, String key, String value) {
        Preference pref = wizard.findPreference(key);
        // A key missing from the screen gives null, which is not a CheckBoxPreference and so fails
        // with NullPointerException at setText. Any value but "true", in any case, unchecks a box.
        if (pref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) pref).setChecked(Boolean.parseBoolean(value));
        } else {
            ((EditTextPreference) pref).setText(value);
        }
    }

    /** Presses the options menu item with this title. */
    static void press(BasePrefsWizard wizard, String title) {
        // A fresh menu is filled on every press, and the matching item is handed straight to
        // onOptionsItemSelected, as a tap would do.
        RoboMenu menu = new RoboMenu(wizard);
        wizard.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles must match exactly, such as "Delete card".
            if (item.getTitle().toString().equals(title)) {
                wizard.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    static String toastText(Toast toast) {
        // Reads the toast text from its shadow by reflection on the field named "text".
        return ReflectionHelpers.getField(Shadow.extract(toast), "text");
    }

    @Test
    public void run() throws Exception {
        CardService.start();
        BasePrefsWizard wizard = open();
        printScreen(wizard);
        String presses = System.getProperty("press", "");
        for (String title : presses.isEmpty() ? new String[0] : presses.split(",")) {
            // Keeping the count from before the press means only the toasts shown by this press
            // are printed.
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            int shown = toasts.size();
            // A new dialog is spotted by identity: the latest dialog after the press differs from
            // the one before it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("== press " + title);
            press(wizard, title);
            for (Toast toast : toasts.subList(shown, toasts.size())) {
                System.out.println("toast: " + toastText(toast));
            }
            if (ShadowDialog.getLatestDialog() != dialog) {
                AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage().toString().replace("\n", " | "));
            }
            if (wizard.isFinishing()) {
                System.out.println("account: display_name=" + wizard.account.display_name + " acc_id=" + wizard.account.acc_id
                        + " reg_uri=" + wizard.account.reg_uri + " reg_timeout=" + wizard.account.reg_timeout
                        + " proxies=" + String.join(";", wizard.account.proxies) + " username=" + wizard.account.username
                        + " data=" + wizard.account.data + " scheme=" + wizard.account.scheme + " transport=" + wizard.account.transport);
                System.out.println("(the wizard closed; launching it again)");
                // A finishing activity is not reused; a fresh launch gives the next presses a live
                // screen, with -Dset applied again.
                wizard = open();
            }
            printScreen(wizard);
        }
    }

    /** Launches the wizard and types -Dset's values into the fields that it shows. */
    private static BasePrefsWizard open() {
        BasePrefsWizard wizard = launch(System.getProperty("line1"));
        String set = System.getProperty("set", "");
        // Pairs are split on commas, so a value can't hold a comma, and each pair needs an '=',
        // since a pair without one throws StringIndexOutOfBoundsException.
        for (String pair : set.isEmpty() ? new String[0] : set.split(",")) {
            String key = pair.substring(0, pair.indexOf('='));
            // Keys that the current screen lacks are skipped, so one -Dset can name fields that
            // only some launches show.
            if (wizard.findPreference(key) != null) set(wizard, key, pair.substring(pair.indexOf('=') + 1));
        }
        return wizard;
    }

    private static void printScreen(BasePrefsWizard wizard) {
        System.out.println("-- screen");
        print(wizard.getPreferenceScreen(), "");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            // Each nesting level adds two spaces, and a group prints its own line before its
            // children.
            StringBuilder line = new StringBuilder(indent + pref.getKey() + " [" + pref.getTitle() + "]");
            if (pref instanceof EditTextPreference) line.append(" text=\"").append(((EditTextPreference) pref).getText()).append('"');
            if (pref instanceof CheckBoxPreference) line.append(((CheckBoxPreference) pref).isChecked() ? " checked" : " unchecked");
            if (pref.getSummary() != null) line.append(" summary=\"").append(pref.getSummary()).append('"');
            // Only leaf preferences are reported as disabled.
            if (!pref.isEnabled() && !(pref instanceof PreferenceGroup)) line.append(" disabled");
            System.out.println(line);
            if (pref instanceof PreferenceGroup) print((PreferenceGroup) pref, indent + "  ");
        }
    }
}
