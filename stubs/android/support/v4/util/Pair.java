/*
 * Small working replacement of support-compat's android.support.v4.util.Pair (newer than support-v4 r7; not
 * served by Maven Central): two values held together.
 */
package android.support.v4.util;

/**
 * Equality is by reference here; the library's Pair compares both values.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
