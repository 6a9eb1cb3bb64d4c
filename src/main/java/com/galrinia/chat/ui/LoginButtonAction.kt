package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Argument-free callback that captures the login screen's scope, state holders and error texts,
 * and on each invoke hands them in this order to startLogin.
 */
class LoginButtonAction(val scope: CoroutineScope,val server: MutableState<String>,val email: MutableState<String>,val api: AuthApi,val store: TokenStore,val context: Context,val onSuccess: () -> Unit,val badCredentialsText: String,val noNetworkText: String,val serverNotFoundText: String,val unreachableText: String,val certificateText: String,val serverErrorText: String,val password: MutableState<String>,val error: MutableState<String?>,val busy: MutableState<Boolean>) : Function0<Any?> {
    override fun invoke()=startLogin(scope,server,email,api,store,context,onSuccess,badCredentialsText,noNetworkText,serverNotFoundText,unreachableText,certificateText,serverErrorText,password,error,busy)
}

/** The Login button's action: marks the screen busy, clears the error and runs [submitLogin]. */
fun startLogin(scope: CoroutineScope, server: MutableState<String>, email: MutableState<String>, api: AuthApi, store: TokenStore, context: Context, onSuccess: () -> Unit, badCredentialsText: String, noNetworkText: String, serverNotFoundText: String, unreachableText: String, certificateText: String, serverErrorText: String, password: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    busy.value = true
    error.value = null
    scope.launch {
        submitLogin(api, store, context, onSuccess, badCredentialsText, noNetworkText, serverNotFoundText, unreachableText, certificateText, serverErrorText, server, email, password, error, busy)
    }
}
