/*
 * Stand-in for the Millennial Media SDK's MMException (ads are not rebuilt here).
 */
package com.millennialmedia;

public class MMException extends Exception {
}
