package com.welrator.yixing.model;

import android.text.TextUtils;

/**
 * Alipay's result string: resultStatus={9000};memo={...};result={...}. A null string (the pay
 * call failed) leaves the status null.
 */
public class PayResult {
    private static final String STATUS_KEY = "resultStatus={";

    private String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith(STATUS_KEY) && part.endsWith("}")) {
                resultStatus = part.substring(STATUS_KEY.length(), part.length() - 1);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
