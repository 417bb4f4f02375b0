/*
 * Holds four immutable flags describing which registration conditions apply, including a closed
 * state.
 */
package com.quanenor.vpn.features.account.viewmodels

data class RegistrationRequirements(
    val emailVerification: Boolean,
    val inviteRequired: Boolean,
    val captchaRequired: Boolean,
    val closed: Boolean
)
