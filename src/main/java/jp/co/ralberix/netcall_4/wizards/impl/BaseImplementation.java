/*
 * Base for account wizards. The screen calls setParent first, then getBasePreferenceResource,
 * fillLayout and updateDescriptions to build the form, and it calls the save, balance and delete
 * hooks from its menu. The helpers find preferences through the parent activity, so they work only
 * after setParent and only for keys in the loaded resource.
 */
package jp.co.ralberix.netcall_4.wizards.impl;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import jp.co.ralberix.netcall_4.api.SipProfile;
import jp.co.ralberix.netcall_4.utils.PreferencesWrapper;
import jp.co.ralberix.netcall_4.wizards.BasePrefsWizard;

/**
 * What an account wizard does for the wizard screen that loads it.
 */
@SuppressWarnings("deprecation")
public abstract class BaseImplementation {
    protected BasePrefsWizard parent;

    public void setParent(BasePrefsWizard aParent) {
        parent = aParent;
    }

    public abstract int getBasePreferenceResource();

    public abstract void fillLayout(SipProfile account);

    public abstract void updateDescriptions();

    public abstract String getDefaultFieldSummary(String fieldName);

    public abstract boolean canSave();

    public abstract boolean authCard();

    public abstract SipProfile buildAccount(SipProfile account);

    public abstract String getBalance();

    public abstract boolean deleteCard();

    public abstract boolean needRestart();

    /**
     * Does nothing by default; a wizard overrides it to write stack settings after a save.
     */
    public void setDefaultParams(PreferencesWrapper prefs) {
    }

    protected Preference findPreference(String key) {
        return parent.findPreference(key);
    }

    /**
     * Shows the field's text as its summary, or its default summary while it is empty.
     */
    protected void setStringFieldSummary(String fieldName) {
        // The cast throws ClassCastException if the key names a preference of another type, while
        // a missing key is simply skipped.
        EditTextPreference pt = (EditTextPreference) findPreference(fieldName);
        if (pt != null) {
            String text = pt.getText();
            // For example, an empty card serial shows its default description, and once "A1" is
            // typed the summary becomes "A1".
            pt.setSummary(TextUtils.isEmpty(text) ? getDefaultFieldSummary(fieldName) : text);
        }
    }

    protected boolean isEmpty(EditTextPreference edt) {
        return TextUtils.isEmpty(edt.getText());
    }

    /**
     * Marks the field's title in red while it is empty; returns whether the field is fine.
     */
    protected boolean checkField(EditTextPreference edt, boolean isEmpty) {
        // Rebuilding the title from the plain string drops any earlier red span, so a mark set by
        // one check is cleared when a later check finds text.
        String title = edt.getTitle().toString();
        if (isEmpty) {
            SpannableString marked = new SpannableString(title);
            marked.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            edt.setTitle(marked);
        } else {
            edt.setTitle(title);
        }
        return !isEmpty;
    }
}
