package com.obrivan.browser2.utilities.rest;

/**
 * Same as RestResultReceiver, but without an error callback.
 */
public interface ResultReceiver<T> {

	/*
	 * This method is called with the result of REST api call.
	 */
	void preResultReceived(Object t);
    void onResultReceived(T t);

}
