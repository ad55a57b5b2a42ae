// Stand-in for Qt's Android binding: the host activity that loads the native Qt viewer, which is
// not in this repository and no registry serves. It is a plain Activity, so that JTAssistant can
// run under Robolectric; it loads nothing.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Empty body: lifecycle callbacks go straight to Activity, whereas Qt's QtActivity overrides them
 * to start the Qt runtime.
 */
public class QtActivity extends Activity
{
}
