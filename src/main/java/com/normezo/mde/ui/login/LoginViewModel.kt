/*
 * Holds the login screen's LiveData. loginDataChanged sets value, so it must run on the main
 * thread, and it posts an error text only for a blank or whitespace-only username.
 */
package com.normezo.mde.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class LoginViewModel : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    fun loginDataChanged(username: String) {
        _loginForm.value = LoginFormState(usernameError = if (username.isBlank()) "Bitte Benutzer eingeben" else null)
    }
}
