/*
 * Signs a user in by e-mail and password, Facebook or Google, trading each credential with the
 * auth API for access and refresh tokens and then opening the main screen. Every path first sets
 * canHaveOldBooks by comparing the signed-in e-mail with the launching intent's e-mail. In
 * migration mode a mismatch raises a dialog that either wipes local books before going on or backs
 * out of that sign-in. E-mail login outside migration, and every Google login, first passes
 * through checkLogin, which asks the server about this device and may ask the user to confirm. All
 * API failures end in handleError, and loginIntoApp stores the tokens, registers the messaging
 * token and starts MainActivity.
 */
package cz.telvotor.progresguru.ui.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.messaging.FirebaseMessaging
import cz.telvotor.api.ErrorResponse
import cz.telvotor.api.call
import cz.telvotor.nav.ActivityConfig
import cz.telvotor.nav.elements.BaseActivity
import cz.telvotor.progresguru.R
import cz.telvotor.progresguru.api.endpoints.AuthApi
import cz.telvotor.progresguru.api.endpoints.NotificationApi
import cz.telvotor.progresguru.api.request.CheckLoginRequest
import cz.telvotor.progresguru.api.request.FbTokenRequest
import cz.telvotor.progresguru.api.request.LoginRequest
import cz.telvotor.progresguru.api.request.TokenRequest
import cz.telvotor.progresguru.constants.AppConstants
import cz.telvotor.progresguru.database.BooksManager
import cz.telvotor.progresguru.features.notifications.NotificationService
import cz.telvotor.progresguru.ui.interfaces.InputActivity
import cz.telvotor.progresguru.ui.shelf.MainActivity
import cz.telvotor.progresguru.user.UserManager
import cz.telvotor.progresguru.utils.helpers.FileHelper
import cz.telvotor.uiutils.runDelayed
import cz.telvotor.uiutils.views.input.getInputLayout
import cz.telvotor.uiutils.window.Keyboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException

class LoginActivity : BaseActivity(R.layout.activity_login, ActivityConfig.TRANSPARENT_LIGHT),
    InputActivity {

    /**
     * Recomputed by each login path just before its migration check; true only when the signing-in
     * e-mail equals oldEmail exactly.
     */
    private var canHaveOldBooks = false
    /**
     * Taken from the "email" intent extra; when it is null, no login path can set canHaveOldBooks
     * to true.
     */
    private var oldEmail: String? = null
    /**
     * Taken from the "migration" extra, false by default; when true, e-mail login skips checkLogin
     * and an e-mail mismatch triggers the migration dialog.
     */
    private var migration = false

    override fun clearErrors() {
        listOf(emailInput, passwordInput).forEach { it.getInputLayout().error = null }
    }

    /**
     * Clears old errors first and checks both fields without stopping early, so both messages can
     * show at once; only empty text fails, so a field holding only spaces passes.
     */
    override fun isInputValid(): Boolean {
        var valid = true
        clearErrors()
        if (emailInput.text.toString().isEmpty()) {
            valid = false
            emailInput.getInputLayout().error = getString(R.string.email_required)
        }
        if (passwordInput.text.toString().isEmpty()) {
            valid = false
            passwordInput.getInputLayout().error = getString(R.string.password_required)
        }
        return valid
    }

    companion object {
        /**
         * Request code sent with the Google sign-in intent and matched again in onActivityResult.
         */
        private const val RC_SIGN_IN = 9001
    }

    /**
     * One auth client shared by checkLogin and all three login calls.
     */
    val api = AuthApi().client()

    private lateinit var emailInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var login: Button
    private lateinit var register: Button
    /**
     * Made visible by checkLogin and login, hidden by handleError or while the device-confirm
     * dialog waits.
     */
    internal lateinit var loading: ProgressBar
    private lateinit var facebookLogin: Button
    private lateinit var googleLogin: Button
    private lateinit var googleClient: GoogleSignInClient
    internal lateinit var facebookLoginManager: LoginManager
    private lateinit var nestedScrollView: NestedScrollView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Builds googleClient, which here is used only to sign out when the migration dialog is
        // cancelled.
        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestId()
            .build()

        googleClient = GoogleSignIn.getClient(this, gso)
        facebookLoginManager = LoginManager.getInstance()

        // Read before the listeners are set, because the click handlers and callbacks below
        // consult migration and oldEmail.
        intent.apply {
            migration = getBooleanExtra("migration", false)
            oldEmail = getStringExtra("email")
        }
        emailInput = findViewById(R.id.email)
        passwordInput = findViewById(R.id.password)
        login = findViewById(R.id.login_button)
        register = findViewById(R.id.register_button)
        loading = findViewById(R.id.loading)
        facebookLogin = findViewById(R.id.login_facebook)
        googleLogin = findViewById(R.id.login_google)
        nestedScrollView = findViewById(R.id.scroll_view)

        // The network is touched only after validation passes; in migration mode login() runs
        // without the server check.
        login.setOnClickListener {
            if (isInputValid()) {
                Keyboard.hide(this)
                if(migration){
                    login()
                }else{
                    checkLogin(emailInput.text.toString()){
                        login()
                    }
                }
            }
        }
        register.setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.bookshop.example/registrace")
            )
            startActivity(browserIntent)
        }

        // Must exist before registerCallback, and onActivityResult forwards every result to it.
        this.callbackManager = CallbackManager.Factory.create()

        facebookLoginManager.registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Fetches the profile e-mail so the migration check can compare it; the lambda
                // runs when the Graph response arrives.
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { json, response ->
                    try {
                        // Old downloaded books may stay only when the account e-mail matches the migrated one
                        canHaveOldBooks = json?.getString("email") != null && oldEmail != null && json.getString("email") == oldEmail
                        // For a different account in migration mode, OK wipes local data and then
                        // sends the Facebook token, while cancel logs out of the Facebook session.
                        if(migration && !canHaveOldBooks){
                            showMigrationDialog({
                                deleteData()
                                facebookLogin(loginResult)
                            }, {
                                facebookLoginManager.logOut()
                            })
                        }else{
                            facebookLogin(loginResult)
                        }
                    } catch (e: JSONException) {
                        showDialogFacebookEmailError()
                    }
                }

                val parameters = Bundle()
                // Several fields are requested, but only "email" is read in the callback.
                parameters.putString("fields", "id,name,email,gender,birthday")
                request.parameters = parameters
                request.executeAsync()
            }

            // Cancelling does nothing, so the user stays on this screen.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                showErrorDialog(exception.message)
            }
        })

        // Requests an ID token for the web client id; googleLogin sends that token to the server.
        val options = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // enableAutoManage ties this client's connection to the activity lifecycle; the client
        // builds the Google sign-in intent.
        val client = GoogleApiClient.Builder(this)
            .enableAutoManage(
                this
            ) { }
            .addApi(Auth.GOOGLE_SIGN_IN_API, options)
            .build()

        facebookLogin.setOnClickListener {
            // The "email" permission is what lets the Graph request above return an e-mail.
            LoginManager.getInstance()
                .logInWithReadPermissions(this, listOf("email", "public_profile", "user_friends"))
        }

        googleLogin.setOnClickListener {
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(client)
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    /**
     * email may be null when called from the Google path. On "valid", loading stays visible
     * because the login request follows at once.
     */
    private fun checkLogin(email: String?, onChecked: () -> Unit){
        loading.visibility = View.VISIBLE
        val request = CheckLoginRequest(email, getDeviceString())
         api.checkLogin(request).call {
            ok {
               // Any status other than "valid" leads to the confirm dialog, whose yes then calls
               // onChecked.
               if(this.status == "valid"){
                   onChecked()
               }else{
                   showLoginConfirmDialog{
                       onChecked()
                   }
                   // Loading is hidden while the dialog waits; cancelling it leaves the screen
                   // idle with no request running.
                   loading.visibility = View.GONE
               }
            }
             error {
                 handleError(this)
             }
         }
    }

    internal fun login() {
        loading.visibility = View.VISIBLE
        val email = emailInput.text.toString()
        val password = passwordInput.text.toString()
        val deviceString = getDeviceString()
        val request = LoginRequest(email, password, deviceString)
        canHaveOldBooks = email == oldEmail
        if(migration && !canHaveOldBooks) {
            showMigrationDialog({
                deleteData()
                emailLogin(request)
            }){
                // On cancel both fields are cleared, so the user must enter an account again.
                emailInput.setText(null)
                passwordInput.setText(null)
            }
        }else{
            emailLogin(request)
        }

    }
    /**
     * Not cancelable, so the user must choose a button; onOk runs before dismiss, onCancel after
     * it.
     */
    private fun showMigrationDialog(onOk: () -> Unit, onCancel: () -> Unit) {
        val builder = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.migration_login_title))
            setMessage(getString(R.string.migration_login_description, oldEmail))
            setCancelable(false)
            setPositiveButton(getString(R.string.migration_login_yes)) { dialog, _ ->
                onOk()
                dialog.dismiss()
            }
            setNegativeButton(getString(R.string.migration_login_cancel)) { dialog, _ ->
                dialog.dismiss()
                onCancel()
            }
        }
        builder.create().show()
    }

    /**
     * Cancelable, so back or an outside tap dismisses it without calling onLogin.
     */
    internal fun showLoginConfirmDialog(onLogin: () -> Unit) {
        val builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle("Jste přihlášený na jiném zařízení")
            setMessage("Přihlášeno může být pouze jedno zařízení. Chcete se odhlásit z ostatních zařízení a smazat stažené knihy?")
            setCancelable(true)
            setPositiveButton("Ano, přihlásit se zde") { dialog, _ ->
                onLogin()
                dialog.dismiss()
            }
            setNegativeButton("Zrušit") { dialog, _ ->
                dialog.dismiss()
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    internal fun getDeviceString(): String {
        // Falls back to an empty string when UserManager has no device id.
        return UserManager.deviceId ?: ""

    }

    /**
     * Pads the scroll view by the system window insets so its content stays clear of the system
     * bars.
     */
    override fun onInsetsUpdated(insets: WindowInsetsCompat?) {
        insets?.apply {
            nestedScrollView.setPadding(
                systemWindowInsetLeft,
                systemWindowInsetTop,
                systemWindowInsetRight,
                systemWindowInsetBottom
            )
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful Google result with data is handled; a cancelled sign-in does nothing
        // here. Every result still goes to callbackManager, which is how the Facebook callback
        // registered in onCreate receives its outcome.
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK && data != null) {
            val signInResultFromIntent = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(signInResultFromIntent!!)
        }
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }


    private lateinit var callbackManager: CallbackManager


    private fun handleSignInResult(result: GoogleSignInResult) {
        if (result.isSuccess) {
            val acct = result.signInAccount
            // A null account or null account e-mail gives false, as does a null oldEmail.
            canHaveOldBooks = acct?.let{it.email != null && it.email == oldEmail}?:false
            if(migration && !canHaveOldBooks){
                showMigrationDialog({
                    deleteData()
                    googleLogin(acct)
                }){
                    // Cancel signs out of googleClient so the chosen Google account is not kept.
                    googleClient.signOut()
                }
            }else{
                googleLogin(acct)
            }


        }else{
            // A failed Google sign-in is only logged; no dialog is shown.
            Log.d("dev-error", "google result: ${result.status}")
        }
    }

    // Removes downloaded book files and all locally stored books
    internal fun deleteData(){
        val helper = FileHelper(this)
        // The work runs in a background coroutine, so this returns at once and the login that
        // follows runs while deletion is still going. Each book is fetched again by ean to get the
        // slug naming its directory, and the database rows are removed after all directories.
        CoroutineScope(Dispatchers.IO).launch {
            BooksManager.getBooks().forEach {
                val book = BooksManager.getBook(it.book.ean)
                    helper.deleteAll(helper.getBookDir(book.book.slug))
            }
            BooksManager.deleteAll()
        }
    }

    internal fun facebookLogin(loginResult: LoginResult){

        // Sends the Facebook access token with the device id; no e-mail is passed on to
        // loginIntoApp.
        val request = TokenRequest(loginResult.accessToken.token, getDeviceString())

        api.loginFacebook(request).call {
            ok {
                loginIntoApp(this.accessToken, this.refreshToken, null)
            }
            error {
                handleError(this)
            }
        }
    }

    /**
     * Sends the prepared request; on success this screen is also finished after loginIntoApp.
     */
    private fun emailLogin(request: LoginRequest){
        api.login(request).call {
            ok {
                loginIntoApp(this.accessToken, this.refreshToken, emailInput.text.toString())
                finish()
            }
            error{
                handleError(this)
            }
        }
    }

    private fun googleLogin(acct: GoogleSignInAccount?){
        // Google always runs the server check, even in migration mode, using the account e-mail;
        // the token request is sent only after that check or its confirm dialog passes.
        checkLogin(acct?.email){
            val request = TokenRequest(acct?.idToken?:"null token", getDeviceString())
            api.loginGoogle(request).call {
                ok {
                    loginIntoApp(this.accessToken, this.refreshToken, acct?.email)
                }
                error {
                    handleError(this)
                }
            }
        }
    }

    /**
     * Tokens are stored first, so they are in place before MainActivity starts. finishAffinity
     * closes this activity and those below it in the task.
     */
    internal fun loginIntoApp(
        accessToken: String?,
        refreshToken: String?,
        email: String?
    ) {
        UserManager.login(accessToken, refreshToken, email)

        // The messaging token arrives asynchronously and is sent with the platform "android"; the
        // reply is ignored.
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            NotificationApi().client().checkFbToken(FbTokenRequest(it, "android")).call {

            }
        }

        runDelayed(400){
            // Only when the screen is still open: the lines below have already started the main
            // screen and finished this one.
            if (!isFinishing) {
                elementContext.startActivity(Intent(elementContext, MainActivity::class.java))
                finish()
            }
        }
        elementContext.startActivity(Intent(elementContext, MainActivity::class.java))
        finishAffinity()
    }





    private fun showErrorDialog(message: String?) {
        val builder = AlertDialog.Builder(this).apply {
            setTitle(R.string.error)
            setMessage(message)
                .setNeutralButton(R.string.ok) { _, _ -> }
        }
        builder.create().show()
    }

    /**
     * Declared but not read by any code in this activity.
     */
    private var notificationService: NotificationService? = null


    private fun showSlotsDialog() {
        // Its positive button opens the account web page; the dialog can also be dismissed.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.slots_error_title))
            .setMessage(getString(R.string.slots_error_body))
            .setPositiveButton(getString(R.string.slots_error_positive_button)) { dialog, _ ->
                dialog.dismiss()
                openAccountWeb()
            }
            .setCancelable(true)
            .show()
    }


    private fun showDialogFacebookEmailError() {
        // Shown when the Facebook profile response has no e-mail field.
        val builder = AlertDialog.Builder(this).apply {
            setTitle(R.string.error)
            setMessage(R.string.error_facebook_without_email)
                .setNeutralButton(R.string.ok) { _, _ -> }
        }
        builder.create().show()
    }


    internal fun handleError(error: ErrorResponse<*>) {
        // Hides loading before any dialog. The error body is read once as text, or empty when
        // there is no response or body.
        loading.visibility = View.INVISIBLE
        val errorBodyString = error.response?.errorBody()?.string() ?: ""

        // The slots check comes first, so a body containing both markers shows the slots dialog;
        // otherwise the HTTP message is shown, or an empty message when there is no response.
        if (shouldShowSlotDialog(errorBodyString)) {
            showSlotsDialog()
        } else if(shouldShowFacebookDialog(errorBodyString)){
            showErrorDialog("Pro přihlášení musíte mít nastavenou viditelnou e-mailovou adresu FB účtu.")
        } else {
            showErrorDialog(error.response?.message() ?: "")
        }
    }

    private fun openAccountWeb() {
        // Opens AppConstants.accountUrl in a Custom Tab instead of leaving for a separate browser
        // app.
        CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(AppConstants.accountUrl))
    }

    private fun shouldShowSlotDialog(errorBodyString: String): Boolean {
        // Case-insensitive substring match on the raw body text, so the marker can sit anywhere in
        // a JSON or plain body.
        return errorBodyString.contains("slots_not_available", true)
    }

    private fun shouldShowFacebookDialog(errorBodyString: String): Boolean {
        // Same case-insensitive match, for the server error returned when a Facebook login has no
        // e-mail.
        return errorBodyString.contains("need_email_for_login_facebook", true)
    }
}
