/*
 * Declares a Test method that takes a Context and does nothing.
 */
package com.midano.plock6.synchronisation;

import android.content.Context;

public class KeePassInclude {
    public void Test(Context context) {
    }
}
