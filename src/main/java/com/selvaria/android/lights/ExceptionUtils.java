/*
 * Each factory returns a new unchecked exception rather than throwing it, so the throw statement
 * stays at the call site. Illegal modes and orientations become IllegalArgumentException, and an
 * unexpected mode, named in the message, becomes IllegalStateException. The private constructor
 * keeps the class from being instantiated.
 */
package com.selvaria.android.lights;

/**
 * Builds the unchecked exceptions that the lights managers and display managers throw.
 */
class ExceptionUtils {

    private ExceptionUtils() {}

    /**
     * Thrown by the bundled lights manager stubs. It is a RuntimeException, so the probes in
     * LeiaSDKImpl catch it and fall back to the next backend.
     */
    static RuntimeException createStubException() {
        return new RuntimeException("Stub!");
    }

    static RuntimeException createUnexpectedBacklightException(String mode) {
        return new IllegalStateException("Unexpected backlight mode " + mode);
    }

    static RuntimeException createIllegalBacklightArgumentException() {
        return new IllegalArgumentException("Illegal backlight mode");
    }

    static RuntimeException createIllegalOrientationException() {
        return new IllegalArgumentException("Illegal orientation");
    }
}
