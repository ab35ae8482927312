/*
 * Runs the app once for inspection instead of as a check. Class setup starts the backend before
 * the application is built. The test method binds the player, builds the launch or named intent
 * with its extras and starts the activity, then idles until the screen text stops changing. It
 * prints that text and saves a picture of all windows. screen and texts collect the visible text
 * window by window, and draw puts the windows together into one bitmap.
 */
package com.alnedex.hmreader;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.alnedex.hmreader.app.biz.common.HMApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * Starts the app as its users start it, in its host here (Robolectric), and shows what comes on screen: the
 * application is the manifest's HMApp with the host's part (AppHost) only, the activity the launcher's one or the
 * one named by -Dactivity with the string extras -Dextras=key=value,... The texts of every window (dialogs too) are
 * printed and the screen is drawn to target/app-start.png. Not a test (surefire's default names leave it out): it
 * asserts nothing. Run it as README says.
 */
@Config(application = HMApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    private static BackendServer server;

    @BeforeClass
    public static void startHost() {
        // runs before the application is created
        server = AppHost.start(0);
        System.out.println("backend at " + server.url());
    }

    @AfterClass
    public static void stopHost() {
        // Stops the backend after the run; server is set only in startHost.
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindPlayer((HMApp) app);
        // An empty name means the launcher intent; any other name is matched against the manifest.
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, manifestActivity(app, name));
        // Each extra is split at its first '=', so "a=b=c" gives key a and value b=c; entries
        // without '=' are skipped, including the single entry when no extras are given.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // The class comes from the intent's component, so the launcher intent and a named one
        // start the same way.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(cls, intent).setup();
        // until the start has settled: past the splash, and the screen unchanged for two seconds of app time
        idle(12000);
        String shown = screen();
        // Then up to 30 rounds of 2 s each, stopping as soon as two readings in a row match; after
        // 60 s the last reading is used anyway.
        for (int i = 0; i < 30; i++) {
            idle(2000);
            // The comparison uses the old text, because the assignment replaces shown only after
            // the left side has been read.
            if (shown.equals(shown = screen())) {
                break;
            }
        }
        System.out.print(shown);
        File png = new File("target", "app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect for PNG, which is lossless.
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to " + png.getAbsolutePath());
    }

    /** The manifest's activity of that name (full, simple, or simple with AndroidAnnotations' '_'). */
    private static String manifestActivity(Application app, String name) throws PackageManager.NameNotFoundException {
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // With the name Reader, both a.b.Reader and a.b.Reader_ match, and the first matching
            // manifest entry wins.
            if (info.name.equals(name) || info.name.endsWith("." + name) || info.name.endsWith("." + name + "_")) {
                return info.name;
            }
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    /** The texts shown in every window, the activity's first, then its dialogs, and the last toast. */
    private static String screen() {
        StringBuilder out = new StringBuilder();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Hidden windows are left out.
            if (root.isShown()) {
                // A window is labelled by its layout title by default, and a shown dialog whose
                // decor view is this root relabels it with the dialog's class.
                String window = String.valueOf(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle());
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    window = dialog.getWindow().getDecorView() == root ? "dialog " + dialog.getClass().getName() : window;
                }
                out.append("== ").append(window).append('\n');
                texts(root, out);
            }
        }
        // Only the latest toast is reported.
        if (ShadowToast.getLatestToast() != null) {
            out.append("== toast\n  ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Only visible, non-empty TextViews are written, and each line of multi-line text is
        // indented so it stays under its window header.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace("\n", "\n  ")).append('\n');
        }
        // The loop condition doubles as the ViewGroup check, so leaf views end the recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The windows drawn one over the other where they stand on screen, dimmed behind a dialog as Android dims. */
    private static Bitmap draw() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The bitmap has the size of the first root window, and the other windows are placed
        // inside that area.
        View first = windows.getRootView(windows.getViewRootNames()[0]);
        Bitmap bitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root.isShown()) {
                // A dim-behind window darkens everything drawn so far with black at its dimAmount,
                // so 0.6 gives alpha 153.
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                Rect at = new Rect();
                // Gravity.apply turns the window's gravity, size and x/y offsets into its
                // rectangle inside the bitmap.
                Gravity.apply(params.gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, at);
                // save and restore stop each window's translation from shifting the next one.
                canvas.save();
                canvas.translate(at.left, at.top);
                root.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }
}
