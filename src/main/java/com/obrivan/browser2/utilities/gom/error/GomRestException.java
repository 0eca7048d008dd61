/*
 * Marker exception with no message, passed to onError for failure replies.
 */
package com.obrivan.browser2.utilities.gom.error;

@SuppressWarnings("serial")
public class GomRestException extends Exception {
}
