// Stand-in for WalletConstants of com.google.android.gms:play-services-wallet, which Maven Central
// does not serve. It has only the constant the app reads, with the real library's value.
package com.google.android.gms.wallet

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
}
