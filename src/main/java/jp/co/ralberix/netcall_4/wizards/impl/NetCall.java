/*
 * Runs the account wizard for a card-based SIP service: it shows and checks card serial and ID
 * fields, authenticates them against an HTTPS service, and saves the returned SIP credentials and
 * server through CardInfo. fillLayout binds the preference fields and shows or hides categories
 * based on what CardInfo already holds, so it must run before canSave or authCard, which read
 * those fields. authCard can first register a phone number (registNumber) and otherwise
 * authenticates the card; buildAccount and setDefaultParams later read the saved CardInfo. Every
 * HTTP call blocks the calling thread, with StrictMode relaxed for it.
 */
package jp.co.ralberix.netcall_4.wizards.impl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import jp.co.ralberix.netcall_4.R;
import jp.co.ralberix.netcall_4.api.SipProfile;
import jp.co.ralberix.netcall_4.api.SipUri;
import jp.co.ralberix.netcall_4.utils.Compatibility;
import jp.co.ralberix.netcall_4.utils.CustomDistribution;
import jp.co.ralberix.netcall_4.utils.Log;
import jp.co.ralberix.netcall_4.utils.PreferencesProviderWrapper;
import jp.co.ralberix.netcall_4.utils.PreferencesWrapper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NetCall extends BaseImplementation {
	/**
	 * Log tag used only when a server answers with a status other than 200; every other log line
	 * here uses a separate literal tag.
	 */
	private static final String THIS_FILE = "NETCALL";
	
    /**
     * Keys passed to findPreference in bindFields; the same keys index SUMMARIES, so a key added
     * here needs an entry there to get a default summary.
     */
    private static final String S_APP_VERSION = "key_app_version";
    private static final String S_CARD_SN = "key_card_sn";
    private static final String S_CARD_ID = "key_card_id";
    private static final String S_PHONE_NUMBER = "key_phone_number";
    private static final String S_NUMBER_DISPLAY = "key_number_display";
    private static final String S_DIAL_METHOD_IP = "key_dial_method_ip";

    /**
     * Applied as LengthFilter limits in bindFields, so characters typed past the 12th are dropped
     * as they are entered.
     */
    private static final int MAX_LEN_CARD_SN = 12;
    private static final int MAX_LEN_CARD_ID = 12;
    private static final int MAX_LEN_PHONE_NUMBER = 12;
    
    protected String getDefaultName() {
        return "NetCall";
    }
    
    /**
     * Maps each preference key to a string resource for getDefaultFieldSummary. The double-brace
     * initializer builds an anonymous HashMap subclass, which is why it declares a
     * serialVersionUID.
     */
    private static HashMap<String, Integer> SUMMARIES = new HashMap<String, Integer>() {private static final long serialVersionUID = -5743705263738203615L;{
        put(S_APP_VERSION, R.string.w_app_version_desc );
        put(S_CARD_SN, R.string.w_card_sn_desc);
        put(S_CARD_ID, R.string.w_card_id_desc);
        put(S_PHONE_NUMBER, R.string.w_phone_number_desc);
        put(S_NUMBER_DISPLAY, R.string.w_number_display_desc);
        put(S_DIAL_METHOD_IP, R.string.w_dial_method_ip_desc);
    }};

    /**
     * Set by bindFields, called from fillLayout; until then they are null, and canSave and
     * authCard dereference them.
     */
    protected EditTextPreference appVersion;
    protected EditTextPreference cardSN;
    protected EditTextPreference cardID;
    protected EditTextPreference phoneNumber;
    protected CheckBoxPreference numberDisplay;
    protected CheckBoxPreference dialMethodIP;

    /**
     * findPreference may return null for any key, so input filters are attached only to fields
     * that were found; the checkbox fields get no filter.
     */
    private void bindFields() {
        appVersion = (EditTextPreference) findPreference(S_APP_VERSION);

        cardSN = (EditTextPreference) findPreference(S_CARD_SN);
        if (cardSN != null) {
            // Filters run in array order, so text is upper-cased before the length cut: typing
            // "ab12" stores "AB12", and a 13th character is rejected.
            cardSN.getEditText().setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_LEN_CARD_SN) });
        }
        cardID = (EditTextPreference) findPreference(S_CARD_ID);
        if (cardID != null) {
            cardID.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LEN_CARD_ID) });
        }
        phoneNumber = (EditTextPreference) findPreference(S_PHONE_NUMBER);
        if(phoneNumber != null) {
            phoneNumber.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LEN_PHONE_NUMBER) });
        }
        numberDisplay = (CheckBoxPreference) findPreference(S_NUMBER_DISPLAY);
        
        dialMethodIP = (CheckBoxPreference) findPreference(S_DIAL_METHOD_IP);
    }

    
    @Override
    public void fillLayout(final SipProfile account) {
        // Fields must be bound before any of them is filled below.
        bindFields();
        PreferenceScreen preferenceScreen = parent.getPreferenceScreen();

        PreferenceCategory prefKeyPhone = (PreferenceCategory) findPreference("key_phone");
        PreferenceCategory prefKeyDialMethod = (PreferenceCategory) findPreference("key_dial_method");

        // A fresh CardInfo over private storage; getAll loads the saved card values (serial, ID,
        // DN data, phone number) that decide which categories remain.
        CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);
        myCard.getAll();
        cardSN.setText(myCard.card_sn);
        cardID.setText(myCard.card_id);

        dialMethodIP.setChecked(myCard.getDialMethodIP());

        // TextUtils.isEmpty treats null and "" alike, so a card missing either the serial or the
        // ID counts as not yet set up.
        boolean isFirstTime = (TextUtils.isEmpty(myCard.card_sn) || TextUtils.isEmpty(myCard.card_id)) ? true : false;

        // Before any card is authenticated, the phone-number and dial-method categories are
        // removed from the screen and their controls disabled.
        if(isFirstTime == true) {
            phoneNumber.setEnabled(false);
            numberDisplay.setEnabled(false);

            if (preferenceScreen != null && prefKeyPhone != null)  preferenceScreen.removePreference(prefKeyPhone);
            if (preferenceScreen != null && prefKeyDialMethod != null) preferenceScreen.removePreference(prefKeyDialMethod);
        }else{
            // With no DN entries, or the stored DN equal to "000000", the dial-method category is
            // removed while the phone category stays.
            if((myCard.dn_count == 0) || (myCard.card_dn.equals("000000"))) {
                if (preferenceScreen != null && prefKeyDialMethod != null) preferenceScreen.removePreference(prefKeyDialMethod);
            }
            
            String sNumber;
            // Reads the number saved by registNumber or by authCard's PHONE_NUMBER; the default ""
            // falls through to the device-number branch.
            String sPhoneNumber = myCard.get("PHONE_NUMBER","");
            // The length test runs first and guards subSequence(0,3): "05012345678" (11 chars,
            // prefix "050") locks the field and forces number display on; "050" alone fails the
            // length test.
            if((sPhoneNumber.length() > 8) && (sPhoneNumber.subSequence(0,3).equals("050"))) {
                phoneNumber.setEnabled(false);
                numberDisplay.setEnabled(false);
                numberDisplay.setChecked(true);
                numberDisplay.setSelectable(false);
                if (prefKeyPhone != null) prefKeyPhone.setShouldDisableView(true);
                sNumber = sPhoneNumber;
            } else if (sPhoneNumber.startsWith("090")||
                       sPhoneNumber.startsWith("080")||
                       sPhoneNumber.startsWith("070")) {
                // A saved number starting 090, 080 or 070 is locked the same way as the 050 case,
                // and shown unchanged.
                phoneNumber.setEnabled(false);
                numberDisplay.setEnabled(false);
                numberDisplay.setChecked(true);
                numberDisplay.setSelectable(false);
                if (prefKeyPhone != null) prefKeyPhone.setShouldDisableView(true);
                sNumber = sPhoneNumber;
            } else {
                // Falls back to the SIM line number from TelephonyManager, which can be null or
                // empty, hence the null test below.
                sNumber = getPhoneNumber();
                // A device number of 10 or 11 characters with one of the three prefixes, e.g.
                // "09012345678", leaves the number-display box for the user to tick; authCard then
                // registers it if ticked.
                if((sNumber != null) && 
                  ((sNumber.length() == 10) ||(sNumber.length() == 11)) && 
                  (sNumber.subSequence(0,3).equals("090") ||
                   sNumber.subSequence(0,3).equals("080")||
                   sNumber.subSequence(0,3).equals("070"))){
                    phoneNumber.setEnabled(false);
                    numberDisplay.setEnabled(true);
                    numberDisplay.setSelectable(true);
                }else{
                    // Any other device number, including null, clears the number, unticks and
                    // disables number display, and removes the phone category.
                    phoneNumber.setEnabled(false);
                    numberDisplay.setEnabled(false);
                    numberDisplay.setChecked(false);
                    numberDisplay.setSelectable(false);
                    sNumber = "";
                    if (preferenceScreen != null && prefKeyPhone != null) preferenceScreen.removePreference(prefKeyPhone);
                }
            }
            // This text is what authCard passes to registNumber.
            phoneNumber.setText(sNumber);
        }

        // App Information
        PreferenceCategory appInfo = (PreferenceCategory) findPreference("key_app_information");
        // The app-information category is display-only; the version field below is disabled and
        // not selectable.
        if (appInfo != null) appInfo.setShouldDisableView(true);

        appVersion.setEnabled(false);
        appVersion.setSelectable(false);
        
        // Builds the shown version: versionName "1.2", versionCode 34 and ABI "armeabi-v7a" give
        // "1.2_r34_armeabi-v7a"; with no ABI it is "1.2_r34".
        PackageInfo pinfo = PreferencesProviderWrapper.getCurrentPackageInfos(parent.getApplicationContext());
        String sVer = pinfo.versionName;
        sVer += "_r" + pinfo.versionCode;

        String abi = Compatibility.getCpuAbi();
        if (!TextUtils.isEmpty(abi)) {
            appVersion.setText(sVer + "_" + abi);
        } else {
            appVersion.setText(sVer);
        }

        // In admin mode the serial and ID fields are blanked after loading, so the stored card is
        // not shown.
        if (CustomDistribution.isAdminMode()) {
            cardSN.setText("");
            cardID.setText("");
        }
    }

    @Override
    public void updateDescriptions() {
        // Only the four text fields get summaries; the two checkboxes keep theirs.
        setStringFieldSummary(S_APP_VERSION);
        setStringFieldSummary(S_CARD_SN);
        setStringFieldSummary(S_CARD_ID);
        setStringFieldSummary(S_PHONE_NUMBER);
    }
    
    @Override
    public String getDefaultFieldSummary(String fieldName) {
        // A key missing from SUMMARIES yields an empty summary rather than a lookup failure.
        Integer res = SUMMARIES.get(fieldName);
        return res != null ? parent.getString(res) : "";
    }
    
    @Override
    public boolean canSave() {
        // Check that's ok
        boolean isValid = true;

        // &= does not short-circuit, so checkField runs on both fields even when the serial is
        // empty; the result is true only if neither is empty.
        isValid &= checkField(cardSN, isEmpty(cardSN));
        isValid &= checkField(cardID, isEmpty(cardID));

        return isValid;
    }
    
    public String getPhoneNumber() {
        // Requires phone-state access on the device; getLine1Number may return null when the SIM
        // does not expose its number.
        TelephonyManager tm = (TelephonyManager) parent.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    public String getDeviceID() {
        // Sent as device_id in the auth and registration requests; encodeParam sends a null value
        // as the text "null".
        TelephonyManager tm = (TelephonyManager) parent.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    @Override
    public SipProfile buildAccount(SipProfile account) {
        // Reads the credentials saved by authCard or registNumber; user_name and password come
        // from that storage.
        CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);
        myCard.getAll();
        myCard.print("buildAccount()");

        account.display_name = "NetCall";
        // Account id takes the form "<sip:USER@SERVER>", with the trimmed user name SIP-escaped by
        // SipUri.encodeUser and the server taken as stored.
        account.acc_id = "<sip:" + SipUri.encodeUser(myCard.user_name.trim()) + "@" + myCard.server + ">";
        String regUri = "sip:" + myCard.server;
        account.proxies = new String[] { regUri };
        // Same test as setDefaultParams: a user name such as "05012345678" registers with the
        // server and refreshes every 360 s; any other user name gets an empty registration URI,
        // while the 3600 timeout is still set.
        if((myCard.user_name.length() > 8) && (myCard.user_name.subSequence(0,3).equals("050"))) {
            account.reg_uri = regUri;
            account.reg_timeout = 360;
        }else{
            account.reg_uri = "";
            account.reg_timeout = 3600;
        }
        account.reg_delay_before_refresh = -1;
        account.allow_contact_rewrite = true;
        account.allow_via_rewrite = false;
        account.contact_rewrite_method = 2;
        account.proxies = new String[] { regUri };
        account.realm = "*";
        // Digest credentials use the trimmed user name, matching the one in acc_id, with the
        // stored password as the secret.
        account.username = myCard.user_name.trim();
        account.data = myCard.password;
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 1;
        account.mwi_enabled = false;

        return account;
    }
    
    // Delete current Card
    @Override
    public boolean deleteCard() {
        CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);
        // Result is whatever initCardInfo reports for resetting the stored card.
        return myCard.initCardInfo();        
    }

    // Register number if requested, otherwise authenticate card
    @Override
    public boolean authCard() {
        // Starts by assuming card authentication is needed; a successful number registration
        // clears the flag.
        boolean fNeedAuthCard = true;
        // Registration is attempted only when fillLayout left number display enabled and the user
        // ticked it; it sends the card serial and the shown phone number.
        if (numberDisplay.isEnabled()) {
            if (numberDisplay.isChecked()) {
                if (registNumber(cardSN.getText(), phoneNumber.getText())) {
                    fNeedAuthCard = false;
                }
            }
        }
        
        // The dial-method choice is written straight to storage whenever its checkbox is enabled,
        // before and regardless of the authentication outcome.
        if(dialMethodIP.isEnabled()){
            if(dialMethodIP.isChecked() == true)
                showToast("dialMethodIP = TRUE", Toast.LENGTH_SHORT);
            else showToast("dialMethodIP = FALSE", Toast.LENGTH_SHORT);
            
            CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);
            myCard.setDialMethodIP(dialMethodIP.isChecked());
        }

        // When registration succeeded, card authentication is skipped and true is returned;
        // otherwise the result comes from the network authentication.
        return fNeedAuthCard ? authCard(cardSN.getText(), cardID.getText()) : true;
    }

    /**
     * `duration` is passed straight to `Toast`: `LENGTH_SHORT` or `LENGTH_LONG`.
     */
    private void showToast(String msg, int duration){
        if (parent != null) Toast.makeText(parent.getApplicationContext(), msg, duration).show();
    }

    private void showAdminToast(String msg){
        if ((parent != null) && CustomDistribution.isAdminMode()) Toast.makeText(parent.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * String.valueOf turns null into "null" before encoding, and spaces become "+": "AB 12" is
     * sent as "AB+12". UTF-8 is always supported, so the unencoded fallback is not expected to
     * run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    // Authentication
    public boolean authCard(String card_sn, String card_id){
        // True only after an AUTH = YES reply whose data is saved; each failure shows a dialog
        // before returning false.
        boolean fResultAuth = false;
        boolean bResultAuth_NO = false; // set when the server answers AUTH = NO
        // Holds the error code for the last failure; it is appended to the network-failure dialog.
        String  sResultAuth = "";

        // STRICT_MODE
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // `permitAll` lifts StrictMode checks on the calling thread so the blocking HTTP call
            // below is not flagged. It applies only after Gingerbread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        // iTry starts at 1 and the loop stops before 2, so exactly one request is made; break
        // exits early on success or a DN parse error.
        for(int iTry=1; iTry < 2; iTry++) {
          // Reset on each pass so the dialog choice reflects only the last reply.
          bResultAuth_NO = false;
          
          String uri;
          if(iTry == 0){
            uri = "https://www.cardservice.example/cbj/smartphone/cb05n/auth.jsp?serial=" + encodeParam(card_sn)
                + "&pin=" + encodeParam(card_id) + 
                "&agency=99999" +
                "&device_id=" + encodeParam(getDeviceID()) +
                "&token=" +
                "&device_type=A" +
                "&phone_number=" + encodeParam(getPhoneNumber());
          }else{
            // Query built from the encoded serial, PIN and device ID, with an empty token;
            // device_type is fixed.
            uri = "https://www.cardservice.example/cbj/smartphone/ice/ice_auth_2.jsp?serial=" + encodeParam(card_sn)
                + "&pin=" + encodeParam(card_id) + 
                "&device_id=" + encodeParam(getDeviceID()) +
                "&token=" +
                "&device_type=A";               
          }

          // The PIN is masked by replacing its encoded query part: pin "1234" logs as "&pin=****".
          Log.i("TARO_NETCALL", uri.replace("&pin=" + encodeParam(card_id), "&pin=****"));

          // Time out set
          HttpParams params = new BasicHttpParams();
          // Connection setup is capped at 6 s and each read at 8 s.
          HttpConnectionParams.setConnectionTimeout(params, 6000); // 6 sec
          HttpConnectionParams.setSoTimeout(params, 8000); // 8 sec

          // A new client for each request; the finally block shuts its connection manager down on
          // every outcome.
          HttpClient updateHttpClient = new DefaultHttpClient();
          HttpUriRequest updateReq = new HttpGet(uri);
          updateReq.setParams(params);
          updateReq.addHeader("Cache-Control", "no-cache");

          try {
            String content= "{}";
            HttpResponse updateResponse = updateHttpClient.execute(updateReq);
            int updateServerResponse = updateResponse.getStatusLine().getStatusCode();

            // Only a 200 reply is read; any other status records code 10011 and shows a toast.
            if (updateServerResponse == HttpURLConnection.HTTP_OK) {
                HttpEntity updateResponseEntity = updateResponse.getEntity();
                // Lines are joined with no separator, which leaves a JSON body parseable because
                // newlines are only whitespace in it.
                BufferedReader   upLineReader = new BufferedReader(new InputStreamReader(updateResponseEntity.getContent()), 2048);
                StringBuffer upBuf = new StringBuffer();

                String upLine = null;
                while ((upLine = upLineReader.readLine()) != null) {
                    upBuf.append(upLine);
                }
                upLineReader.close();
                content = upBuf.toString();

                try {
                    JSONObject mainJSONObject = new JSONObject(content);
                    // getString throws JSONException when AUTH is absent or the body is not JSON;
                    // that lands in the 10010 handler.
                    String sAuth = mainJSONObject.getString("AUTH");
                    if (sAuth.equals("YES")) {
                        // Every field below is required: a missing key throws JSONException to the
                        // 10010 handler, so nothing is saved unless all are present.
                        CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);

                        myCard.user_name = mainJSONObject.getString("USER_ID");
                        myCard.update_count = Integer.parseInt(mainJSONObject.getString("UPDATE_COUNT"));
                        myCard.server = mainJSONObject.getString("SERVER");
                        myCard.password = mainJSONObject.getString("USER_PWD");
                        myCard.card_dn = mainJSONObject.getString("IPPHONE_DN");
                        myCard.dn_count = Integer.parseInt(mainJSONObject.getString("DN_COUNT"));
                        myCard.service = mainJSONObject.getString("SERVICE");
                        myCard.phone_number = mainJSONObject.getString("PHONE_NUMBER");
                        myCard.card_balance = mainJSONObject.getString("AMOUNT");
                        // Serial and ID are stored as entered, so fillLayout shows them next time
                        // and treats the card as set up.
                        myCard.card_sn = card_sn;
                        myCard.card_id = card_id;
                        myCard.get_balance_available = true;
                        
                        String sPrefixDN = "";
                        String sPrefixDNSort = "";
                        try {
                            // Only the first DN entry is used; an empty array leaves both prefixes
                            // as "". A missing DN key or entry field records 10014 and breaks out
                            // without saving.
                            JSONArray arrayDN = mainJSONObject.getJSONArray("DN");
                            if(arrayDN.length() > 0){
                                JSONObject dnList = arrayDN.getJSONObject(0);
                                sPrefixDN = dnList.getString("DN_NUMBER");
                                // Return value unused: reading it makes a missing DISPLAY_NAME
                                // raise the 10014 error.
                                dnList.getString("DISPLAY_NAME");
                                sPrefixDNSort = dnList.getString("SORT");
                            }
                        } catch (JSONException e) {          // ERROR
                            sResultAuth = "(CODE:10014)";
                            Log.e("TARO_NETCALL", "ERROR: authCard(DN), JSONException:" + e.toString());
                            showToast("ERROR: DN is not available (code=10014)", Toast.LENGTH_SHORT);
                            break;
                        }
                        myCard.card_prefix_dn = sPrefixDN;
                        myCard.card_prefix_dn_sort = sPrefixDNSort;
                        
                        // Carries the dial-method value returned by getDialMethodIP into the
                        // record before saveCardInfo writes the whole card.
                        myCard.dial_method_ip = myCard.getDialMethodIP();
                        myCard.saveCardInfo();

                        myCard.print("authCard()");

                        fResultAuth = true;
                        showToast("Thank you for using NetCall.", Toast.LENGTH_SHORT);           
                        break;
                    } else {                // AUTH = NO
                        // Any AUTH value other than "YES" counts as rejected credentials and
                        // selects the invalid-input dialog after the loop.
                        bResultAuth_NO = true;
                        Log.e("TARO_NETCALL", "ERROR: AUTH = NO");
                    }
                } catch (JSONException e) {          // ERROR
                    sResultAuth = "(CODE:10010)";
                    Log.e("TARO_NETCALL", "ERROR: authCard(), JSONException:" + e.toString());
                    showToast("ERROR: Network is not available (code=10010)", Toast.LENGTH_SHORT);
                }

            }else{
                sResultAuth = "(CODE:10011)";
                Log.e(THIS_FILE, "ERROR: authCard(), HttpClient.excute() = " + updateServerResponse);
                showToast("ERROR: Network is not available (code=10011)", Toast.LENGTH_LONG);
            }
          } catch (ClientProtocolException cpe) {
            sResultAuth = "(CODE:10012)";
            Log.e("TARO_NETCALL", "ERROR: authCard(), ClientProtocolException:" + cpe.toString());
            showToast("ERROR: Network is not available (code=10012)", Toast.LENGTH_LONG);
          } catch (IOException ioe) {
            sResultAuth = "(CODE:10013)";            
            Log.e("TARO_NETCALL", "ERROR: authCard(), IOException:" + ioe.toString());
            showToast("ERROR: Network is not available (code=10013)", Toast.LENGTH_LONG);
          } finally {
            // Runs after success, break and every caught failure alike.
            updateHttpClient.getConnectionManager().shutdown();
          }

        }

        Log.i("TARO_NETCALL", "authCard(SN:" + card_sn + ")=" + fResultAuth); 

        // A rejected card shows the entered serial and ID; every other failure shows the network
        // dialog.
        if (!fResultAuth) {
            if(bResultAuth_NO){
                    // parent serves as the dialog's context, so it must be able to host a window.
                    new AlertDialog.Builder(parent)
                            .setTitle("Authentication failure")
                            .setMessage("Below information you entered is invalid.\n" +
                            "SN: " + card_sn + "\n" +
                            "ID: " + card_id + "\n" +
                            "Please check the instructions and try again.")
                            .setNeutralButton("close",
                                new DialogInterface.OnClickListener() {                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }else{
                String sMsg = "Please check your network and try again.";
                // A code is appended when one was recorded, e.g. "...try again.\n(CODE:10013)".
                if((sResultAuth != null) && (sResultAuth.length() > 0)) {
                    sMsg += "\n" + sResultAuth;
                }
                new AlertDialog.Builder(parent)
                        .setTitle("FAILURE")
                        .setMessage(sMsg)
                        .setNeutralButton("close",
                                new DialogInterface.OnClickListener() {                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        }

        return fResultAuth;
    }

    // Get Balance
    @Override
    public String getBalance(){
        CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);
        // Uses the serial saved under CARD_SN; with none saved, "" is sent as the serial.
        return getBalance(myCard.get("CARD_SN",""));
    }
    
    public String getBalance(String sn){
        // Returned as "" when the request, status or JSON fails; callers get no other error
        // signal.
        String sRetAmount = "";
        
        // STRICT_MODE
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The serial is the only parameter; the full URI is logged.
        String uri = "https://www.cardservice.example/cbj/smartphone/cb05n/amount_2.jsp?serial=" + encodeParam(sn);  

        Log.i("TARO_NETCALL", uri);

        // Time out set
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 6000); // 6 sec
        HttpConnectionParams.setSoTimeout(params, 8000); // 8 sec

        HttpClient updateHttpClient = new DefaultHttpClient();
        HttpUriRequest updateReq = new HttpGet(uri);
        updateReq.setParams(params);
        updateReq.addHeader("Cache-Control", "no-cache");

        try {
            String content = "{}";
            HttpResponse updateResponse = updateHttpClient.execute(updateReq);
            int updateServerResponse = updateResponse.getStatusLine().getStatusCode();
            // Status, network and JSON failures are logged only, with no toast, unlike authCard.
            if (updateServerResponse == HttpURLConnection.HTTP_OK) {
                HttpEntity updateResponseEntity = updateResponse.getEntity();
                BufferedReader   upLineReader = new BufferedReader(new InputStreamReader(updateResponseEntity.getContent()), 2048);
                StringBuffer upBuf = new StringBuffer();

                String upLine = null;
                while ((upLine = upLineReader.readLine()) != null) {
                    upBuf.append(upLine);
                }
                upLineReader.close();
                content = upBuf.toString();
                
                try {
                    JSONObject mainJSONObject = new JSONObject(content);
                    // The balance is returned as the server's text, not parsed as a number.
                    sRetAmount = mainJSONObject.getString("AMOUNT");
                    
                    CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);
                    // The fetched balance is also stored under CARD_BALANCE for later reads.
                    myCard.put("CARD_BALANCE", sRetAmount);
                    
                } catch (JSONException e) {
                    Log.e("TARO_NETCALL", "ERROR: getBalance(), JSONException:" + e.toString());
                }
            }else{
                Log.e(THIS_FILE, "ERROR: getBalance(), HttpClient.excute() = " + updateServerResponse);
            }
        } catch (ClientProtocolException cpe) {
            Log.e("TARO_NETCALL", "ERROR: getBalance(), ClientProtocolException:" + cpe.toString());
        } catch (IOException ioe) {
            Log.e("TARO_NETCALL", "ERROR: getBalance(), IOException:" + ioe.toString());
        } finally {
            updateHttpClient.getConnectionManager().shutdown();
        }

        return sRetAmount;
    }

    // Number registration
    public boolean registNumber(String sn, String sNumber){
        // True only when the server answers DN = "YES"; each failure path shows a toast with its
        // own code.
        boolean bRet = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Read once and reused in the query.
        String deviceId = getDeviceID();

        String uri = "https://www.cardservice.example/cbj/smartphone/ice/ice_regist.jsp?phone_number=" + encodeParam(sNumber) +
                "&device_id=" + encodeParam(deviceId) +
                "&token=" +
                "&serial=" + encodeParam(sn) +
                "&device_type=A";

        Log.i("TARO_NETCALL", uri);

        // Time out set
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 6000); // 6 sec
        HttpConnectionParams.setSoTimeout(params, 8000); // 8 sec

        HttpClient updateHttpClient = new DefaultHttpClient();
        HttpUriRequest updateReq = new HttpGet(uri);
        updateReq.setParams(params);
        updateReq.addHeader("Cache-Control", "no-cache");

        try {
            String content = "{}";
            HttpResponse updateResponse = updateHttpClient.execute(updateReq);
            int updateServerResponse = updateResponse.getStatusLine().getStatusCode();
            
            if (updateServerResponse == HttpURLConnection.HTTP_OK) {
                HttpEntity updateResponseEntity = updateResponse.getEntity();
                BufferedReader   upLineReader = new BufferedReader(new InputStreamReader(updateResponseEntity.getContent()), 2048);
                StringBuffer upBuf = new StringBuffer();

                String upLine = null;
                while ((upLine = upLineReader.readLine()) != null) {
                    upBuf.append(upLine);
                }
                upLineReader.close();
                content = upBuf.toString();

                try {
                    JSONObject mainJSONObject = new JSONObject(content);
                    String DN = mainJSONObject.getString("DN");
                    // Any DN value other than "YES" warns that the number is unavailable and
                    // returns false.
                    if (DN.equals("YES")) {
                        bRet = true;
                        
                        // Shown centered and long, unlike the other toasts, which use showToast.
                        Toast toast = Toast.makeText(parent.getBaseContext(), "REGISTERED: " + sNumber, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        
                        String sPassword = mainJSONObject.getString("PASSWD");
                        Log.i("TARO_NETCALL", "ice_regist: DN=" + DN);

                        CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);

                        // The number becomes the SIP user name, so buildAccount and
                        // setDefaultParams apply their 050-prefix test to it; the password goes
                        // under the key "PASSWARD" as written.
                        myCard.put("USER_NAME", sNumber);
                        myCard.put("PASSWARD", sPassword);
                        myCard.put("PHONE_NUMBER", sNumber);
                        myCard.print("registNumber()");
                    }else{
                        showToast("WARNING: " + sNumber + " is not available.", Toast.LENGTH_LONG);
                        Log.e("TARO_NETCALL", "ERROR: ice_regist: DN=" + DN);
                    }
                    
                } catch (JSONException e) {                 //ERROR
                    Log.e("TARO_NETCALL", "ERROR: registNumber(), JSONException:" + e.toString());
                    showToast("ERROR: Network is not available (code=10020)", Toast.LENGTH_SHORT);
                }

            }else{                                          //ERROR
                Log.e(THIS_FILE, "ERROR: registNumber(), HttpClient.excute() = " + updateServerResponse);
                showToast("ERROR: Network is not available (code=10021)", Toast.LENGTH_LONG);
            }
        } catch (ClientProtocolException cpe) {             //ERROR
            Log.e("TARO_NETCALL", "ERROR: registNumber(), ClientProtocolException:" + cpe.toString());
            showToast("ERROR: Network is not available (code=10022)", Toast.LENGTH_LONG);
        } catch (IOException ioe) {                         //ERROR
            Log.e("TARO_NETCALL", "ERROR: registNumber(), IOException:" + ioe.toString());
            showToast("ERROR: Network is not available (code=10023)", Toast.LENGTH_LONG);
        } finally {
            updateHttpClient.getConnectionManager().shutdown();
        }

        return bRet;
    }

    @Override
    public int getBasePreferenceResource() {
        // Preference layout whose keys bindFields and fillLayout look up.
        return R.xml.w_netcall_preferences;
    }

    @Override
    public boolean needRestart() {
        // Changes made by this wizard do not ask for a restart.
        return false;
    }

    @Override
    public void setDefaultParams(PreferencesWrapper prefs) {
        // Base defaults are applied first so the values below override them.
        super.setDefaultParams(prefs);
        String abi = Compatibility.getCpuAbi();
        if (!TextUtils.isEmpty(abi)) {
            if (!abi.equalsIgnoreCase("mips") && abi.equalsIgnoreCase("x86")) {


            }
            if (!abi.equalsIgnoreCase("armeabi-v7a") && abi.equalsIgnoreCase("x86")) {
                
            }
        }

        // Admin mode stores and applies log level 5; otherwise only level 1 is applied and the
        // stored preference is left unchanged.
        if (CustomDistribution.isAdminMode()) {
            prefs.setPreferenceStringValue("log_level", "5");
            Log.setLogLevel(5);
        } else {
            Log.setLogLevel(1);
        }
        prefs.setPreferenceBooleanValue("use_compact_form", false);
        prefs.setPreferenceBooleanValue("lock_wifi_perfs", true);

        // UDP only; TCP is turned off.
        prefs.setPreferenceBooleanValue("enable_udp", true);
        prefs.setPreferenceBooleanValue("enable_tcp", false);        
        prefs.setPreferenceStringValue("network_udp_transport_port", "0");      // Transport Port
        
        // Same user-name test as buildAccount: a 050 number longer than 8 characters gets route
        // polling, 180 s keep-alives and incoming calls on all networks; any other gets 3600 s
        // keep-alives and incoming calls off.
        CardInfo myCard = new CardInfo(parent.getBaseContext(), Context.MODE_PRIVATE);
        myCard.getAll();
        if((myCard.user_name.length() > 8) && (myCard.user_name.subSequence(0,3).equals("050"))) {
            prefs.setPreferenceStringValue("network_route_polling", "1");

            prefs.setPreferenceStringValue("keep_alive_interval_wifi", "180");
            prefs.setPreferenceStringValue("keep_alive_interval_mobile", "180");	
            prefs.setPreferenceBooleanValue("enable_dns_srv", false);
            prefs.setPreferenceBooleanValue("force_no_update", true);

            prefs.setPreferenceBooleanValue("use_anyway_out", true);
            prefs.setPreferenceBooleanValue("use_anyway_in", true);
            prefs.setPreferenceBooleanValue("use_wifi_in", true);
            prefs.setPreferenceBooleanValue("use_3g_in", true);
            prefs.setPreferenceBooleanValue("use_gprs_in", true);
            prefs.setPreferenceBooleanValue("use_edge_in", true);
        } else {
            prefs.setPreferenceStringValue("network_route_polling", "0");

            prefs.setPreferenceStringValue("keep_alive_interval_wifi", "3600");
            prefs.setPreferenceStringValue("keep_alive_interval_mobile", "3600");
            prefs.setPreferenceBooleanValue("enable_dns_srv", false);
            prefs.setPreferenceBooleanValue("force_no_update", false);
            
            prefs.setPreferenceBooleanValue("use_anyway_out", true);
            prefs.setPreferenceBooleanValue("use_anyway_in", false);
            prefs.setPreferenceBooleanValue("use_wifi_in", false);
            prefs.setPreferenceBooleanValue("use_3g_in", false);
            prefs.setPreferenceBooleanValue("use_gprs_in", false);
            prefs.setPreferenceBooleanValue("use_edge_in", false);
        }

        // Outgoing calls are allowed on every network type in both cases.
        prefs.setPreferenceBooleanValue("use_wifi_out", true);
        prefs.setPreferenceBooleanValue("use_3g_out", true);
        prefs.setPreferenceBooleanValue("use_gprs_out", true);
        prefs.setPreferenceBooleanValue("use_edge_out", true);

        prefs.setPreferenceStringValue("snd_clock_rate", "0");

        // CodecPrority setting
        prefs.setCodecPriority("G729/8000/1", "wb", "0");
        prefs.setCodecPriority("SILK/12000/1", "wb", "280");
        prefs.setCodecPriority("PCMU/8000/1", "wb", "0");
        prefs.setCodecPriority("PCMA/8000/1", "wb", "0");
        prefs.setCodecPriority("SILK/8000/1", "wb", "0");
        prefs.setCodecPriority("SILK/16000/1", "wb", "0");
        prefs.setCodecPriority("G722/16000/1", "wb", "0");
        prefs.setCodecPriority("G729/8000/1", "wb", "0");
        prefs.setCodecPriority("iLBC/8000/1", "wb", "0");
        prefs.setCodecPriority("speex/8000/1", "wb", "0");
        prefs.setCodecPriority("speex/16000/1", "wb", "0");
        prefs.setCodecPriority("speex/32000/1", "wb", "0");
        prefs.setCodecPriority("GSM/8000/1", "wb", "0");
        prefs.setCodecPriority("G726-16/8000/1", "wb", "0");
        prefs.setCodecPriority("G726-24/8000/1", "wb", "0");
        prefs.setCodecPriority("G726-32/8000/1", "wb", "0");
        prefs.setCodecPriority("G726-40/8000/1", "wb", "0");
        prefs.setCodecPriority("opus/48000/1", "wb", "0");

        prefs.setCodecPriority("G729/8000/1", "nb", "0");
        prefs.setCodecPriority("SILK/12000/1", "nb", "280");
        prefs.setCodecPriority("PCMU/8000/1", "nb", "0");
        prefs.setCodecPriority("GSM/8000/1", "nb", "0");
        prefs.setCodecPriority("SILK/8000/1", "nb", "0");
        prefs.setCodecPriority("SILK/16000/1", "nb", "0");
        prefs.setCodecPriority("PCMA/8000/1", "nb", "0");
        prefs.setCodecPriority("G722/16000/1", "nb", "0");
        prefs.setCodecPriority("iLBC/8000/1", "nb", "0");
        prefs.setCodecPriority("speex/8000/1", "nb", "0");
        prefs.setCodecPriority("speex/16000/1", "nb", "0");
        prefs.setCodecPriority("speex/32000/1", "nb", "0");
        prefs.setCodecPriority("SILK/24000/1", "nb", "0");
        prefs.setCodecPriority("G726-16/8000/1", "nb", "0");
        prefs.setCodecPriority("G726-24/8000/1", "nb", "0");
        prefs.setCodecPriority("G726-32/8000/1", "nb", "0");
        prefs.setCodecPriority("G726-40/8000/1", "nb", "0");
        prefs.setCodecPriority("opus/48000/1", "nb", "0");


        // Native dialer and call-log integration are off while native music integration is on.
        prefs.setPreferenceBooleanValue("integrate_with_native_dialer", false);
        prefs.setPreferenceBooleanValue("integrate_with_native_calllogs", false);
        prefs.setPreferenceStringValue("gsm_integration_type", Integer.toString(2));
        prefs.setPreferenceBooleanValue("integrate_with_native_music", true);   

    }
}
