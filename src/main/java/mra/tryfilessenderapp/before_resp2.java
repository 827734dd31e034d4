/*
 * Declares an empty plain Activity with no behavior of its own.
 */
package mra.tryfilessenderapp;

import android.app.Activity;

public class before_resp2 extends Activity {
}
