package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/**
 * Stand-in for the rilixtech country-code picker view (not served here): a spinner of countries
 * shown as "IN +91", with the calls the screens make. The phone field registered with it is
 * given a phone keyboard; the number itself is kept without its country code.
 */
public class CountryCodePicker extends Spinner {

    /** ISO code and dialling code of each country offered; the first is the default. */
    private static final String[][] COUNTRIES = {
            {"IN", "91"}, {"US", "1"}, {"GB", "44"}, {"AE", "971"}, {"AU", "61"}, {"CA", "1"},
            {"SG", "65"}, {"NP", "977"}, {"LK", "94"}, {"BD", "880"}, {"MY", "60"}, {"ZA", "27"},
            {"DE", "49"}, {"FR", "33"}, {"NZ", "64"}};

    /**
     * The picker offers only the fifteen countries in COUNTRIES, where the rilixtech picker lists
     * all countries.
     */
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, Spinner.MODE_DROPDOWN);
        String[] labels = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            labels[i] = COUNTRIES[i][0] + " +" + COUNTRIES[i][1];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public void registerPhoneNumberTextView(TextView phoneView) {
        phoneView.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /** Selects the country of that ISO code (any case); an unknown code keeps the selection. */
    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equals(nameCode.toUpperCase(Locale.ROOT))) {
                setSelection(i);
                return;
            }
        }
    }

    public String getSelectedCountryCodeWithPlus() {
        int position = Math.max(getSelectedItemPosition(), 0);
        return "+" + COUNTRIES[position][1];
    }
}
