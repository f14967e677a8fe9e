/*
 * Declares a bare Activity, which the tests expect blocking to launch.
 */
package app.velnomex.todoom

import android.app.Activity

class MainActivity : Activity()
