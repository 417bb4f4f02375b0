/*
 * True for a plus sign, nonzero first digit and 8–15 digits total, like +8613800000000.
 */
package com.quanenor.vpn.features.account.viewmodels

fun isInternationalPhone(value: String): Boolean =
    value.matches(Regex("\\+[1-9][0-9]{7,14}"))
