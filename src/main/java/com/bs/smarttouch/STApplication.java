/*
 * Empty Application subclass that adds no behaviour to the platform class.
 */
package com.bs.smarttouch;

import android.app.Application;

public class STApplication extends Application {
}
