// Stands in for the maker's reader page view library: base of the app's page renderers.
package com.iflytek.lab.widget.bookview.renderer;

import com.iflytek.lab.widget.bookview.PageRenderer;

public abstract class BaseRenderer extends PageRenderer {

    @Override
    public String toString() {
        return getClass().getSimpleName() + getDebugInfo();
    }
}
