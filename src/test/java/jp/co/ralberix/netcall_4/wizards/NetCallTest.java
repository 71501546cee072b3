/*
 * Robolectric tests that drive BasePrefsWizard through the WizardRun helpers against the local
 * CardService. They check the form, the stored CardInfo, the built account, the stack preferences,
 * and the toasts and dialogs shown. Each test restarts the service first, which reloads the cards
 * and resets their update counts, so the first successful save of a card always yields an update
 * count of 1. The expected user ids, numbers and balances come from the service's card list, which
 * is keyed by serial and id.
 */
package jp.co.ralberix.netcall_4.wizards;

import static jp.co.ralberix.netcall_4.wizards.WizardRun.launch;
import static jp.co.ralberix.netcall_4.wizards.WizardRun.press;
import static jp.co.ralberix.netcall_4.wizards.WizardRun.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cardservice.CardService;
import jp.co.ralberix.netcall_4.R;
import jp.co.ralberix.netcall_4.api.SipUri;
import jp.co.ralberix.netcall_4.wizards.impl.CardInfo;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class NetCallTest {

    @Before
    public void startCardService() throws Exception {
        CardService.start();
    }

    /**
     * Returns the wizard whether or not Save closed it, so tests can check isFinishing and the
     * account afterwards.
     */
    private static BasePrefsWizard save(String line1, String sn, String id) {
        BasePrefsWizard wizard = launch(line1);
        set(wizard, "key_card_sn", sn);
        set(wizard, "key_card_id", id);
        press(wizard, "Save");
        return wizard;
    }

    private static CardInfo storedCard() {
        // A new CardInfo over the same preferences file, so it reads what the wizard committed
        // rather than anything held in memory.
        CardInfo card = new CardInfo(RuntimeEnvironment.getApplication(), Context.MODE_PRIVATE);
        card.getAll();
        return card;
    }

    private static SharedPreferences stackPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static EditTextPreference field(BasePrefsWizard wizard, String key) {
        return (EditTextPreference) wizard.findPreference(key);
    }

    private static CheckBoxPreference box(BasePrefsWizard wizard, String key) {
        return (CheckBoxPreference) wizard.findPreference(key);
    }

    /**
     * A plain String title is not Spanned, so a title that checkField has reset counts as
     * unmarked.
     */
    private static boolean marked(EditTextPreference pref) {
        CharSequence title = pref.getTitle();
        return title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class).length > 0;
    }

    private static AlertDialog dialog() {
        // Gives null when no dialog was shown, so tests call it only where a dialog is expected.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void firstOpenShowsTheEmptyForm() {
        // With no SIM number and no stored card, the key_phone and key_dial_method preferences are
        // absent.
        BasePrefsWizard wizard = launch(null);
        assertEquals("", field(wizard, "key_card_sn").getText());
        assertEquals("", field(wizard, "key_card_id").getText());
        assertNull(wizard.findPreference("key_phone"));
        assertNull(wizard.findPreference("key_dial_method"));
        // The version text is expected to end with Build.CPU_ABI.
        assertEquals("1.4_r4_" + Build.CPU_ABI, field(wizard, "key_app_version").getText());
        assertEquals(wizard.getString(R.string.w_card_sn_desc), field(wizard, "key_card_sn").getSummary());
        assertEquals(wizard.getString(R.string.w_card_id_desc), field(wizard, "key_card_id").getSummary());
        set(wizard, "key_card_sn", "A1");
        // The summary follows the typed text through the change listener registered in onCreate.
        assertEquals("A1", field(wizard, "key_card_sn").getSummary());
    }

    @Test
    public void storedCardFillsTheFormAndOffersTheSimNumber() {
        save(null, "A00000000001", "1111");
        // A stored card plus a SIM number of this form shows the dial method and prefills the
        // phone number from the SIM, leaving it editable.
        BasePrefsWizard wizard = launch("09087654321");
        assertEquals("A00000000001", field(wizard, "key_card_sn").getText());
        assertEquals("1111", field(wizard, "key_card_id").getText());
        assertNotNull(wizard.findPreference("key_dial_method"));
        assertEquals("09087654321", field(wizard, "key_phone_number").getText());
        assertTrue(box(wizard, "key_number_display").isEnabled());
        // A SIM number of this other form hides key_phone, even with a card stored.
        assertNull(launch("0312345678").findPreference("key_phone"));
    }

    @Test
    public void storedNumbersAreShownLockedAndCardsWithoutDnsHideTheDialMethod() {
        save(null, "B00000000002", "2222");
        BasePrefsWizard wizard = launch(null);
        // The number the service already holds for this card is shown checked and locked.
        assertEquals("05012340002", field(wizard, "key_phone_number").getText());
        assertTrue(box(wizard, "key_number_display").isChecked());
        assertFalse(box(wizard, "key_number_display").isEnabled());
        // A card with no DN entries keeps the dial method hidden.
        assertNull(wizard.findPreference("key_dial_method"));

        save(null, "C00000000003", "3333");
        wizard = launch(null);
        assertEquals("09011112222", field(wizard, "key_phone_number").getText());
        assertTrue(box(wizard, "key_number_display").isChecked());
        assertNull(wizard.findPreference("key_dial_method"));
    }

    @Test
    public void saveWithEmptyFieldsIsRefusedAndMarksThem() {
        BasePrefsWizard wizard = launch(null);
        // canSave fails first, so authCard is never reached: no request, toast or dialog, and
        // nothing is stored.
        press(wizard, "Save");
        assertTrue(marked(field(wizard, "key_card_sn")));
        assertTrue(marked(field(wizard, "key_card_id")));
        set(wizard, "key_card_sn", "A00000000001");
        press(wizard, "Save");
        // Filling one field clears only that field's mark on the next save.
        assertFalse(marked(field(wizard, "key_card_sn")));
        assertTrue(marked(field(wizard, "key_card_id")));
        assertFalse(wizard.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals("", storedCard().card_sn);
    }

    @Test
    public void saveWithGoodCardStoresItAndBuildsTheAccount() {
        BasePrefsWizard wizard = save(null, "A00000000001", "1111");
        assertTrue(ShadowToast.showedToast("Thank you for using NetCall."));
        assertTrue(wizard.isFinishing());
        CardInfo card = storedCard();
        assertEquals("A00000000001", card.card_sn);
        // The user name comes from the service's USER_ID, not from the serial that was typed.
        assertEquals("0312340001", card.user_name);
        assertEquals(1, card.update_count);
        assertEquals(2, card.dn_count);
        assertEquals("0033", card.card_prefix_dn);
        // The account id is a bracketed SIP URI built from the user name.
        assertEquals("<sip:0312340001@sip.cardservice.example>", wizard.account.acc_id);
        assertEquals("pwA1", wizard.account.data);
        // An empty reg_uri and 3600 here, against a set reg_uri and 360 for the 050 user id of the
        // next test, are what tell the two kinds of user id apart.
        assertEquals("", wizard.account.reg_uri);
        assertEquals(3600, wizard.account.reg_timeout);
        // These keys show that setDefaultParams ran, since they are in the default preferences
        // that PreferencesWrapper writes.
        assertEquals("3600", stackPrefs().getString("keep_alive_interval_wifi", null));
        assertFalse(stackPrefs().getBoolean("use_anyway_in", true));
        assertEquals("280", stackPrefs().getString("codec_nb_SILK/12000/1", null));
    }

    @Test
    public void userIdStarting050RegistersWithShortTimeouts() {
        BasePrefsWizard wizard = save(null, "B00000000002", "2222");
        assertEquals("sip:sip.cardservice.example", wizard.account.reg_uri);
        assertEquals(360, wizard.account.reg_timeout);
        assertEquals("180", stackPrefs().getString("keep_alive_interval_wifi", null));
        assertTrue(stackPrefs().getBoolean("use_anyway_in", false));
    }

    @Test
    public void saveWithWrongIdShowsAuthenticationFailure() {
        // A wrong id makes the service answer AUTH NO; the dialog repeats the serial and id, and
        // nothing is stored.
        BasePrefsWizard wizard = save(null, "A00000000001", "9999");
        assertEquals("Authentication failure", shadowOf(dialog()).getTitle());
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message.contains("SN: A00000000001\nID: 9999\n"));
        assertFalse(wizard.isFinishing());
        assertEquals("", storedCard().card_sn);
    }

    @Test
    public void failingServiceShowsFailureWithItsCode() {
        // A single space passes canSave, since only empty text counts as empty, and the service
        // refuses a blank serial with status 400.
        save(null, " ", "1111");
        assertEquals("FAILURE", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("(CODE:10011)"));
        // With the service stopped, the connection itself fails, and the dialog reports this with
        // a different code.
        CardService.stop();
        BasePrefsWizard wizard = save(null, "A00000000001", "1111");
        assertEquals("FAILURE", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("(CODE:10013)"));
        assertFalse(wizard.isFinishing());
        assertEquals("", storedCard().card_sn);
    }

    @Test
    public void numberRegistrationReplacesTheUserAndSkipsCardAuthentication() {
        save(null, "A00000000001", "1111");
        // number_display is checked next, so Save registers the SIM number instead of
        // authenticating the card.
        BasePrefsWizard wizard = launch("09087654321");
        set(wizard, "key_number_display", "true");
        press(wizard, "Save");
        assertTrue(ShadowToast.showedToast("REGISTERED: 09087654321"));
        assertTrue(wizard.isFinishing());
        CardInfo card = storedCard();
        assertEquals("09087654321", card.user_name);
        assertEquals("09087654321", card.phone_number);
        // On registration the service hands out a new random eight-digit password, which replaces
        // the card's own.
        assertNotEquals("pwA1", card.password);
        // The count is still 1 because no second authentication took place.
        assertEquals(1, card.update_count);
        assertEquals("09087654321", wizard.account.username);
    }

    @Test
    public void refusedNumberWarnsAndAuthenticatesTheCard() {
        save(null, "A00000000001", "1111");
        // This number is already held by another card, so the service answers DN NO.
        BasePrefsWizard wizard = launch("09011112222");
        set(wizard, "key_number_display", "true");
        press(wizard, "Save");
        assertTrue(ShadowToast.showedToast("WARNING: 09011112222 is not available."));
        assertTrue(wizard.isFinishing());
        // After the refusal the card was authenticated again, raising the service's count to 2,
        // and the card's own user id is kept.
        assertEquals(2, storedCard().update_count);
        assertEquals("0312340001", storedCard().user_name);
    }

    @Test
    public void dialMethodIsStoredOnSaveAndShownOnTheNextOpen() {
        save(null, "A00000000001", "1111");
        BasePrefsWizard wizard = launch(null);
        set(wizard, "key_dial_method_ip", "true");
        // Save stores the checked box in CardInfo, and the next launch shows it checked again.
        press(wizard, "Save");
        assertTrue(storedCard().getDialMethodIP());
        assertTrue(box(launch(null), "key_dial_method_ip").isChecked());
    }

    @Test
    public void balanceIsFetchedStoredAndShown() throws Exception {
        save(null, "A00000000001", "1111");
        CardInfo card = storedCard();
        // Blanking the stored balance means the 1500 found afterwards must have been fetched and
        // written back.
        card.card_balance = "";
        card.saveCardInfo();
        press(launch(null), "Balance");
        assertTrue(ShadowToast.showedToast("Balance: 1500"));
        assertEquals("1500", storedCard().card_balance);
        // A service that takes each connection and never answers: the request times out.
        CardService.stop();
        // Binds the service's own address and TLS context, so the wizard connects and completes
        // the handshake but then gets no reply for 20 seconds.
        try (ServerSocket silent = CardService.ssl.getServerSocketFactory().createServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture.runAsync(() -> {
                // The loop ends once try-with-resources closes the socket: accept then throws, the
                // error is swallowed, and isClosed is true.
                while (!silent.isClosed()) {
                    try (SSLSocket client = (SSLSocket) silent.accept()) {
                        client.startHandshake();
                        Thread.sleep(20000);
                    } catch (Exception e) {
                    }
                }
            });
            long start = System.currentTimeMillis();
            press(launch(null), "Balance");
            // A failed fetch still shows the toast, with nothing after the label.
            assertTrue(ShadowToast.showedToast("Balance: "));
            // The wizard must give up well before the silent server's 20-second sleep ends.
            assertTrue(System.currentTimeMillis() - start < 15000);
        }
    }

    @Test
    public void deleteCardShowsTheEmptyFormAgain() {
        save(null, "A00000000001", "1111");
        BasePrefsWizard wizard = launch(null);
        press(wizard, "Delete card");
        assertEquals("", storedCard().card_sn);
        assertEquals("", field(wizard, "key_card_sn").getText());
        // Deleting rebuilds the form from the cleared card, which hides the dial method again.
        assertNull(wizard.findPreference("key_dial_method"));
    }

    @Test
    public void encodeUserEscapesWhatAUserPartMayNotHold() {
        // The space, '@', '%' and the two UTF-8 bytes of é are escaped, while the punctuation that
        // the user part allows is kept.
        assertEquals("a%20b%40c%25d-_.!~*'()&=+$,;?/%C3%A9", SipUri.encodeUser("a b@c%d-_.!~*'()&=+$,;?/\u00e9"));
    }
}
