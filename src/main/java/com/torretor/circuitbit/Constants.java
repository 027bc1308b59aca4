package com.torretor.circuitbit;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide mutable map that is replaced as a whole after a link update, so read values at the
 * point of use.
 */
public class Constants {
    // ডাইনামিক লিংক স্টোর করার জন্য Map
    public static Map<String, String> LINKS = new HashMap<>();
}
