package com.pelviza.dimensions.enterprise.appevents;

/**
 * A place holder class.
 */
public class Placeholder {
}
