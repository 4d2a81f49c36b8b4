/*
 * Declares an empty Application subclass that adds no behavior.
 */
package com.eldevik.android.proxy;

import android.app.Application;

public class PMApplication extends Application {
}
