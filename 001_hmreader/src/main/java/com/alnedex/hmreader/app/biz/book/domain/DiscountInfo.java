/*
 * Holds the discount rate as text, not as a number.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;

/**
 * The VIP discount of a book: the rate as a decimal string, such as "0.8".
 */
public class DiscountInfo implements Serializable {

    public String discount;
}
