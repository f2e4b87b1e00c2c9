// Stand-in for the sign-in service behind the app's sessions (the providers' login and token service), which
// is not rebuilt here: it signs nobody in and makes no token; every request is declined at once.
package com.lanmetra.stubs;

import java.util.List;

public final class SignInService {
    private SignInService() {}

    public interface Callback {
        /** authorization is the value of the Authorization header for the user's requests. */
        void onSignedIn(String providerId, String userId, String authorization);

        void onDeclined(String reason);
    }

    public static void requestSignIn(String userId, List<String> providerIds, boolean prompt, Callback callback) {
        callback.onDeclined("No sign-in service here");
    }
}
