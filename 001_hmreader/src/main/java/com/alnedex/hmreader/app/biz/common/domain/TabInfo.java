/*
 * Value object for one bottom-bar tab. The constructor fixes the id, label and icon name. show and
 * textShow stay true because nothing here changes them.
 */
package com.alnedex.hmreader.app.biz.common.domain;

/**
 * A tab of the home screen's bottom bar: its fragment index (id), label and icon drawable name.
 */
public class TabInfo {

    private int id;
    private String name;
    /**
     * A drawable resource name as a string, not a resource id. MainPresenter passes names such as
     * "c2_tab_shelf".
     */
    private String background;
    private boolean show = true;
    private boolean textShow = true;

    public TabInfo(int id, String name, String background) {
        this.id = id;
        this.name = name;
        this.background = background;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBackground() {
        return background;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isTextShow() {
        return textShow;
    }
}
