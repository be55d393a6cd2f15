package com.britenia.zanplayer.api.model.pay;

/**
 * Result handed to ZanplayerApplication.onPayResult. No caller reads a member.
 */
public class PayResponse {
}
