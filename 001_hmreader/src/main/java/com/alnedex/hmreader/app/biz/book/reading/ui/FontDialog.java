/*
 * A dialog at the bottom of the screen that lists fonts. A system entry is always first, followed
 * by whatever the server's font list returns. Tapping a font either applies it at once, when it
 * has no download URL or its file is already in the font directory, or downloads it on a
 * background task into a temp file, renames that file into place and then applies it. Applying
 * stores the path on the Font, tells the listener and redraws the rows. The in-use mark comes from
 * ReadConfig's font name, which this dialog reads but never writes.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.reading.data.font.FontStorage;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 选择阅读字体：系统字体或服务器提供的字体（第一次使用时下载到字体目录）。
 */
public class FontDialog extends DialogFragment {

    public interface FontChangeListener {
        /** fontPath is "" for the system font. */
        void onFontChanged(String fontPath, Font font);
    }

    /**
     * listener and bottomMargin are set only through newInstance.
     */
    private FontChangeListener listener;
    private int bottomMargin;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Backing list of the adapter; index 0 is always the system entry and server fonts are
     * appended after it.
     */
    private final List<Font> fonts = new ArrayList<>();
    private ArrayAdapter<Font> adapter;

    public static FontDialog newInstance(FontChangeListener listener, int bottomMargin) {
        FontDialog dialog = new FontDialog();
        dialog.listener = listener;
        dialog.bottomMargin = bottomMargin;
        return dialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setGravity(Gravity.BOTTOM);
            // With bottom gravity, y is the offset from the bottom edge, so the dialog sits
            // bottomMargin pixels above it.
            window.getAttributes().y = bottomMargin;
        }
        View view = inflater.inflate(R.layout.dialog_font, container, false);
        // Cleared before the system entry is added, so a recreated view does not repeat entries.
        fonts.clear();
        // The system entry has id "0" and an empty path, matching the "" that the listener
        // contract gives for the system font.
        fonts.add(new Font("0", getString(R.string.font_system), ""));
        adapter = new ArrayAdapter<Font>(inflater.getContext(), R.layout.item_font, R.id.font_name, fonts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                Font font = getItem(position);
                ((TextView) item.findViewById(R.id.font_name)).setText(font.getName());
                // A blank configured name marks only row 0 as in use; otherwise rows match by
                // name, so a configured name "A" marks the row named "A".
                boolean using = StringUtils.isBlank(ReadConfig.getFontName()) ? position == 0
                        : font.getName().equals(ReadConfig.getFontName());
                ((TextView) item.findViewById(R.id.font_state)).setText(using ? R.string.font_in_use
                        : isDownloaded(font) ? R.string.font_use : R.string.font_download);
                return item;
            }
        };
        ListView list = view.findViewById(R.id.font_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectFont(fonts.get(position));
            }
        });
        // The server list arrives later and is appended after the system entry.
        loadFonts();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    private void loadFonts() {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/font/list"))
                .addCommonParams(true)
                .callback(new ActionCallback<List<Font>>() {
                    @Override
                    public void onResponse(List<Font> result) {
                        // Results are appended, never replaced; a null result leaves the list with
                        // only the system entry.
                        if (result != null && adapter != null) {
                            fonts.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(IflyException e) {
                        // only the system font then
                    }
                }));
    }

    private static File fontFile(Font font) {
        // The file is named by font id, so fonts that share an id share one file.
        return new File(FontStorage.getFontDir(), font.getId() + ".ttf");
    }

    private static boolean isDownloaded(Font font) {
        // A font without a URL counts as downloaded; otherwise the final file must exist, and a
        // leftover .tmp file does not count.
        return StringUtils.isBlank(font.url) || fontFile(font).exists();
    }

    private void selectFont(final Font font) {
        if (StringUtils.isBlank(font.url)) {
            // A null path becomes "", so the system font always reaches the listener as "".
            applyFont(font.getPath() == null ? "" : font.getPath(), font);
            return;
        }
        final File file = fontFile(font);
        if (file.exists()) {
            applyFont(file.getAbsolutePath(), font);
            return;
        }
        HMToast.show(getContext(), R.string.font_downloading);
        CommonExecutor.execute(new CommonExecutor.ReturnTask<File>() {
            @Override
            public File run() throws Exception {
                file.getParentFile().mkdirs();
                // Writing to a .tmp file and renaming only at the end means the final file exists
                // only after a complete download.
                File tmp = new File(file.getPath() + ".tmp");
                // URLs that start with "http" (which covers https) are used as they are; anything
                // else is resolved through AppConfig.getUrl.
                Request request = new Request.Builder().url(font.url.startsWith("http") ? font.url : AppConfig.getUrl(font.url)).build();
                try (Response response = HttpClientHolder.getInstance().getOkHttpClient().newCall(request).execute();
                     InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(tmp)) {
                    // The status is checked inside the try block, so response, stream and file all
                    // close when it throws.
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException("font download failed: " + response.code());
                    }
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // A failed rename throws, which sends the task to the failure toast instead of
                // applying the font.
                if (!tmp.renameTo(file)) {
                    throw new IllegalStateException("font save failed");
                }
                return file;
            }
        }, new CommonExecutor.OnExecuteCompleteListener2<File>() {
            @Override
            public void onExecuteComplete(boolean success, File result, Throwable throwable) {
                if (success) {
                    applyFont(result.getAbsolutePath(), font);
                } else if (getContext() != null) {
                    HMToast.show(getContext(), R.string.font_download_failed);
                }
            }
        });
    }

    private void applyFont(String path, Font font) {
        // The chosen path is stored on the Font itself before the listener hears of it.
        font.path = path;
        if (listener != null) {
            listener.onFontChanged(path, font);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
