/*
 * Lets a HomeViewModel be passed where a no-argument Unit function is expected.
 */
package com.quanenor.vpn.features.home.views

import com.quanenor.vpn.features.home.viewmodels.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference to HomeViewModel.testSpeed bound to the given view model
internal class HomeScreenTestSpeed(viewModel: HomeViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        HomeViewModel::class.java,
        "testSpeed",
        "testSpeed()V",
        0,
    ),
    Function0<Any?> {
    /**
     * Runs testSpeed on the view model given to the constructor, which is kept as the reference's
     * receiver.
     */
    override fun invoke() = invokeTestSpeed()

    fun invokeTestSpeed() {
        (this.receiver as HomeViewModel).testSpeed()
    }
}
