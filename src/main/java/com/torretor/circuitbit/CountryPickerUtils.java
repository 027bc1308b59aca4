/*
 * Wraps the country name and phone code selected in the picker in a small value object. A null
 * picker gives two empty strings, so callers need not check for null.
 */
package com.torretor.circuitbit;

import com.hbb20.CountryCodePicker;

public class CountryPickerUtils {
    public static class CountryDetails {
        public String countryName;
        public String phoneCode;

        public CountryDetails(String countryName, String phoneCode) {
            this.countryName = countryName;
            this.phoneCode = phoneCode;
        }
    }

    public static CountryDetails getCountryDetails(CountryCodePicker ccp) {
        if (ccp == null) {
            return new CountryDetails("", "");
        }
        return new CountryDetails(ccp.getSelectedCountryName(), ccp.getSelectedCountryCode());
    }
}
