/*
 * Adapter for the bookshelf grid that draws each ShelfInfo by its showType: activity entries,
 * Book, LocalBook and WebBook items, and blank slots. getView reuses a ShelfItemHolder kept as the
 * view's tag and also tags the view with its position, which refreshItem uses to rebind one
 * visible cell without a full notify. Select mode and the selectedItems set are shared by the
 * adapter and the click listeners the holder installs. Those listeners toggle membership, report
 * the new count to ShelfSelectionListener and refresh the cell. findPositionByBookId arms a
 * one-shot scale animation that bind plays, and covers load through Fresco.
 */
package com.alnedex.hmreader.app.biz.shelf.ui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;
import com.alnedex.hmreader.app.biz.shelf.listener.ShelfSelectionListener;
import com.alnedex.hmreader.app.biz.shelf.statistics.ShelfAddTracker;
import com.alnedex.hmreader.common.ScreenSize;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShelfGridAdapter extends BaseAdapter {

    private List<ShelfInfo> shelfList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Static, so the first adapter's screen size is kept for every later instance. It is used only
     * as the resize bound for local cover files in loadLocalCover.
     */
    private static int imageWidth;
    private static int imageHeight;
    private GridView gridView;

    private Drawable listenTagDrawable;

    private boolean selectMode = false;
    /**
     * Holds the ShelfInfo objects themselves, so membership follows ShelfInfo's equals and
     * hashCode. Items removed from shelfList by deleteSelected stay in this set until it is
     * cleared.
     */
    private Set<ShelfInfo> selectedItems = new HashSet<>();
    private ShelfSelectionListener selectionListener;

    /**
     * Together with readChapterIndex, this makes bindBook show the update tag for the book with
     * this id.
     */
    private String selectedBookId;

    private int readChapterIndex;

    private Uri localCoverUri;
    private Uri emptyCoverUri;

    /**
     * Never reassigned in this class, so network covers in loadOppActImage are requested without
     * resizing.
     */
    private ResizeOptions resizeOptions = null;
    /**
     * -1 means no animation is pending. findPositionByBookId sets it, and bind puts it back to -1
     * once the animation has started.
     */
    private int animatedPosition = -1;
    private boolean imageLoaded;

    public ShelfGridAdapter(GridView gridView, Context context, List<ShelfInfo> list, ShelfSelectionListener selectionListener) {
        this.shelfList = list;
        this.gridView = gridView;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        this.listenTagDrawable = ContextCompat.getDrawable(context, R.drawable.ic_tag_listen);

        this.selectionListener = selectionListener;

        this.localCoverUri = Uri.parse("res://" + IflyHelper.getPackageName() + "/" + R.drawable.cover_err);
        this.emptyCoverUri = Uri.parse("res://" + IflyHelper.getPackageName() + "/" + R.drawable.shelf_grid_book_mask_bg);

        if (imageWidth <= 0) {
            imageWidth = ScreenSize.getWidth();
        }

        if (imageHeight <= 0) {
            imageHeight = ScreenSize.getHeight();
        }
    }

    public List<ShelfInfo> getShelfList() {
        return shelfList;
    }

    /**
     * Empties the selection but keeps selectMode, unlike exitSelectMode, which also turns select
     * mode off.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Enters select mode with everything but the show type 2 entries selected. selectionListener
     * is not told, so a caller that shows the count must read getSelectedCount itself.
     */
    public void selectAll() {
        selectMode = true;
        selectedItems.addAll(shelfList);
        if (ListUtils.isNotEmpty(shelfList)) {
            for (ShelfInfo shelfInfo : shelfList) {
                // items of show type 2 are drawn as empty slots and are never selected
                if (shelfInfo.showType == 2) {
                    selectedItems.remove(shelfInfo);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectedBookId(String selectedBookId) {
        this.selectedBookId = selectedBookId;
    }

    public String getSelectedBookId() {
        return selectedBookId;
    }

    private void setAnimatedPosition(int animatedPosition) {
        this.animatedPosition = animatedPosition;
    }

    /**
     * Returns the first index whose book id equals bookId, or -1, skipping entries without a book.
     * A hit also arms the one-shot animation for that position. bookId must not be null, because
     * equals is called on it.
     */
    public int findPositionByBookId(String bookId) {
        for (int i = 0; i < shelfList.size(); i++) {
            ShelfInfo shelfInfo = shelfList.get(i);
            IBook currBook = shelfInfo.book;
            if (currBook != null && bookId.equals(currBook.getBookId())) {
                setAnimatedPosition(i);
                return i;
            }
        }

        return -1;
    }

    /**
     * Changing only the mode keeps selectedItems as they are, and bind reads both on the refresh
     * that follows.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Replaces any earlier selection with just this item and enters select mode. position must be
     * within shelfList.
     */
    public void selectItem(int position) {
        selectedItems.clear();
        selectedItems.add(shelfList.get(position));
        this.selectMode = true;
        notifyDataSetChanged();
    }

    public void exitSelectMode() {
        this.selectMode = false;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Returns the live set, not a copy, so changes by the caller alter which checkboxes bind shows
     * as checked.
     */
    public Set<ShelfInfo> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Removes the selected items from shelfList, which is the same list object passed to the
     * constructor, but leaves selectedItems untouched. With false the grid is not redrawn until a
     * later notify.
     */
    public void deleteSelected(boolean notifyChanged) {
        for (ShelfInfo selectedItem : selectedItems) {
            shelfList.remove(selectedItem);
        }
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return ListUtils.size(shelfList);
    }

    @Override
    public Object getItem(int position) {
        return ListUtils.getItem(shelfList, position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items before it are removed.
        return position;
    }

    /**
     * Rebinds a single cell in place by scanning the GridView's visible children for the one
     * tagged with this index. An out-of-range index, or one not on screen, does nothing. Example:
     * with cells 12 to 23 visible, refreshItem(5) finds no match and returns.
     */
    public void refreshItem(int index) {
        if (gridView == null || index < 0 || index >= ListUtils.size(shelfList)) {
            return;
        }
        View item = null;
        int count = gridView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = gridView.getChildAt(i);
            if (child != null) {
                Object tagPos = child.getTag(R.id.grid_item);
                if (tagPos != null && tagPos instanceof Integer) {
                    if ((Integer) tagPos == index) {
                        item = child;
                        break;
                    }
                }
            }
        }
        if (item != null) {
            ShelfItemHolder holder = (ShelfItemHolder)item.getTag();
            if (holder != null) {
                holder.bind(this, index, shelfList.get(index));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShelfItemHolder holder;
        // The holder is created once per inflated view and reused whenever the view is recycled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_shelf_item, null);
            holder = new ShelfItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ShelfItemHolder) convertView.getTag();
        }
        // The position tag must be rewritten on every call, because a recycled view may have shown
        // another index; refreshItem matches on it.
        convertView.setTag(R.id.grid_item, position);
        holder.bind(this, position, shelfList.get(position));
        return convertView;
    }

    /**
     * Both this and resetSelectionState trigger a full notify, so every visible book cell rechecks
     * its update tag.
     */
    public void setReadChapterIndex(int readChapterIndex) {
        this.readChapterIndex = readChapterIndex;
        notifyDataSetChanged();
    }

    /**
     * With a null id no book matches selectedBookId, so the update tag then depends only on each
     * book's own update status.
     */
    public void resetSelectionState() {
        this.selectedBookId = null;
        this.readChapterIndex = 0;
        notifyDataSetChanged();
    }

    /**
     * Caches the child views of one grid cell and binds a ShelfInfo into them. It is static, reads
     * adapter state through the adapter passed to each call, and is stored as the cell view's
     * plain tag.
     */
    static private class ShelfItemHolder {

        public View shelfLayout;
        public ImageView bgImage;
        public TextView bookNameView;
        public TextView recommendTag;
        public SimpleDraweeView coverImage;
        public ImageView listenTag;
        public ImageView updateTag;
        public ImageView offShelfTag;
        public View coverLayout;
        public CheckBox deleteSelect;
        public TextView localBookName;
        public RelativeLayout localBookLayout;
        public TextView localBookType;
        public View fromTag;

        public ShelfItemHolder(View view) {
            shelfLayout = view.findViewById(R.id.shelf_layout);
            bgImage = (ImageView) view.findViewById(R.id.bg);
            bookNameView = (TextView) view.findViewById(R.id.book_name);
            recommendTag = (TextView) view.findViewById(R.id.isShowRecommend);
            coverImage = (SimpleDraweeView) view.findViewById(R.id.msgImage);
            listenTag = (ImageView) view.findViewById(R.id.listen_tag);
            updateTag = (ImageView) view.findViewById(R.id.update_tag);
            offShelfTag = (ImageView) view.findViewById(R.id.off_shelf_tag);
            coverLayout = view.findViewById(R.id.book_cover_image_layout);
            deleteSelect = (CheckBox) view.findViewById(R.id.delete_select);
            localBookName = (TextView) view.findViewById(R.id.local_book_name);
            localBookType = (TextView) view.findViewById(R.id.local_book_type);
            localBookLayout = (RelativeLayout) view.findViewById(R.id.local_book_layout);
            fromTag = view.findViewById(R.id.from_tag);
        }

        /**
         * Puts the cell into its blank state: all tags hidden, the empty cover shown, no name, not
         * clickable, and the cover's file tag cleared so a later local-book bind loads its cover
         * again.
         */
        private void resetItemViews(ShelfGridAdapter adapter) {
            recommendTag.setVisibility(View.GONE);
            listenTag.setVisibility(View.GONE);
            updateTag.setVisibility(View.INVISIBLE);
            offShelfTag.setVisibility(View.GONE);
            deleteSelect.setVisibility(View.GONE);
            localBookName.setVisibility(View.GONE);
            localBookType.setVisibility(View.GONE);
            localBookLayout.setVisibility(View.GONE);
            Uri uri = adapter.emptyCoverUri;
            coverImage.setImageURI(uri);
            coverImage.setBackgroundResource(0);
            coverImage.setTag(R.id.grid_item_image_uri, null);
            bgImage.setVisibility(View.INVISIBLE);
            bookNameView.setText("");
            shelfLayout.setClickable(false);
            fromTag.setVisibility(View.GONE);
        }

        /**
         * Fills the cell by showType, then applies select mode and the pending animation. Show
         * type 2 returns early, so blank slots never get a checkbox, a click handler or the
         * animation. For a null info or an unlisted showType, no type-specific binding runs, but
         * the later steps still do.
         */
        void bind(final ShelfGridAdapter adapter, final int position, final ShelfInfo info) {
            if (info != null) {
                switch (info.showType){
                    case 0:
                        bindOppAct(info, adapter);
                        break;
                    case 1:
                        bindBook(info, adapter);
                        break;
                    case 2:
                        resetItemViews(adapter);
                        return;
                    case 3:
                        bindLocalBook(info, adapter);
                        break;
                    case 4:
                        bindWebBook(info, adapter);
                        break;
                    default:
                        break;
                }
            }

            // In select mode the cell and the checkbox both toggle the same set entry. refreshItem
            // then rebinds only this cell, so the checkbox redraws without a full notify.
            if (adapter.selectMode) {
                boolean selected = adapter.selectedItems.contains(info);
                deleteSelect.setVisibility(View.VISIBLE);
                deleteSelect.setChecked(selected);
                shelfLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.selectedItems.contains(info)) {
                            adapter.selectedItems.remove(info);
                        } else {
                            adapter.selectedItems.add(info);
                        }
                        if (adapter.selectionListener != null) {
                            adapter.selectionListener.onSelectedCountChanged(adapter.getSelectedCount());
                        }
                        adapter.refreshItem(position);
                    }
                });
                deleteSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adapter.selectedItems.contains(info)) {
                            adapter.selectedItems.remove(info);
                        } else {
                            adapter.selectedItems.add(info);
                        }
                        if (adapter.selectionListener != null) {
                            adapter.selectionListener.onSelectedCountChanged(adapter.getSelectedCount());
                        }
                        adapter.refreshItem(position);
                    }
                });
            } else {
                deleteSelect.setVisibility(View.GONE);
                // Only clickability is turned off here; a listener set during an earlier
                // select-mode bind is not removed.
                shelfLayout.setClickable(false);
            }

            // The animation plays once: after it starts, animatedPosition goes back to -1, so
            // later rebinds of the same position do not replay it.
            if (position == adapter.animatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(adapter.context, R.anim.book_shelf_scale_animation);
                coverLayout.startAnimation(animation);
                adapter.resetAnimatedPosition();
            }
        }

        /**
         * Expects info.oppContent to be non-null; when its activity is null, only fromTag is
         * changed. The activity is passed to loadOppActImage so the load outcome is reported to
         * ShelfAddTracker.
         */
        private void bindOppAct(ShelfInfo info, ShelfGridAdapter adapter) {
            OppAct activity = info.oppContent.activity;
            if (activity != null) {
                listenTag.setVisibility(View.GONE);
                updateTag.setVisibility(View.GONE);
                offShelfTag.setVisibility(View.GONE);
                localBookName.setVisibility(View.GONE);
                localBookType.setVisibility(View.GONE);
                localBookLayout.setVisibility(View.GONE);
                if (activity.title != null) {
                    bookNameView.setText(activity.title);
                }

                String url = BookUrlHelper.getCoverUrl(coverImage, activity);
                adapter.loadOppActImage(activity, url, coverImage);
                // Clearing the file tag lets a later local-book bind of this recycled view load
                // its own cover, because bindLocalBook skips loading when the tag already holds
                // the same File.
                coverImage.setTag(R.id.grid_item_image_uri, null);

                if (activity.isShowIcon) {
                    recommendTag.setVisibility(View.VISIBLE);
                } else {
                    recommendTag.setVisibility(View.GONE);
                }
            }
            fromTag.setVisibility(View.GONE);
        }

        /**
         * The update tag shows when the book reports an update, or when it is the selected book
         * and its readTextChapterId is below readChapterIndex. Example: selected book,
         * readTextChapterId 3 and readChapterIndex 5 show it; 5 and 5 hide it.
         */
        private void bindBook(ShelfInfo info, ShelfGridAdapter adapter) {
            Book book = (Book) info.book;
            int readType = book.getReadType();
            if (readType == Book.BOOK_READ_TYPE_AUDIO || readType == Book.BOOK_READ_TYPE_TTS) {
                listenTag.setVisibility(View.VISIBLE);
            } else {
                listenTag.setVisibility(View.GONE);
            }
            // Runs after the read-type check and can override it: the book now playing always gets
            // a visible, animated tag.
            updateListenTag(adapter, book.getBookId());
            if (book.getUpdateStatus() || (book.bookId.equals(adapter.selectedBookId) && book.readTextChapterId < adapter.readChapterIndex)) {
                updateTag.setVisibility(View.VISIBLE);
            } else {
                updateTag.setVisibility(View.INVISIBLE);
            }

            if (book.isOffTheShelf()) {
                offShelfTag.setVisibility(View.VISIBLE);
            } else {
                offShelfTag.setVisibility(View.GONE);
            }
            recommendTag.setVisibility(View.GONE);
            localBookName.setVisibility(View.GONE);
            localBookType.setVisibility(View.GONE);
            localBookLayout.setVisibility(View.GONE);
            bookNameView.setText(book.getName());
            String url = BookUrlHelper.getCoverUrl(coverImage, book);
            // A null activity means the load outcome of book covers is not sent to
            // ShelfAddTracker.
            adapter.loadOppActImage(null, url, coverImage);
            coverImage.setTag(R.id.grid_item_image_uri, null);
            fromTag.setVisibility(View.GONE);
        }

        /**
         * Type 2 gets the placeholder cover labelled TXT. Type 4 uses a cover file from
         * AudioStorage, cached on the ShelfInfo, or the placeholder labelled EPUB when that file
         * does not exist. Other types set only the name and the common tags.
         */
        private void bindLocalBook(ShelfInfo info, ShelfGridAdapter adapter) {
            LocalBook book = (LocalBook) info.book;
            String bookName = book.name;
            int type = book.type;
            bookNameView.setText(bookName);
            if (type == 2) {
                localBookLayout.setVisibility(View.VISIBLE);
                localBookName.setVisibility(View.VISIBLE);
                localBookName.setText(bookName);
                Uri uri = adapter.localCoverUri;
                coverImage.setImageURI(uri);
                coverImage.setTag(R.id.grid_item_image_uri, null);
                localBookType.setVisibility(View.VISIBLE);
                localBookType.setText("TXT");
            } else if (type == 4){
                File imageFile = info.mLocakBookImageFile;
                if (imageFile == null) {
                    imageFile = AudioStorage.getCoverFile(book.getPath());
                    info.mLocakBookImageFile = imageFile;
                }
                // Compared by reference: when the view's tag already holds the very File cached on
                // this ShelfInfo, cover and labels are left as they are, so rebinding the same
                // book does not reload its image.
                File oldFile = (File) coverImage.getTag(R.id.grid_item_image_uri);
                if (oldFile != imageFile) {
                    coverImage.setTag(R.id.grid_item_image_uri, imageFile);
                    if (imageFile.exists()) {
                        localBookLayout.setVisibility(View.GONE);
                        localBookName.setVisibility(View.GONE);
                        localBookType.setVisibility(View.GONE);
                        adapter.loadLocalCover(imageFile, coverImage);
                    } else {
                        localBookLayout.setVisibility(View.VISIBLE);
                        localBookName.setVisibility(View.VISIBLE);
                        localBookName.setText(bookName);
                        Uri uri = adapter.localCoverUri;
                        coverImage.setImageURI(uri);
                        localBookType.setVisibility(View.VISIBLE);
                        localBookType.setText("EPUB");
                    }
                }
            }

            // The read type here comes from the book's progress, whereas bindBook reads it from
            // the book itself.
            int readType = book.progress.getReadType();
            if (readType == Book.BOOK_READ_TYPE_AUDIO || readType == Book.BOOK_READ_TYPE_TTS) {
                listenTag.setVisibility(View.VISIBLE);
            } else {
                listenTag.setVisibility(View.GONE);
            }
            updateListenTag(adapter, book.getBookId());
            recommendTag.setVisibility(View.GONE);
            updateTag.setVisibility(View.INVISIBLE);
            offShelfTag.setVisibility(View.GONE);
            // bind's select-mode step runs after this, so the checkbox is shown again whenever
            // select mode is on.
            deleteSelect.setVisibility(View.GONE);
            bgImage.setVisibility(View.VISIBLE);
            fromTag.setVisibility(View.GONE);
        }

        /**
         * Always uses the placeholder cover with a fixed type label, plus the same listen-tag
         * logic as local books.
         */
        private void bindWebBook(ShelfInfo info, ShelfGridAdapter adapter) {
            WebBook book = (WebBook) info.book;
            String bookName = book.name;
            bookNameView.setText(bookName);
            localBookLayout.setVisibility(View.VISIBLE);
            localBookName.setVisibility(View.VISIBLE);
            localBookName.setText(bookName);
            localBookType.setVisibility(View.VISIBLE);
            localBookType.setText("网页");
            Uri uri = adapter.localCoverUri;
            coverImage.setImageURI(uri);
            coverImage.setTag(R.id.grid_item_image_uri, null);
            int readType = book.progress.getReadType();
            if (readType == Book.BOOK_READ_TYPE_AUDIO || readType == Book.BOOK_READ_TYPE_TTS) {
                listenTag.setVisibility(View.VISIBLE);
            } else {
                listenTag.setVisibility(View.GONE);
            }
            if (book.isDynamicPlate()) {
                updateListenTag(adapter, book.getBookId());
            } else {
                updateListenTag(adapter, book.getBookId());
            }
            recommendTag.setVisibility(View.GONE);
            updateTag.setVisibility(View.INVISIBLE);
            offShelfTag.setVisibility(View.GONE);
            deleteSelect.setVisibility(View.GONE);
            bgImage.setVisibility(View.VISIBLE);
            fromTag.setVisibility(View.GONE);
        }

        /**
         * Gives the cell of the book currently playing in PlayerService an animated drawable,
         * comparing ids with TextUtils.equals so null ids do not throw. For any other book it only
         * restores the static drawable, keeping the visibility the caller chose from the read
         * type.
         */
        private void updateListenTag(ShelfGridAdapter adapter, String bookId) {
            boolean isPlaying = false;
            PlayerService player = HMApp.getPlayer();
            if (player != null && player.isPlaying()) {
                IBook currBook = player.getPlayingBook();
                if (currBook != null) {
                    if (TextUtils.equals(currBook.getBookId(), bookId)) {
                        isPlaying = true;
                    }
                }
            }

            if (isPlaying) {
                listenTag.setVisibility(View.VISIBLE);
                Drawable bgDrawable = ContextCompat.getDrawable(adapter.context, R.drawable.shelf_audio_animation);
                listenTag.setImageDrawable(bgDrawable);
                Drawable bgImage = listenTag.getDrawable();
                // The animation is started only when the drawable actually set is an
                // AnimationDrawable that is not already running.
                if (bgImage != null && bgImage instanceof AnimationDrawable) {
                    AnimationDrawable ad = (AnimationDrawable) bgImage;
                    if (!ad.isRunning()) {
                        ad.start();
                    }
                }
            } else {
                listenTag.setImageDrawable(adapter.listenTagDrawable);
            }
        }

    }

    /**
     * Loads a network cover through Fresco, reusing the view's old controller, and a blank URL
     * gives a null source URI. On the final image or a failure, the view's plain tag is set to
     * true or false, and activity entries report the outcome to ShelfAddTracker. Any exception
     * while building the request goes to ExceptionHandler instead of propagating.
     */
    private void loadOppActImage(final OppAct oppAct, final String imgUrl, final SimpleDraweeView mSimpleDraweeView) {
        try {
            Uri uri = null;
            if (!StringUtils.isBlank(imgUrl)) {
                uri = Uri.parse(imgUrl);
            }
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(resizeOptions).build();
            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    imageLoaded = true;
                    if (oppAct != null) {
                        ShelfAddTracker.track(oppAct, true);
                    }
                    mSimpleDraweeView.setTag(true);
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {}

                @Override
                public void onFailure(String id, Throwable throwable) {
                    imageLoaded = false;
                    if (oppAct != null) {
                        ShelfAddTracker.track(oppAct, false);
                    }
                    mSimpleDraweeView.setTag(false);
                }
            };

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(mSimpleDraweeView.getController())
                    .setControllerListener(new BaseControllerListener<ImageInfo>())
                    .setControllerListener(controllerListener)
                    .build();
            mSimpleDraweeView.setController(controller);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Loads a local cover file bounded by the static screen size, with progressive rendering,
     * local thumbnail previews and autoplayed animations, reusing the view's old controller.
     */
    private  void loadLocalCover(File file, SimpleDraweeView imageView) {
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.fromFile(file))
                .setResizeOptions(new ResizeOptions(imageWidth, imageHeight)).setProgressiveRenderingEnabled(true).setLocalThumbnailPreviewsEnabled(true).build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request).setOldController(imageView.getController()).setAutoPlayAnimations(true).build();
        imageView.setController(controller);
    }

    /**
     * Called from bind right after the animation starts, which makes the animation one-shot.
     */
    private void resetAnimatedPosition() {
        this.animatedPosition = -1;
    }

}
