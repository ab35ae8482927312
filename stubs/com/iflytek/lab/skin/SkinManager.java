// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.skin;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.lab.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Day / night skin. The night skin is a resource package of its own, the app's asset skin/night.apk
 * (built from 002_skin). In night mode a skin attribute takes the skin's resource of the same type
 * and name, or the app's own where the skin has none; in day mode the app's.
 * Views get skin attributes when a page inflates them (the built-in attributes and those of the
 * registered handlers, where the value is an app resource that the skin has too) or through
 * with(view).addViewAttrs(..). applySkin sets them for the current mode and keeps the view for later
 * switches; a page that applied the skin also skins the views it inflates later.
 * Built-in attributes: background, textColor, src, drawableLeft/Top/Right/Bottom; other names go
 * to the handlers registered for them.
 */
public class SkinManager {

    /** Sets one skin attribute on a view; resId is the app's resource, read through getColor/getDrawable. */
    public interface SkinAttrHandler {
        void apply(View view, int resId, boolean nightMode);
    }

    private static final String TAG = "SkinManager";
    private static final String SKIN_ASSET = "skin/night.apk";
    private static final List<String> ATTRS = Arrays.asList("background", "textColor", "src",
            "drawableLeft", "drawableTop", "drawableRight", "drawableBottom");

    private static final SkinManager INSTANCE = new SkinManager();

    private Context context;
    private Resources skin;
    private String skinPackage;
    private boolean nightMode;
    private final Map<String, SkinAttrHandler> handlers = new HashMap<>();
    private final Map<View, Map<String, Integer>> viewAttrs = new WeakHashMap<>();
    private final List<WeakReference<View>> roots = new ArrayList<>();
    private final Map<Context, Boolean> skinnedPages = new WeakHashMap<>();

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        skin = null;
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
        skinnedPages.put(pageOf(view.getContext()), true);
        applyTree(view, applyChildren);
    }

    public static SkinViewBuilder with(View view) {
        return new SkinViewBuilder(view);
    }

    public int getColor(int resId) {
        int id = nightMode ? skinId(resId) : 0;
        return id != 0 ? skin.getColor(id, null) : context.getResources().getColor(resId, null);
    }

    public ColorStateList getColorStateList(int resId) {
        int id = nightMode ? skinId(resId) : 0;
        return id != 0 ? skin.getColorStateList(id, null) : context.getResources().getColorStateList(resId, null);
    }

    public Drawable getDrawable(int resId) {
        int id = nightMode ? skinId(resId) : 0;
        return id != 0 ? skin.getDrawable(id, null) : context.getResources().getDrawable(resId, null);
    }

    /**
     * Reads the skin attributes of the views the page inflates; called before the page's onCreate,
     * so the page's inflater has no factory yet. AppCompat's views are made by its delegate.
     */
    public void installFactory(final AppCompatActivity activity) {
        activity.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                View view = activity.getDelegate().createView(parent, name, ctx, attrs);
                Map<String, Integer> skinAttrs = new LinkedHashMap<>();
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    String attr = attrs.getAttributeName(i);
                    int resId = attrs.getAttributeResourceValue(i, 0);
                    if ((ATTRS.contains(attr) || handlers.containsKey(attr)) && resId >>> 24 == 0x7f
                            && skinId(resId) != 0) {
                        skinAttrs.put(attr, resId);
                    }
                }
                if (skinAttrs.isEmpty()) {
                    return view;
                }
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(ctx);
                    try {
                        view = name.indexOf('.') < 0 ? inflater.onCreateView(ctx, parent, name, attrs)
                                : inflater.createView(ctx, name, null, attrs);
                    } catch (ClassNotFoundException | InflateException e) {
                        return null;
                    }
                }
                viewAttrs.put(view, skinAttrs);
                if (nightMode && skinnedPages.containsKey(activity)) {
                    applyTree(view, false);
                }
                return view;
            }

            @Override
            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                return onCreateView(null, name, ctx, attrs);
            }
        });
    }

    /** The skin's resource of resId's type and name; 0 where the skin has none. */
    private int skinId(int resId) {
        if (resId == 0 || loadSkin() == null) {
            return 0;
        }
        Resources res = context.getResources();
        return skin.getIdentifier(res.getResourceEntryName(resId), res.getResourceTypeName(resId), skinPackage);
    }

    /** The skin package's resources: the asset copied to a file, opened as a package archive. */
    private Resources loadSkin() {
        if (skin == null && context != null) {
            File file = new File(context.getFilesDir(), SKIN_ASSET);
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(SKIN_ASSET); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(file.getPath(), 0);
                info.applicationInfo.sourceDir = file.getPath();
                info.applicationInfo.publicSourceDir = file.getPath();
                skin = pm.getResourcesForApplication(info.applicationInfo);
                skinPackage = info.packageName;
            } catch (IOException | PackageManager.NameNotFoundException e) {
                Logging.e(TAG, "loadSkin() 皮肤加载失败", e);
            }
        }
        return skin;
    }

    private static Context pageOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper
                && ((ContextWrapper) context).getBaseContext() != null) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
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
        SkinAttrHandler handler = handlers.get(attr);
        if (handler != null) {
            handler.apply(view, resId, nightMode);
            return;
        }
        switch (attr) {
            case "background":
                view.setBackground(getDrawable(resId));
                break;
            case "textColor":
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getColorStateList(resId));
                }
                break;
            case "src":
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(getDrawable(resId));
                }
                break;
            case "drawableLeft":
            case "drawableTop":
            case "drawableRight":
            case "drawableBottom":
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    Drawable[] ds = tv.getCompoundDrawables();
                    Drawable d = getDrawable(resId);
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
