/*
 * Plain data for one SIP account, with public fields and no logic: the wizard fills it in
 * buildAccount, and the tests and WizardRun read acc_id, reg_uri, reg_timeout, data and username
 * from it.
 */
package jp.co.ralberix.netcall_4.api;

/**
 * A SIP account, as the wizard builds it for the stack.
 */
public class SipProfile {
    public String display_name;
    public String acc_id;
    public String reg_uri;
    public int reg_timeout;
    public int reg_delay_before_refresh;
    public boolean allow_contact_rewrite;
    public boolean allow_via_rewrite;
    public int contact_rewrite_method;
    public String[] proxies;
    public String realm;
    public String username;
    public String data;
    public String scheme;
    public int datatype;
    public int transport;
    public boolean mwi_enabled;
}
