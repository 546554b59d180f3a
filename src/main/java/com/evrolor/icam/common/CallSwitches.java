/*
 * Holds two public static boolean switches, both true until reassigned.
 */
package com.evrolor.icam.common;

public class CallSwitches {

    public static boolean allowSessionReuse = true;
    public static boolean allowBackgroundCall = true;
}
