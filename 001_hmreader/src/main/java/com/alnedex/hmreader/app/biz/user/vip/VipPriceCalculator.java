/*
 * Static helpers for VIP books: they classify a book's promotion and time limit, compare the VIP
 * discount with a promotion price, and detect a book's change to free for VIP. The expiry banner
 * reads the VIP status from the user module. It also reads a comma-separated list of dismissed
 * book ids kept in preferences, which dismissExpiredTips appends to and isDismissed searches.
 */
package com.alnedex.hmreader.app.biz.user.vip;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;

import java.math.BigDecimal;

/**
 * Price rules of VIP books and the VIP-expiry banner of the reader and the listener.
 */
public class VipPriceCalculator {

    private static final String KEY_DISMISSED_BOOKS = "vip_fast_expired_poped_books";

    /** 1 no promotion, 2 special price, 3 free promotion. */
    public static int getPromotionType(BigDecimal price, BigDecimal promoPrice) {
        // A missing or negative promotion price means no promotion. Zero is checked before the
        // price comparison, so a free promotion gives 3 even when price is null. For example, at
        // price 10 a promotion of 8 gives 2, 0 gives 3, and 12 or 10 gives 1.
        if (promoPrice == null || promoPrice.signum() < 0) {
            return 1;
        }
        if (promoPrice.signum() == 0) {
            return 3;
        }
        return price != null && promoPrice.compareTo(price) < 0 ? 2 : 1;
    }

    /** 1 promotion with an end time still ahead, 2 promotion ended, 3 no time limit. */
    public static int getLimitType(Book book) {
        // An unparsable or missing endTime becomes -1 and, like 0, counts as no limit.
        long endTime = NumberUtils.parseLong(book.endTime, -1L);
        if (endTime <= 0) {
            return 3;
        }
        return endTime > System.currentTimeMillis() ? 1 : 2;
    }

    /** Whether the VIP discount gives a lower price than the promotion. */
    public static boolean isVipDiscountBetter(BigDecimal price, BigDecimal discountRate, BigDecimal promoPrice) {
        if (price == null || discountRate == null || promoPrice == null) {
            return false;
        }
        // Example: price 10 at rate 0.8 gives 8.0, which is below a promotion of 9, so the result
        // is true. BigDecimal compareTo ignores scale, so 8.0 and 8 compare equal.
        return price.multiply(discountRate).compareTo(promoPrice) < 0;
    }

    public static boolean isVipBook(Book book) {
        return Book.isFreeForVIP(book) || Book.isDiscountForVIP(book);
    }

    /** A book that was not free for VIP before and is now. */
    public static boolean isChangedToFree(String lastVipBookType, String vipBookType) {
        // For example, "2" to "1" or null to "1" gives true; "1" to "1" gives false.
        return !"1".equals(lastVipBookType) && "1".equals(vipBookType);
    }

    /** Remembers the book's current VIP type, so the change is told only once. */
    public static void markNotified(IBook book) {
        if (book instanceof Book) {
            PreferenceUtils.getInstance().putString("book_vip_type_" + book.getBookId(), ((Book) book).vipBookType);
        }
    }

    /**
     * Shows the banner on a VIP book while the user's VIP is about to expire or has expired, unless
     * the user closed it for this book.
     */
    public static void showExpiredTips(Book book, Context context, View layout, TextView tipsView) {
        VipStatus status = AppModule.getUserModule().getVipStatus();
        boolean show = isVipBook(book) && !isDismissed(book)
                && (status.isVipFastExpired() || status.isVipExpired());
        layout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            tipsView.setText(status.isVipExpired() ? R.string.d1_vip_expired_tips : R.string.d1_vip_fast_expired_tips);
        }
    }

    public static void dismissExpiredTips(Book book) {
        if (!isDismissed(book)) {
            String books = PreferenceUtils.getInstance().getString(KEY_DISMISSED_BOOKS, "");
            PreferenceUtils.getInstance().putString(KEY_DISMISSED_BOOKS, books + "," + book.getBookId());
        }
    }

    private static boolean isDismissed(Book book) {
        String books = PreferenceUtils.getInstance().getString(KEY_DISMISSED_BOOKS, "");
        // Wrapping in commas matches whole ids only: a stored ",12,34" becomes ",,12,34,", which
        // contains ",34," but not ",3,".
        return ("," + books + ",").contains("," + book.getBookId() + ",");
    }
}
