/*
 * Callbacks a read model makes to the page that hosts it: buying a chapter or an EPUB, opening the
 * audio page, and reporting the current and neighbouring catalog positions when the page moves or
 * their info changes.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.model;

import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;

/**
 * What a read model asks of the reader page hosting it.
 */
public interface ReadModelListener {

    /**
     * A chapter (or, with chargeInfo, an EPUB) has to be bought; status is the chapter index, or -1.
     */
    void onChapterNeedBuy(BookReadModel readModel, IChapter chapter, EpubChargeInfo chargeInfo, int status, PayResultListener payResultListener);

    void onOpenAudioPage();

    /**
     * The page moved; overflow is true when the user turned the page.
     */
    void onChapterChanged(ICatalogItem catalogItem, int offset, ICatalogItem otherCatalogItem, int otherOffset, boolean overflow);

    void onChapterInfoChanged(ICatalogItem catalogItem, ICatalogItem otherCatalogItem);
}
