/*
 * Delegates ID generation for a table ID to Bid.gen and offers a fixed 32-character sentinel ID;
 * isEmptyBid returns false for null.
 */
package com.drararix.commons.core.util;

import com.drararix.common.gen.Bid;

public class BidUtils {

    private static final String EMPTY_BID = "00000000000000000000000000000000";

    public static String bid(String tableId) {
        return Bid.gen(tableId);
    }

    public static String emptyBid() {
        return EMPTY_BID;
    }

    public static boolean isEmptyBid(String bid) {
        return EMPTY_BID.equals(bid);
    }

}
