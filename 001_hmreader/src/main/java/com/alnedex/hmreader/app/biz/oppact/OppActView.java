/*
 * Base for the page widgets that show the activities of one operations position. The module pushes
 * filtered contents through setContents, subclasses implement show, and the listener hears shown,
 * clicked, closed and finished events. status gates display: once onDialogConfirmed sets
 * STATUS_CLOSED, this base's canShow rejects every later list until release resets status to 0.
 * Equality by class, position and type makes two instances for the same place compare equal.
 */
package com.alnedex.hmreader.app.biz.oppact;

import com.iflytek.lab.util.ListUtils;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;

import java.util.List;

/**
 * A place on a page that shows operations activities of one position. The opp-act module hands it
 * the position's contents through setContents; it shows them when it can.
 */
public abstract class OppActView {

    /**
     * These codes are compared with Opp.position when the module sorts contents to views, and
     * positionName turns them into log labels.
     */
    public static final int POSITION_SHELF = 1;
    public static final int POSITION_DIALOG = 2;
    public static final int POSITION_FLOAT = 3;
    public static final int POSITION_BANNER = 4;

    /**
     * status: 0 idle, 1 delaying, 3 shown, 4 closed by the user.
     */
    public static final int STATUS_SHOWN = 3;
    public static final int STATUS_CLOSED = 4;

    /**
     * Hears what happens to the shown activity; override what you need.
     */
    public static abstract class OppActViewListener {

        public void onShown(OppActView oppActView, OppContent content) {
        }

        public void onClicked(OppActView oppActView, OppContent content) {
        }

        public void onClosed(OppActView oppActView, OppContent content) {
        }

        public void onFinished(OppActView oppActView, OppContent content) {
        }
    }

    protected int position;

    protected int type;

    /**
     * This base only compares it with STATUS_CLOSED, and only ever writes STATUS_CLOSED or 0.
     */
    protected int status;

    protected List<OppContent> contents;

    protected OppActViewListener listener;

    public void setOppActViewListener(OppActViewListener listener) {
        this.listener = listener;
    }

    public int getPosition() {
        return position;
    }

    /**
     * New contents for this view's position; shown at once if the view can show them.
     */
    public void setContents(List<OppContent> contents) {
        this.contents = contents;
        if (canShow()) {
            show();
        }
    }

    protected boolean canShow() {
        // Null or empty contents never reach show, so a subclass's show always has at least one
        // item.
        return status != STATUS_CLOSED && ListUtils.isNotEmpty(contents);
    }

    protected abstract void show();

    public void release() {
        // Dropping contents and listener and resetting status lets the view start again from idle;
        // the module calls this right after unregistering the view.
        contents = null;
        listener = null;
        status = 0;
    }

    public boolean isDialog() {
        return false;
    }

    /**
     * The user accepted the shown activity.
     */
    public void onDialogConfirmed() {
        status = STATUS_CLOSED;
    }

    public static String positionName(int position) {
        switch (position) {
            case POSITION_SHELF:
                return "书架书籍位";
            case POSITION_DIALOG:
                return "弹框";
            case POSITION_FLOAT:
                return "书架小活动";
            case POSITION_BANNER:
                return "书架横幅";
            default:
                return "未知(" + position + ")";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        OppActView other = (OppActView) o;
        return position == other.position && type == other.type;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; for example, position 4 and type 2 hash to 31 * 4 + 2 = 126.
        return 31 * position + type;
    }
}
