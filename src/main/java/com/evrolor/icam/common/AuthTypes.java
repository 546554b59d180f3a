/*
 * Groups the four AuthType constants inside a holder class with no other members.
 */
package com.evrolor.icam.common;

public class AuthTypes {

    public enum AuthType {
        APP,
        BROWSER_ONCE,
        BROWSER_MULTIPLE,
        UNKNOWN
    }
}
