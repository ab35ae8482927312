// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Day / night skin. Views get skin attributes (attribute name -> resource id) through
 * with(view).addViewAttrs(..); applySkin sets them again for the current mode. In night mode a
 * resource named X is replaced by the app's resource X_night of the same type, when there is one.
 * Built-in attributes: background, textColor, src, drawableLeft/Top/Right/Bottom; other names go
 * to the handlers registered for them.
 */
public class SkinManager {

    /** Sets one skin attribute on a view; resId is already the one for the current mode. */
    public interface SkinAttrHandler {
        void apply(View view, int resId, boolean nightMode);
    }

    private static final SkinManager INSTANCE = new SkinManager();

    private Context context;
    private boolean nightMode;
    private final Map<String, SkinAttrHandler> handlers = new HashMap<>();
    private final Map<View, Map<String, Integer>> viewAttrs = new WeakHashMap<>();
    private final List<WeakReference<View>> roots = new ArrayList<>();

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public SkinManager registerSkinAttrHandler(String attrName, SkinAttrHandler handler) {
        handlers.put(attrName, handler);
        return this;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    /** Switches the mode and re-applies the skin to every view tree applied so far. */
    public void setNightMode(boolean night) {
        if (nightMode == night) {
            return;
        }
        nightMode = night;
        for (Iterator<WeakReference<View>> it = roots.iterator(); it.hasNext(); ) {
            View root = it.next().get();
            if (root == null) {
                it.remove();
            } else {
                applyTree(root, true);
            }
        }
    }

    /** Applies the current mode to the view (and its children) and keeps it for later switches. */
    public void applySkin(View view, boolean applyChildren) {
        if (view == null) {
            return;
        }
        boolean known = false;
        for (WeakReference<View> ref : roots) {
            if (ref.get() == view) {
                known = true;
                break;
            }
        }
        if (!known) {
            roots.add(new WeakReference<>(view));
        }
        applyTree(view, applyChildren);
    }

    public static SkinViewBuilder with(View view) {
        return new SkinViewBuilder(view);
    }

    /** The resource to use now for resId: its "_night" twin in night mode, when one exists. */
    public int resolve(int resId) {
        if (!nightMode || resId == 0 || context == null) {
            return resId;
        }
        try {
            Resources res = context.getResources();
            int night = res.getIdentifier(res.getResourceEntryName(resId) + "_night",
                    res.getResourceTypeName(resId), res.getResourcePackageName(resId));
            return night != 0 ? night : resId;
        } catch (Resources.NotFoundException e) {
            return resId;
        }
    }

    private void applyTree(View view, boolean applyChildren) {
        Map<String, Integer> attrs = viewAttrs.get(view);
        if (attrs != null) {
            for (Map.Entry<String, Integer> e : attrs.entrySet()) {
                applyAttr(view, e.getKey(), e.getValue());
            }
        }
        if (applyChildren && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTree(group.getChildAt(i), true);
            }
        }
    }

    private void applyAttr(View view, String attr, int resId) {
        int id = resolve(resId);
        SkinAttrHandler handler = handlers.get(attr);
        if (handler != null) {
            handler.apply(view, id, nightMode);
            return;
        }
        Resources res = view.getResources();
        String type = res.getResourceTypeName(id);
        switch (attr) {
            case "background":
                view.setBackground("color".equals(type) ? new ColorDrawable(res.getColor(id)) : res.getDrawable(id));
                break;
            case "textColor":
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(res.getColorStateList(id));
                }
                break;
            case "src":
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(res.getDrawable(id));
                }
                break;
            case "drawableLeft":
            case "drawableTop":
            case "drawableRight":
            case "drawableBottom":
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    Drawable[] ds = tv.getCompoundDrawables();
                    Drawable d = res.getDrawable(id);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    int pos = "drawableLeft".equals(attr) ? 0 : "drawableTop".equals(attr) ? 1
                            : "drawableRight".equals(attr) ? 2 : 3;
                    ds[pos] = d;
                    tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
                }
                break;
            default:
                break;
        }
    }

    /** Gives one view its skin attributes. */
    public static class SkinViewBuilder {

        private final View view;

        SkinViewBuilder(View view) {
            this.view = view;
        }

        public SkinViewBuilder addViewAttrs(String attrName, int resId) {
            Map<String, Integer> attrs = INSTANCE.viewAttrs.get(view);
            if (attrs == null) {
                attrs = new LinkedHashMap<>();
                INSTANCE.viewAttrs.put(view, attrs);
            }
            attrs.put(attrName, resId);
            return this;
        }

        public void applySkin(boolean applyChildren) {
            INSTANCE.applySkin(view, applyChildren);
        }
    }
}
