/*
 * Mirrors the stored card. getAll loads every field from the "card_info" preferences file, code
 * changes the fields in memory, and saveCardInfo writes them all back in one commit. Every
 * CardInfo opens the same file, so a fresh instance sees what another one committed. get, put and
 * the dial-method pair bypass the fields and work on the file directly.
 */
package jp.co.ralberix.netcall_4.wizards.impl;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ralberix.netcall_4.utils.Log;

/**
 * The stored calling card, one shared preferences key a field.
 */
public class CardInfo {
    private static final String PREFS_NAME = "card_info";

    /**
     * Fields start as empty strings, zero and false, the same defaults getAll uses for missing
     * keys, so a card that was never saved reads the same either way.
     */
    public String card_sn = "";
    public String card_id = "";
    public String user_name = "";
    public String password = "";
    public String server = "";
    public int update_count;
    public String card_dn = "";
    public int dn_count;
    public String service = "";
    public String phone_number = "";
    public String card_balance = "";
    public String card_prefix_dn = "";
    public String card_prefix_dn_sort = "";
    public boolean get_balance_available;
    public boolean dial_method_ip;

    private final SharedPreferences prefs;

    public CardInfo(Context context, int mode) {
        prefs = context.getSharedPreferences(PREFS_NAME, mode);
    }

    public void getAll() {
        card_sn = get("CARD_SN", "");
        card_id = get("CARD_ID", "");
        user_name = get("USER_NAME", "");
        // This key must stay the same as the one in saveCardInfo, or a saved password reads back
        // empty.
        password = get("PASSWARD", "");
        server = get("SERVER", "");
        update_count = prefs.getInt("UPDATE_COUNT", 0);
        card_dn = get("CARD_DN", "");
        dn_count = prefs.getInt("DN_COUNT", 0);
        service = get("SERVICE", "");
        phone_number = get("PHONE_NUMBER", "");
        card_balance = get("CARD_BALANCE", "");
        card_prefix_dn = get("CARD_PREFIX_DN", "");
        card_prefix_dn_sort = get("CARD_PREFIX_DN_SORT", "");
        get_balance_available = prefs.getBoolean("GET_BALANCE_AVAILABLE", false);
        // Read through getDialMethodIP, so both use the same key and the same false default.
        dial_method_ip = getDialMethodIP();
    }

    public void saveCardInfo() {
        // All fields, dial_method_ip included, go in one commit, so a value written earlier by
        // setDialMethodIP is replaced by whatever the field holds.
        prefs.edit()
                .putString("CARD_SN", card_sn)
                .putString("CARD_ID", card_id)
                .putString("USER_NAME", user_name)
                .putString("PASSWARD", password)
                .putString("SERVER", server)
                .putInt("UPDATE_COUNT", update_count)
                .putString("CARD_DN", card_dn)
                .putInt("DN_COUNT", dn_count)
                .putString("SERVICE", service)
                .putString("PHONE_NUMBER", phone_number)
                .putString("CARD_BALANCE", card_balance)
                .putString("CARD_PREFIX_DN", card_prefix_dn)
                .putString("CARD_PREFIX_DN_SORT", card_prefix_dn_sort)
                .putBoolean("GET_BALANCE_AVAILABLE", get_balance_available)
                .putBoolean("DIAL_METHOD_IP", dial_method_ip)
                .commit();
    }

    /**
     * Forgets the stored card; returns whether that was written.
     */
    public boolean initCardInfo() {
        // Clears every key in the file, the dial method too, but not the fields of this object,
        // which keep their values until getAll runs again.
        return prefs.edit().clear().commit();
    }

    public String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public boolean getDialMethodIP() {
        return prefs.getBoolean("DIAL_METHOD_IP", false);
    }

    public void setDialMethodIP(boolean value) {
        prefs.edit().putBoolean("DIAL_METHOD_IP", value).commit();
    }

    public void print(String from) {
        // Logs at information level, so nothing prints at the default level 1; card_id and
        // password are not part of the line.
        Log.i("CardInfo", from + ": SN=" + card_sn + " USER_NAME=" + user_name + " SERVER=" + server
                + " UPDATE_COUNT=" + update_count + " CARD_DN=" + card_dn + " DN_COUNT=" + dn_count
                + " SERVICE=" + service + " PHONE_NUMBER=" + phone_number + " BALANCE=" + card_balance
                + " PREFIX_DN=" + card_prefix_dn + "/" + card_prefix_dn_sort + " DIAL_METHOD_IP=" + dial_method_ip);
    }
}
