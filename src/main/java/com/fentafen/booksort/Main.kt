/*
 * Starts the desktop window and moves between the sign-in forms, the account page with membership
 * purchase, and the app update page. main builds one FentafenBackendApi, a session file store and
 * a sync scheduler, and wires them into a BackendAccountSession whose state alone decides which
 * pages show. BooksortApp collects that state and hands every page the same composition coroutine
 * scope for its network calls. Each page keeps its own loading flag, error text and result text in
 * remembered state. The remembered-login file and the session file both live in the user's
 * .booksort folder.
 */
package com.fentafen.booksort

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.fentafen.booksort.backend.BackendAccountSession
import com.fentafen.booksort.backend.BackendApiException
import com.fentafen.booksort.backend.BackendLoginState
import com.fentafen.booksort.backend.BackendSession
import com.fentafen.booksort.backend.BackendSessionStorage
import com.fentafen.booksort.backend.EnterprisePaidSeatOverview
import com.fentafen.booksort.backend.FentafenBackendApi
import com.fentafen.booksort.backend.PaymentPlanCatalog
import com.fentafen.booksort.backend.SmsPurpose
import com.fentafen.booksort.backend.authErrorMessage
import com.fentafen.booksort.data.history.ScanSyncScheduler
import com.fentafen.booksort.stubs.AlipayPayment
import com.fentafen.booksort.stubs.PackageInstaller
import com.fentafen.booksort.ui.screens.login.AccountLoginScreen
import com.fentafen.booksort.ui.screens.login.PhoneCodeFormScreen
import com.fentafen.booksort.ui.screens.membership.MembershipPurchaseSection
import com.fentafen.booksort.ui.screens.membership.paymentChannelLabel
import com.fentafen.booksort.ui.screens.membership.paymentOrderStatusLabel
import com.fentafen.booksort.ui.screens.profile.AppUpdateScreen
import com.fentafen.booksort.ui.screens.profile.AppUpdateScreenModel
import com.fentafen.booksort.ui.theme.FentafenColors
import com.fentafen.booksort.ui.theme.FentafenDimens
import com.fentafen.booksort.update.checkForUpdate
import com.fentafen.booksort.update.downloadUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.util.Properties

fun main() {
    // Every file of the program sits under .booksort in the user's home. The folder is not created
    // here, so each writer calls mkdirs before saving.
    val dataDir = File(System.getProperty("user.home"), ".booksort")
    // When the environment variable is set, it overrides the base URL built into the app.
    val api = FentafenBackendApi(System.getenv("FENTAFEN_API_BASE_URL") ?: BuildConfig.FENTAFEN_API_BASE_URL)
    // No screen of this program records scans, so there is no scan history to send: the sync only
    // logs that it ran.
    val syncScheduler = ScanSyncScheduler(CoroutineScope(SupervisorJob() + Dispatchers.IO)) {
        println("扫码记录同步：没有待上传的记录")
    }
    // The session is stored in session.json inside the data folder, and the session receives the
    // same scheduler.
    val accountSession = BackendAccountSession(api, BackendSessionStorage(File(dataDir, "session.json")), syncScheduler)
    application {
        Window(onCloseRequest = ::exitApplication, title = "书筛", state = rememberWindowState(width = 440.dp, height = 860.dp)) {
            BooksortApp(accountSession, dataDir)
        }
    }
}

/**
 * Records which signed-out form is showing. It lives in local Compose state, not in the account
 * session.
 */
private enum class AuthScreen { LOGIN, REGISTER, RESET_PASSWORD }

/**
 * Refreshes a stored session once, then shows the sign-in screens while signed out and the account
 * page while signed in.
 */
@Composable
fun BooksortApp(accountSession: BackendAccountSession, dataDir: File) {
    // Each change of the session state recomposes the app, so signing in or out swaps the page
    // with no explicit navigation.
    val state by accountSession.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Because the key is Unit, this runs once when the app first composes and not on later
    // recompositions.
    LaunchedEffect(Unit) { accountSession.refresh() }
    MaterialTheme {
        // Binding to current lets the SignedIn branch read its session. Every other state, Loading
        // and Error included, keeps the sign-in forms composed, so the chosen form stays put while
        // a request runs.
        when (val current = state) {
            is BackendLoginState.SignedIn -> SignedInPage(accountSession, current.session, dataDir, scope)
            else -> SignedOutPages(accountSession, current, dataDir, scope)
        }
    }
}

@Composable
private fun SignedOutPages(
    accountSession: BackendAccountSession,
    state: BackendLoginState,
    dataDir: File,
    scope: CoroutineScope,
) {
    // This value survives Loading and Error because SignedOutPages stays composed through them. It
    // is back at LOGIN after a sign-out, because SignedInPage took this composable's place in
    // between.
    var screen by remember { mutableStateOf(AuthScreen.LOGIN) }
    val isLoading = state is BackendLoginState.Loading
    val errorMessage = (state as? BackendLoginState.Error)?.message
    // Clears any leftover error before switching forms, so a failure on one form does not appear
    // on the next.
    val goTo: (AuthScreen) -> Unit = {
        accountSession.clearError()
        screen = it
    }
    when (screen) {
        AuthScreen.LOGIN -> {
            // Read when the login form enters the composition. Leaving for another form drops the
            // value, so returning rereads the file.
            val remembered = remember { loadRememberedLogin(dataDir) }
            // The remember box starts ticked only when the file holds an account. A missing file
            // gives empty fields and an unticked box.
            AccountLoginScreen(
                onPasswordLogin = { account, password, rememberPassword ->
                    scope.launch {
                        // The file is written only after the server accepts the password, so a
                        // mistyped password is never kept. SMS login and registration leave the
                        // file untouched.
                        if (accountSession.login(account, password)) {
                            saveRememberedLogin(dataDir, account, password, rememberPassword)
                        }
                    }
                },
                onSmsLogin = { phone, code -> scope.launch { accountSession.smsLogin(phone, code) } },
                onSendSms = { phone -> accountSession.sendSms(phone, SmsPurpose.LOGIN) },
                onRegister = { goTo(AuthScreen.REGISTER) },
                onForgotPassword = { goTo(AuthScreen.RESET_PASSWORD) },
                isLoading = isLoading,
                errorMessage = errorMessage,
                initialAccount = remembered.getProperty("account", ""),
                initialPassword = remembered.getProperty("password", ""),
                initialRememberPassword = remembered.containsKey("account"),
            )
        }
        // The form gives onSubmit the phone, code and password, and they are passed on in the
        // order phone, password, code.
        AuthScreen.REGISTER -> PhoneCodeFormScreen(
            title = "注册书筛",
            subtitle = "用手机号注册个人账号",
            passwordLabel = "设置密码",
            submitText = "注册",
            onSendSms = { phone -> accountSession.sendSms(phone, SmsPurpose.REGISTER) },
            onSubmit = { phone, code, password -> scope.launch { accountSession.register(phone, password, code) } },
            onBack = { goTo(AuthScreen.LOGIN) },
            isLoading = isLoading,
            errorMessage = errorMessage,
        )
        // A successful reset returns to the login form so the user can sign in with the new
        // password. On failure the form stays and shows the error.
        AuthScreen.RESET_PASSWORD -> PhoneCodeFormScreen(
            title = "找回密码",
            subtitle = "验证手机号后设置新密码，再重新登录",
            passwordLabel = "新密码",
            submitText = "重置密码",
            onSendSms = { phone -> accountSession.sendSms(phone, SmsPurpose.RESET_PASSWORD) },
            onSubmit = { phone, code, password ->
                scope.launch { if (accountSession.resetPassword(phone, code, password)) screen = AuthScreen.LOGIN }
            },
            onBack = { goTo(AuthScreen.LOGIN) },
            isLoading = isLoading,
            errorMessage = errorMessage,
        )
    }
}

private fun rememberedLoginFile(dataDir: File) = File(dataDir, "login.properties")

private fun loadRememberedLogin(dataDir: File): Properties = Properties().apply {
    // With no file the Properties stay empty, so every lookup falls back to its default.
    rememberedLoginFile(dataDir).takeIf { it.isFile }?.reader()?.use { load(it) }
}

/**
 * Keeps account and password for the next start when remembered, and forgets them otherwise.
 */
private fun saveRememberedLogin(dataDir: File, account: String, password: String, remember: Boolean) {
    val file = rememberedLoginFile(dataDir)
    // Unticking the box on a successful login erases whatever an earlier login saved.
    if (!remember) {
        file.delete()
        return
    }
    // The data folder may not exist yet on a first run.
    dataDir.mkdirs()
    // The file is overwritten each time, so only the latest account is kept.
    file.writer().use { writer ->
        Properties().apply {
            setProperty("account", account)
            setProperty("password", password)
        }.store(writer, null)
    }
}

/**
 * Shows the account and its membership purchase, or the update page in their place. Catalog, seat
 * overview and messages are remembered above the early return, so they survive a visit to the
 * update page and are not reloaded on the way back.
 */
@Composable
private fun SignedInPage(
    accountSession: BackendAccountSession,
    session: BackendSession,
    dataDir: File,
    scope: CoroutineScope,
) {
    val api = accountSession.api
    var showUpdate by remember { mutableStateOf(false) }
    var catalog by remember { mutableStateOf<PaymentPlanCatalog?>(null) }
    var paidSeatOverview by remember { mutableStateOf<EnterprisePaidSeatOverview?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    // Sub-accounts cannot buy. For them nothing is loaded and the catalog stays null.
    val canPurchase = !session.subAccount
    // Keyed on the token, so plans load once per session and not on every recomposition.
    LaunchedEffect(session.token) {
        if (!canPurchase) return@LaunchedEffect
        isLoading = true
        try {
            catalog = api.paymentPlans(session.token)
            // Only enterprise accounts fetch the seat overview. If this call fails after the plans
            // loaded, the plans still show next to the error.
            if (session.accountType == "ENTERPRISE") paidSeatOverview = api.paidSeatOverview(session.token)
        } catch (error: BackendApiException) {
            errorMessage = authErrorMessage(error.code)
        }
        isLoading = false
    }
    // Takes the plan id, the channel and the seat slot codes to buy. Ordinary plans pass an empty
    // list.
    val purchase: (String, String, List<String>) -> Unit = { planId, channel, seatSlotCodes ->
        scope.launch {
            isLoading = true
            // Clearing both messages first means only the outcome of this purchase is shown.
            errorMessage = null
            successMessage = null
            try {
                val order = api.createOrder(session.token, planId, channel, seatSlotCodes)
                // When AlipayPayment.pay returns true, the order is shown as PAID without asking
                // the server again. Otherwise the status returned at order creation is shown.
                val status = if (AlipayPayment.pay(order.orderNo, order.amountFen)) "PAID" else order.status
                // Shows the channel echoed in the server's reply, not the one that was requested.
                successMessage = "订单 ${order.orderNo}：${paymentChannelLabel(order.channel)} · ${paymentOrderStatusLabel(status)}"
            } catch (error: BackendApiException) {
                errorMessage = authErrorMessage(error.code)
            }
            isLoading = false
        }
    }
    // Returning here drops the account column but leaves the remembered state above in place.
    if (showUpdate) {
        AppUpdatePage(accountSession.api, dataDir, scope, onBack = { showUpdate = false })
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FentafenColors.appBackground)
            .verticalScroll(rememberScrollState())
            .padding(FentafenDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(FentafenDimens.space16),
    ) {
        Text("书筛", color = FentafenColors.textPrimary, style = MaterialTheme.typography.headlineMedium)
        // The sub-account check comes first, so an enterprise sub-account is labelled a
        // sub-account, not the enterprise main account.
        val accountKind = when {
            session.subAccount -> "企业子账号"
            session.accountType == "ENTERPRISE" -> "企业主账号"
            else -> "个人账号"
        }
        Text("当前账号：${session.account}（$accountKind）", color = FentafenColors.textPrimary)
        MembershipPurchaseSection(
            catalog = catalog,
            initialPlanType = session.accountType,
            canPurchase = canPurchase,
            isLoading = isLoading,
            errorMessage = errorMessage,
            successMessage = successMessage,
            onPurchase = { planId, channel -> purchase(planId, channel, emptyList()) },
            onPurchaseWithSeats = purchase,
            paidSeatOverview = paidSeatOverview,
        )
        OutlinedButton(onClick = { showUpdate = true }, modifier = Modifier.fillMaxWidth()) { Text("应用版本") }
        OutlinedButton(onClick = { scope.launch { accountSession.logout() } }, modifier = Modifier.fillMaxWidth()) {
            Text("退出登录")
        }
    }
}

/**
 * Runs the check, download and install steps for an update, each unlocked by the one before.
 * Download needs a found release, and install needs a downloaded file. The model and file are
 * remembered only while this page is shown, so leaving and returning starts over at the unchecked
 * state.
 */
@Composable
private fun AppUpdatePage(api: FentafenBackendApi, dataDir: File, scope: CoroutineScope, onBack: () -> Unit) {
    var model by remember { mutableStateOf(AppUpdateScreenModel(BuildConfig.VERSION_NAME, "尚未检查更新")) }
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    AppUpdateScreen(
        model = model,
        onBack = onBack,
        onCheck = {
            scope.launch {
                model = model.copy(statusText = "正在检查更新", busy = true)
                // A null from checkForUpdate is shown as already up to date. A failed check keeps
                // any release found earlier, because the copy starts from the current model.
                model = try {
                    val release = checkForUpdate(api)
                    model.copy(statusText = if (release == null) "已是最新版本" else "发现新版本", release = release, busy = false)
                } catch (error: BackendApiException) {
                    model.copy(statusText = "检查更新失败：${authErrorMessage(error.code)}", busy = false)
                }
            }
        },
        onDownload = {
            val release = model.release
            if (release != null) scope.launch {
                // Progress starts again at 0 for each download.
                model = model.copy(statusText = "正在下载更新", busy = true, progress = 0)
                model = try {
                    // Each progress callback replaces model. The copy made after downloadUpdate
                    // returns reads that latest model, so the finished state keeps the last
                    // percentage.
                    downloadedFile = downloadUpdate(api, release, dataDir) { model = model.copy(progress = it) }
                    model.copy(statusText = "下载完成", busy = false, downloaded = true)
                } catch (error: BackendApiException) {
                    // A failure clears progress and leaves downloaded unset, so install stays
                    // unavailable.
                    model.copy(statusText = "下载失败：${authErrorMessage(error.code)}", busy = false, progress = null)
                }
            }
        },
        onInstall = {
            downloadedFile?.let {
                // Reached only after a download has finished, because downloadedFile is null until
                // then.
                PackageInstaller.install(it)
                model = model.copy(statusText = "已交给系统安装")
            }
        },
    )
}
