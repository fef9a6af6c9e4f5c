package com.cyrozo.app.util;

import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a phone number from a field for a country: its dialling code and the length of the local
 * number. A field that starts with "+" and the code reads without them.
 */
public class PhoneEditHelper {

    /**
     * Dialling code and local number length of each country the app knows.
     */
    static final Map<String, int[]> COUNTRIES = new HashMap<String, int[]>();

    static {
        COUNTRIES.put("RU", new int[]{7, 10});
        COUNTRIES.put("KZ", new int[]{7, 10});
        COUNTRIES.put("UA", new int[]{380, 9});
        COUNTRIES.put("BY", new int[]{375, 9});
    }

    private final EditText editText;
    private int[] country = COUNTRIES.get("RU");

    public PhoneEditHelper(EditText editText) {
        this.editText = editText;
    }

    /**
     * A country the app does not know gets the Russian number.
     */
    public void setMaskByCountry(String countryCode) {
        country = COUNTRIES.containsKey(countryCode) ? COUNTRIES.get(countryCode) : COUNTRIES.get("RU");
    }

    public boolean isPhoneComplete() {
        return getLocalDigits().length() == country[1];
    }

    public String getPhoneWithCode() {
        return "+" + country[0] + getLocalDigits();
    }

    private String getLocalDigits() {
        String text = editText.getText().toString().trim();
        String prefix = "+" + country[0];
        if (text.startsWith(prefix)) {
            text = text.substring(prefix.length());
        }
        return text.replaceAll("\\D", "");
    }
}
