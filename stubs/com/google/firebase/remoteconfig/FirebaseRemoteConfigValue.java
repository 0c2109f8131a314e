/*
 * Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfigValue: one remote
 * value as text, read as a string, a boolean (1, true, t, yes, y, on in any case) or a number
 * (0 when it isn't one). A missing value is "".
 */
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigValue {

    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value == null ? "" : value;
    }

    public String asString() {
        return value;
    }

    public boolean asBoolean() {
        return value.matches("(?i)1|true|t|yes|y|on");
    }

    public long asLong() {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double asDouble() {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
