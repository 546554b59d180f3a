/*
 * Turns numeric bye-reason codes into either localized user text or a constant name, without
 * keeping any state. Only codes 1, 3, 13 and 17 have their own string resource, while
 * getByeReasonName knows every code from 1 through 17.
 */
package com.evrolor.icam.common;

import android.content.Context;

import com.evrolor.icam.R2;

public class ByeReasons {

    /**
     * Starts from the generic resource and swaps in a specific one for the four known codes. For
     * example, code 3 returns only the busy text, while code 5 or 0 returns the generic text with
     * "5" or "0" appended.
     */
    public static String getByeReasonText(Context c, int byeReason) {
        int id = R2.string.bye_reason_none;
        switch (byeReason) {
            case 1:  // BYE_REASON_PRIVACY_MODE
                id = R2.string.bye_reason_privacy_mode;
                break;
            case 3:  // BYE_REASON_BUSY
                id = R2.string.bye_reason_busy;
                break;
            case 13: // BYE_REASON_INVALID_CREDENTIAL
                id = R2.string.bye_reason_invalid_credential;
                break;
            case 17: // BYE_REASON_NOT_READY
                id = R2.string.bye_reason_not_ready;
                break;
        }
        // Unmapped reasons show the generic text followed by the numeric code
        return id != R2.string.bye_reason_none ?
                c.getResources().getString(id) : c.getResources().getString(id) + byeReason;
    }

    /**
     * Returns the constant name for codes 1 to 17. Any other value, including 0 and negatives,
     * falls through the switch and keeps "BYE_REASON_NONE".
     */
    public static String getByeReasonName (int constantValue){
        String name = "BYE_REASON_NONE";
        switch(constantValue){
            case 1: name = "BYE_REASON_PRIVACY_MODE"; break;
            case 2: name = "BYE_REASON_NO_OFFER"; break;
            case 3: name = "BYE_REASON_BUSY"; break;
            case 4: name = "BYE_REASON_UNKNOWNMSG_RECEIVED"; break;
            case 5: name = "BYE_REASON_NO_CONNID"; break;
            case 6: name = "BYE_REASON_CANNOT_PARSE_CANDIDATE"; break;
            case 7: name = "BYE_REASON_CANNOT_CREATE_CANDIDATE"; break;
            case 8: name = "BYE_REASON_CANNOT_ADD_CANDIDATE"; break;
            case 9: name = "BYE_REASON_CANNOT_PARSE_SDP"; break;
            case 10: name = "BYE_REASON_CANNOT_CREATE_SDP"; break;
            case 11: name = "BYE_REASON_CANNOT_INITIALIZE_PEERCONNECTION"; break;
            case 12: name = "BYE_REASON_EMPTY_TYPE_RECEIVED"; break;
            case 13: name = "BYE_REASON_INVALID_CREDENTIAL"; break;
            case 14: name = "BYE_REASON_NO_CRED"; break;
            case 15: name = "BYE_REASON_TIMEOUT_START_STREAMING"; break;
            case 16: name = "BYE_REASON_CONNECTION_DISCONNECTED"; break;
            case 17: name = "BYE_REASON_NOT_READY"; break;
        }//end switch
        return name;
    }//end method

}
