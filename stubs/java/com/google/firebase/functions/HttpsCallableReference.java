/* Part of the Cloud Functions stand-in (firebase-functions is not served): a named callable; every call is refused. */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException(
                "Callable \"" + name + "\" refused: no licence server is reachable from this build",
                FirebaseFunctionsException.Code.PERMISSION_DENIED));
    }
}
