/*
 * Plain serializable holder for one book's purchase terms, with no logic.
 */
package com.alnedex.hmreader.app.biz.user.domain;

import java.io.Serializable;

/**
 * Charge of an EPUB book that is sold whole: the spines from spineIndex on need a purchase.
 */
public class EpubChargeInfo implements Serializable {
    public String bookId;
    public int price;
    public int spineIndex;
    public String tips;
}
