/*
 * Gson target for a store book, plus shelf state kept on the device. Flag checks compare string
 * codes and treat null as the default case. Progress is created lazily and kept in step with two
 * chapter fields: setProgress copies the chapter index into the text or the listening position,
 * depending on the read type. Identity, equality and hashing all depend on bookId.
 */
package com.alnedex.hmreader.app.bean;

/**
 * A book of the store, as the server describes it (parsed with Gson), together with the shelf's
 * local state (progress, update badge, on-shelf flag).
 * Flags from the server are strings: "1" yes, "0" no.
 */
public class Book implements IBook {

    /**
     * Read types held in BookProgress.readType; 1 reads text, while 2 and 3 both count as
     * listening in setProgress.
     */
    public static final int BOOK_READ_TYPE_READ = 1;
    public static final int BOOK_READ_TYPE_TTS = 2;
    public static final int BOOK_READ_TYPE_AUDIO = 3;

    public static final String OFF_THE_SHELF = "1";

    /** chargeMode: free, by chapter, by whole book. */
    public static final String CHARGE_FREE = "0";
    public static final String CHARGE_BY_CHAPTER = "1";
    public static final String CHARGE_BY_BOOK = "2";

    /** Local row id of the shelf store. */
    public Long id;
    public String bookId;
    public String name;
    public String author;
    public String authorId;
    /** "1": the author has a home page. */
    public String isHomePage;
    public String anchorId;
    public String anchor;
    public String coverUrl;
    public String description;
    public String words;
    /** Display text, such as "连载" or "完结". */
    public String serialStatus;
    public String firstCategoryId;
    public String firstCategory;
    public String secondCategoryId;
    public String secondCategory;
    public String thirdCategoryId;
    public String thirdCategory;
    public String latestChapterId;
    public String latestChapterName;
    public int latestChapterCount;
    public String updateTime;
    public String chapterUpdateTime;
    /** "1": the book has recorded audio. */
    public String hasAudio;
    public String audioUpdateTime;
    public int audioLatestChapterCount;
    public String audioLatestChapterName;
    public String price;
    public String promotionPrice;
    /** Promotion end, epoch millis as a string. */
    public String endTime;
    public String chargeMode;
    /** First paid chapter index, as a string. */
    public String startChargeChapter;
    public String contentId;
    public String storageMedium;
    public String chargeSys;
    public String contentType;
    public String scores;
    /** "0" none, "1" free for VIP, "2" discount for VIP. */
    public String vipBookType;
    public String sourceSite;
    public String audioSourceSite;
    public String resourceType;
    /** 1 original, 2 publisher, 3 copyright expired. */
    public int bookSource;
    public String audioSource;
    /** "0" unpublished, "1" published, "2" blocked. */
    public String publishStatus;
    public String offShelf;
    /** "1": the audio has lyrics (text synchronised to the audio). */
    public String lyricStatus;
    public String audioSeriaStatus;
    public String baId;
    public String virtualAnchorId;
    public String tpCopyright;
    /** "1" text, "2" EPUB. */
    public String bookType;
    /** "0": text to speech is not allowed. */
    public String ttsStatus;
    public String grantEndMsg;
    /**
     * -1 is the value IBook defines for no background music.
     */
    public long backAudioId = -1;

    /**
     * Default 1-based chapter positions for text and for listening. The lazy progress starts at
     * readTextChapterId, and setProgress rewrites one of them.
     */
    public int readTextChapterId = 1;
    public int listenAudioChapterId = 1;
    /** Whether the book is on the shelf. */
    public boolean visibility;
    /** The shelf shows an update badge. */
    public boolean updateStatus;
    public BookProgress progress;

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getDescription() {
        return description;
    }

    public String getWords() {
        return words;
    }

    public String getSerialStatus() {
        return serialStatus;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getLatestChapterCount() {
        return latestChapterCount;
    }

    public int getAudioLatestChapterCount() {
        return audioLatestChapterCount;
    }

    public String getFirstCategoryId() {
        return firstCategoryId;
    }

    public String getSecondCategory() {
        return secondCategory;
    }

    public String getSecondCategoryId() {
        return secondCategoryId;
    }

    public int getBookSource() {
        return bookSource;
    }

    public String getGrantEndMsg() {
        return grantEndMsg;
    }

    public String getOffShelf() {
        return offShelf;
    }

    public boolean getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(boolean updateStatus) {
        this.updateStatus = updateStatus;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    /**
     * Like the two setters below, this creates the default progress when none exists yet.
     */
    public int getReadType() {
        return getProgress().getReadType();
    }

    public void setReadType(int readType) {
        getProgress().setReadType(readType);
    }

    public void setLastReadTime(long lastReadTime) {
        getProgress().setLastReadTime(lastReadTime);
    }

    @Override
    public int getType() {
        // Store books report 3 for EPUB and 1 for text, the codes listed in IBook.
        return isEpubBook() ? 3 : 1;
    }

    @Override
    public IBookProgress getProgress() {
        if (progress == null) {
            // Starts at the text chapter with offset 0, read type 1 and time 0;
            // listenAudioChapterId is not used here.
            progress = new BookProgress(bookId, readTextChapterId, 0, BOOK_READ_TYPE_READ, 0);
        }
        return progress;
    }

    @Override
    public void setProgress(IBookProgress progress) {
        // A BookProgress passed in is stored as the same instance, so later changes through either
        // reference are seen by both.
        this.progress = BookProgress.from(bookId, progress);
        // Example: progress at chapter 7 with read type 2 sets listenAudioChapterId to 7 and
        // leaves readTextChapterId as it was.
        if (this.progress.getReadType() == BOOK_READ_TYPE_READ) {
            readTextChapterId = this.progress.getLastReadChapterIndex();
        } else {
            listenAudioChapterId = this.progress.getLastReadChapterIndex();
        }
    }

    @Override
    public boolean isValid() {
        // An id of only spaces, such as " ", is not valid.
        return bookId != null && bookId.trim().length() > 0;
    }

    public boolean isEpubBook() {
        return "2".equals(bookType);
    }

    @Override
    public boolean isFree() {
        // A null charge mode counts as free; any value other than "0", "1" or "2" is neither free
        // nor one of the two charge kinds.
        return chargeMode == null || CHARGE_FREE.equals(chargeMode);
    }

    public boolean isChargeByChapter() {
        return CHARGE_BY_CHAPTER.equals(chargeMode);
    }

    @Override
    public boolean isChargeByBook() {
        return CHARGE_BY_BOOK.equals(chargeMode);
    }

    public boolean isVIPFree() {
        return "1".equals(vipBookType);
    }

    public boolean isPublished() {
        // Any status other than "0", including null, counts as published.
        return !"0".equals(publishStatus);
    }

    public boolean isBlocked() {
        // Blocked when the status is "2" or the off-shelf flag is "1", whatever the publish status
        // is.
        return "2".equals(publishStatus) || isOffTheShelf();
    }

    @Override
    public boolean isOffTheShelf() {
        return OFF_THE_SHELF.equals(offShelf);
    }

    public boolean isPublisherBook() {
        return bookSource == 2;
    }

    public boolean isHomePage() {
        return "1".equals(isHomePage);
    }

    public boolean hasAudio() {
        return "1".equals(hasAudio);
    }

    public boolean hasText() {
        // EPUB books count as having text even when the chapter count is 0.
        return latestChapterCount > 0 || isEpubBook();
    }

    public boolean hasLyric() {
        return "1".equals(lyricStatus);
    }

    public boolean hasAudioAndNoText() {
        return hasAudio() && !hasText();
    }

    @Override
    public boolean canPlay() {
        // Playable by speech unless ttsStatus is exactly "0" (null allows it), or in any case when
        // recorded audio exists.
        return !"0".equals(ttsStatus) || hasAudio();
    }

    @Override
    public boolean sharable() {
        // Example: publishStatus "1" with offShelf "1" is published but blocked, so the book
        // cannot be shared.
        return isPublished() && !isBlocked();
    }

    @Override
    public long getDefaultBackAudioId() {
        return backAudioId;
    }

    public static boolean isFreeForVIP(Book book) {
        return book != null && book.isVIPFree();
    }

    public static boolean isDiscountForVIP(Book book) {
        return book != null && "2".equals(book.vipBookType);
    }

    public static boolean isSerialize(Book book) {
        // Matches any status text that contains the serial marker, not only an exact match.
        return book != null && book.serialStatus != null && book.serialStatus.contains("连载");
    }

    @Override
    public boolean equals(Object o) {
        // Compares bookId only, so two objects with the same id are equal even if their other
        // fields differ.
        return o instanceof Book && bookId != null && bookId.equals(((Book) o).bookId);
    }

    @Override
    public int hashCode() {
        // Hashes bookId alone, in line with equals.
        return bookId == null ? 0 : bookId.hashCode();
    }

    @Override
    public String toString() {
        return "Book{bookId=" + bookId + ", name=" + name + "}";
    }
}
