package com.obrivan.browser2.utilities.rest;

/**
 * Only preResultReceived is called by RestApiManager. This type also declares onError.
 */
public interface RestResultReceiver<T> {

	/*
	 * This method is called with the result of REST api call.
	 */
	void preResultReceived(Object t);
	void onError(Exception e);
    void onResultReceived(T t);

}
