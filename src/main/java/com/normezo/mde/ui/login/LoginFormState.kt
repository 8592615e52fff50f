package com.normezo.mde.ui.login

/**
 * Data validation state of the login form.
 */
data class LoginFormState(val usernameError: String? = null)
