/*
 * Builds a fixed-layout hex header string from several parts: constant hex fields, a per-action
 * hex field, the hex of a padded component name, the hex of a fresh random transaction ID, and a
 * fresh random root context ID. Each call to getSAPPassportHeader regenerates both IDs and stores
 * them in static fields. As a result, getTransactionID and getRootContextID return the values
 * behind the most recently built header, and null before the first one.
 */
package com.sap.content2go.model;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A helper to get the SAP Passport Header Value.
 */
class PassportHeaderHelper {

    /**
     * Fixed hex fields placed verbatim in the header, with SP_EYE both opening and closing it. The
     * concatenation order in getSAPPassportHeader, not the declaration order here, defines the
     * layout.
     */
    private static final String SP_EYE = "2A54482A";
    private static final String SP_VERSION = "03";
    private static final String SP_LEN = "00E6";
    private static final String SP_COMPONENT = "0008";
    private static final String SP_SERVICE = "0000";
    private static final String SP_USER_ID = "4D6F62696C652043617264732055736572202020202020202020202020202020";
    private static final String SP_TRC_FLAG= "0000";
    private static final String SP_ACT_TYPE = "0005";
    private static final String SP_CLIENT = "202020";
    private static final String SP_CONN_CTR = "00000000";
    private static final String SP_CONN_ID = "00000000000000000000000000000000";
    private static final String SP_VAR_PART_CTR = "0000";
    private static final String SP_VAR_PART_OFF = "00E2";


    private static final String SP_COMP_NAME_PREFIX = "Mobile Cards (Android)";

    /**
     * Static state rewritten on every getSAPPassportHeader call. sSPTransID holds the plain
     * 32-character transaction ID, while sSPTransIDASCII holds its 64-character hex form.
     */
    private static String sSPAction;
    private static String sSPTransID;
    private static String sSPTransIDASCII;
    private static String sSPRootContextID;
    private static String sSPCompNameASCII;
    private static String sSPPreCompName;


    /**
     * Each constant carries a hex string that getSAPPassportHeader inserts verbatim as the action
     * field; nothing here encodes or checks it.
     */
    public enum ACTION {
        MOBILE_CARDS_REGISTER_USER("4D6F62696C6520436172647320526567697374657220557365722020202020202020202020202020"),
        MOBILE_CARDS_UNREGISTER_USER("4D6F62696C6520436172647320556E72656769737465722055736572202020202020202020202020"),
        MOBILE_CARDS_CLIENT_POLICIES("4D6F62696C6520436172647320436C69656E7420506F6C6963696573202020202020202020202020"),
        MOBILE_CARDS_LOGS("4D6F62696C65204361726473204C6F67732020202020202020202020202020202020202020202020"),
        MOBILE_CARDS_REFRESH("4D6F62696C6520436172647320526566726573682020202020202020202020202020202020202020"),
        MOBILE_CARDS_NEWS("4D6F62696C65204361726473204E6577732020202020202020202020202020202020202020202020"),
        MOBILE_CARDS_ACTION("4D6F62696C6520436172647320416374696F6E202020202020202020202020202020202020202020"),
        MOBILE_CARDS_DELETE("4D6F62696C652043617264732044656C657465202020202020202020202020202020202020202020"),
        MOBILE_CARDS_SUBSCRIPTIONS_LIST("4D6F62696C6520436172647320537562736372697074696F6E73204C697374202020202020202020"),
        MOBILE_CARDS_SUBSCRIBE("4D6F62696C6520436172647320537562736372696265202020202020202020202020202020202020"),
        MOBILE_CARDS_UNSUBSCRIBE("4D6F62696C6520436172647320556E73756273637269626520202020202020202020202020202020"),
        MOBILE_CARDS_REGISTER_CARD("4D6F62696C6520436172647320526567697374657220436172642020202020202020202020202020");

        private final String action;

        ACTION(String action) {
            this.action = action;
        }

        private String getAction() {
            return action;
        }
    }

    /**
     * get SAP passport header
     */
    static String getSAPPassportHeader(ACTION action) {
        // Order matters: getTransactionIDASCII is what assigns sSPTransID, so getTransactionID
        // only reflects this header after this line. The component name is encoded once and placed
        // twice, once after the trace flag and once after the action type.
        sSPAction = getSpAction(action);
        sSPTransIDASCII = getTransactionIDASCII();
        sSPRootContextID = getSPRootContextID();
        sSPCompNameASCII = getSPCompNameASCII();
        sSPPreCompName = sSPCompNameASCII;
        String mSentSPHeader = SP_EYE + SP_VERSION + SP_LEN + SP_TRC_FLAG + sSPCompNameASCII + SP_SERVICE +
                SP_USER_ID + sSPAction + SP_ACT_TYPE + sSPPreCompName + sSPTransIDASCII + SP_CLIENT +
                SP_COMPONENT + sSPRootContextID + SP_CONN_ID + SP_CONN_CTR + SP_VAR_PART_CTR + SP_VAR_PART_OFF + SP_EYE;
        return mSentSPHeader;
    }

    /**
     * get Transaction ID
     */
    static String getTransactionID() {
        return sSPTransID;
    }

    /**
     * get Root Context Id
     */
    static String getRootContextID() {
        return sSPRootContextID;
    }

    /**
     * Generate a new Transaction ID and return its ASCII bytes as hex.
     */
    private static String getTransactionIDASCII() {
        // A UUID string loses its four dashes, leaving 32 uppercase hex characters. Their ASCII
        // bytes then hex-encode to 64 characters; for example, the character 'A' becomes "41".
        sSPTransID = UUID.randomUUID().toString().replace("-", "").toUpperCase();

        return bytesToHex(sSPTransID.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Unlike the transaction ID, this value goes into the header as its 32 raw characters, without
     * a second hex encoding.
     */
    private static String getSPRootContextID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * get SP name
     * @return the padded component name as hex of its ASCII bytes
     */
    private static String getSPCompNameASCII() {
        // The 22-character prefix, a space and the 7-character suffix make 30 characters.
        // getPaddedComponentName pads these with two spaces to 32, which encode to 64 hex
        // characters.
        String vCompName = SP_COMP_NAME_PREFIX + " " + "21.1.13";
        return bytesToHex(getPaddedComponentName(vCompName).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * get SP Action
     * @return the SP action
     */
    private static String getSpAction(ACTION  action) {
        return action.getAction();
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so the output is always twice
     * the input length. Masking with 0xFF maps a negative byte into 0..255 so the index is never
     * negative; for example, byte -1 gives v = 255, both nibbles index 15, and the output is "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Appends spaces until the length reaches 32. A name of 32 or more characters is returned
     * unchanged rather than truncated, which would make the header longer.
     */
    private static String getPaddedComponentName(final String componentName) {
        int len = componentName.length();
        StringBuilder sb = new StringBuilder(componentName);
        for (int i = len ; i < 32 ; i++) {
            sb.append(" ");
        }

        return sb.toString();
    }


}
