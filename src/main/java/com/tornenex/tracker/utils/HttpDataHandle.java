/*
 * Declares an empty public class with no fields or methods.
 */
package com.tornenex.tracker.utils;

public class HttpDataHandle {
}
