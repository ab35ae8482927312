/*
 * Plain data holder with no logic, filled from the server's answer.
 */
package com.alnedex.hmreader.app.biz.user.domain;

import java.util.List;

/**
 * The server's answer to a chapter or book purchase.
 */
public class OrderChapterInfo {
    public String orderId;
    public String bookId;
    public List<Integer> chapterIds;
    public int cost;
    public int balance;
}
