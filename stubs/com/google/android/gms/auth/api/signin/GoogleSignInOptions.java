/*
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions: the
 * server client id an id token is asked for and the scope URIs asked for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(null, new LinkedHashSet<>(Arrays.asList(Scopes.GAMES_LITE)));

    final String serverClientId;
    final Set<String> scopes;

    private GoogleSignInOptions(String serverClientId, Set<String> scopes) {
        this.serverClientId = serverClientId;
        this.scopes = scopes;
    }

    public static final class Builder {

        private String serverClientId;
        private final Set<String> scopes = new LinkedHashSet<>();

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            scopes.addAll(options.scopes);
        }

        /**
         * This stub keeps the id as given, where the Play services builder rejects an empty one.
         */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.getScopeUri());
            for (Scope each : more) scopes.add(each.getScopeUri());
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, new LinkedHashSet<>(scopes));
        }
    }
}
