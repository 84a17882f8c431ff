/*
 * Reply carrying one MarketMessage, created up front so it starts non-null.
 */
package com.obmemex.android.uhub.model;

public class MarketMessageResponse extends Response {
    public MarketMessage marketMessage = new MarketMessage();
}
