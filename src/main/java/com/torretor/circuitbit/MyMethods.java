/*
 * Holds the constant that LoginActivity puts into its registration body.
 */
package com.torretor.circuitbit;

public class MyMethods {
    // API key sent as "key" with the sign-in and profile requests.
    public static final String MY_KEY = "cb-app-7f3a91";
}
