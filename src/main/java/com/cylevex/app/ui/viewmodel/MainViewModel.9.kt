package com.cylevex.app.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylevex.app.data.local.ClickSubPreferences
import com.cylevex.app.data.model.ClickSubPopup
import com.cylevex.app.data.remote.ClickSubShopClient
import com.cylevex.app.util.AppUpdateManager
import com.cylevex.app.util.AppUpdateState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = ClickSubPreferences(application)
    private val shopClient = ClickSubShopClient()

    private val _accountState = MutableStateFlow(AccountUiState())

    private val _activePopup = MutableStateFlow<ClickSubPopup?>(null)

    private val _updateState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    private val _dismissedUpdateCode = MutableStateFlow(0)

    fun dismissPopup(popup: ClickSubPopup) {
        viewModelScope.launch {
            val uid = _accountState.value.user?.id ?: ""
            val key = "${uid}_${popup.id}_${popup.version}"
            prefs.markPopupDismissed(key)
            _activePopup.value = null
        }
    }

    fun dismissAppUpdate(versionCode: Int) {
        _dismissedUpdateCode.value = versionCode
        _updateState.value = AppUpdateState.Idle
    }

    fun startInAppUpdate(context: Context) {
        val url = _accountState.value.config.updateUrl.trim()
        if (!url.startsWith("http", ignoreCase = true)) {
            _updateState.value = AppUpdateState.Error("No update APK URL configured in Admin.")
            return
        }
        if (_updateState.value is AppUpdateState.Downloading) return
        viewModelScope.launch {
            _updateState.value = AppUpdateState.Downloading(0, 0f, 0f)
            AppUpdateManager.downloadUpdateApk(context, url) { state ->
                _updateState.value = state
            }.onSuccess { file ->
                if (AppUpdateManager.canInstallPackages(context)) {
                    _updateState.value = AppUpdateState.ReadyToInstall(file, false)
                    AppUpdateManager.launchApkInstaller(context, file)
                } else {
                    _updateState.value = AppUpdateState.ReadyToInstall(file, true)
                    AppUpdateManager.openInstallPermissionSettings(context)
                }
            }.onFailure { e ->
                _updateState.value = AppUpdateState.Error(e.localizedMessage ?: "Download failed")
            }
        }
    }

    fun installDownloadedApk(context: Context) {
        val state = _updateState.value
        if (state is AppUpdateState.ReadyToInstall) {
            if (AppUpdateManager.canInstallPackages(context)) {
                AppUpdateManager.launchApkInstaller(context, state.file)
            } else {
                AppUpdateManager.openInstallPermissionSettings(context)
            }
        }
    }

    fun loginAccount(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _accountState.value = _accountState.value.copy(authError = "Enter email and password")
            return
        }
        viewModelScope.launch {
            _accountState.value = _accountState.value.copy(isAuthLoading = true, authError = null, authMessage = null)
            runCatching { shopClient.login(email, password) }
                .onSuccess { r ->
                    shopClient.setAuthToken(r.token)
                    prefs.saveClickSubSession(r.token, user = r.user)
                    _accountState.value = _accountState.value.copy(
                        isAuthLoading = false,
                        user = r.user,
                        authToken = r.token,
                        authMessage = r.message,
                    )
                    showToast("Welcome back, ${r.user.name}!")
                    syncAdminConfigAndSession()
                    loadSubscriptionPlans()
                    loadLoggedDevices()
                    loadPlatforms(force = true)
                }
                .onFailure { e ->
                    _accountState.value = _accountState.value.copy(isAuthLoading = false, authError = e.localizedMessage ?: "Sign in failed")
                }
        }
    }

    fun registerAccount(name: String, phone: String, email: String, password: String) {
        if (name.isBlank() || email.isBlank() || password.length < 4) {
            _accountState.value = _accountState.value.copy(authError = "Fill name, valid email & password (4+ chars)")
            return
        }
        viewModelScope.launch {
            _accountState.value = _accountState.value.copy(isAuthLoading = true, authError = null, authMessage = null)
            runCatching { shopClient.register(name, phone, email, password) }
                .onSuccess { r ->
                    shopClient.setAuthToken(r.token)
                    prefs.saveClickSubSession(r.token, user = r.user)
                    _accountState.value = _accountState.value.copy(
                        isAuthLoading = false,
                        user = r.user,
                        authToken = r.token,
                        authMessage = r.message,
                    )
                    showToast("Account created!")
                    syncAdminConfigAndSession()
                    loadLoggedDevices()
                    loadPlatforms(force = true)
                }
                .onFailure { e ->
                    _accountState.value = _accountState.value.copy(isAuthLoading = false, authError = e.localizedMessage ?: "Registration failed")
                }
        }
    }

}
