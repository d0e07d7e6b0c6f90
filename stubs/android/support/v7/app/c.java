/*
 * Stand-in for the support library's activity base class that AddRule and EditRule extend; no
 * served package holds a class of this name. The screens call only what android.app.Activity has.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
