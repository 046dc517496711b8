/*
 * Immutable holder for four string settings; equality and copy cover all four fields.
 */
package com.caltevan.dompettogel

data class WebConfig(
    val moneysite: String,
    val livechat: String,
    val rtp: String,
    val jp: String
)
