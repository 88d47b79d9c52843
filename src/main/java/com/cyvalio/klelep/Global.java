/*
 * Application subclass with no members, adding nothing to the platform's default application
 * behaviour.
 */
package com.cyvalio.klelep;

import android.app.Application;

public class Global extends Application {
}
