/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.tornenex.tracker.view;

public class FinishRateView {

}
