/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.pelviza.dimensions.enterprise.cookie;

public class CookieStoreBase {
}
