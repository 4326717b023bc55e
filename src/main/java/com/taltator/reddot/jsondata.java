/*
 * Holds one package-private string field, gsx$rate, with no methods or constructor.
 */
package com.taltator.reddot;

public class jsondata {

    String gsx$rate;

}
