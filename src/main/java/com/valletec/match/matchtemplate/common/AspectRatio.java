/*
 * String keys naming the two supported aspect ratios.
 */
package com.valletec.match.matchtemplate.common;

public class AspectRatio {
    public static final String TWO_BY_THREE = "two_by_three";
    public static final String NINE_BY_SIXTEEN = "nine_by_sixteen";
}
