/*
 * Application subclass that adds nothing, so the app runs with Application's default behaviour.
 */
package com.obrivan.browser2;

import android.app.Application;

public class Jerky extends Application {
}
