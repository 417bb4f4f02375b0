/*
 * Sign-in or sign-up choice, each with its display label.
 */
package com.quanenor.vpn.features.account.viewmodels

enum class AuthMode(val label: String) {
    SignIn("登录"),
    SignUp("注册")
}
