/* Part of the Cloud Functions stand-in (firebase-functions is not served): what a callable returns. */
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
