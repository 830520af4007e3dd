/*
 * Lists the custom fields the app registers: each constant pairs the id of a root view, the id of
 * its text input and the key under which the value is stored in a ticket's custom fields. App
 * turns every constant into a CustomFields model through getModel, in declaration order, and
 * RemoteController uses the view ids and keys to fill and read these fields.
 */
package com.zalrotia.hellolive_app;

import com.zalrotia.sdk2.model.CustomFields;

/**
 * Constants used in the application.
 */

public class Constants {

    public enum CustomFieldsConstants {
        COMPANY_NAME(R.id.rootView_company_name, R.id.text_view_company_name, "company_name"),
        MAKE(R.id.rootView_make, R.id.text_view_make, "make"),
        MODEL(R.id.rootView_model, R.id.text_view_model, "model"),
        YEAR(R.id.rootView_year, R.id.text_view_year, "year"),
        REGISTRATION(R.id.rootView_registration, R.id.text_view_registration, "registration"),
        INSURANCE_COMPANY(R.id.rootView_insurance_company, R.id.text_view_insurance_company, "insurance_company");

        private final int rootViewId;
        private final int viewId;
        private final String key;

        CustomFieldsConstants(int rootViewId, int viewId, String key) {
            this.rootViewId = rootViewId;
            this.viewId = viewId;
            this.key = key;
        }

        public int getRootViewId() {
            return rootViewId;
        }

        public int getViewId() {
            return viewId;
        }

        public String getKey() {
            return key;
        }

        public static CustomFields getModel(CustomFieldsConstants field) {
            return new CustomFields(field.getRootViewId(), field.getViewId(), field.getKey());
        }
    }
}
