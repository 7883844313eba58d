/*
 * Supplies a fixed market code; getMarketCode always returns "2004".
 */
package com.britenia.sunday;

public class MarketInfo {
    public static String getMarketCode(){
        return "2004";
    }
}
