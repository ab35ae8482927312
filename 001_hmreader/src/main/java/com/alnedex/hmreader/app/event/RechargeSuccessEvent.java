package com.alnedex.hmreader.app.event;

/**
 * Posted after a successful recharge.
 */
public class RechargeSuccessEvent {
}
