/*
 * Consumes every long click on a view without doing anything else.
 */
package com.obrivan.browser2.webviewclasses;

import android.view.View;

public class WebPageLongClickListener  implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        return true;
    }
}
