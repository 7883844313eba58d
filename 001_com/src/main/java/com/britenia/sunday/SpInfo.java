/*
 * Supplies the sp code as the constant returned by getSpCode.
 */
package com.britenia.sunday;

public class SpInfo {
    public static String getSpCode(){
        return "";
    }
}
