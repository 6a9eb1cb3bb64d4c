/*
 * Draws the sign-in form: email and password fields, a submit button, a collapsible server-domain
 * field, an error line and a footer pinned to the bottom. LoginScreen keeps all form state in
 * remembered MutableState holders. The server and email holders start from TokenStore, and the
 * error holder starts from initialError. The holders and the error strings, resolved ahead of
 * time, go to LoginButtonAction, which builds the click handler. LoginField gives all three inputs
 * the same label-above, bordered-box look.
 */
package com.galrinia.chat.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.BuildConfig

/**
 * Opaque ARGB colours, where the leading FF is full alpha. TextSecondary is the only one not
 * marked private, so other files can use it.
 */
private val Purple = Color(0xFF803E98)
private val BgWhite = Color(0xFFFFFFFF)
private val FieldBg = Color(0xFFF7F5F9)
private val FieldBorder = Color(0xFFE3DEE8)
val TextSecondary = Color(0xFF6B6472)
private val VersionColor = Color(0xFFA49CAC)
private val ServerBoxBg = Color(0xFFFAF8FB)
private val ServerBoxBorder = Color(0xFFEFEBF2)
private val ServerHintGreen = Color(0xFF2E7D53)

// Rodina písma Be Vietnam Pro.
private val BeVietnamPro = FontFamily(
    Font(R.font.be_vietnam_pro_regular, FontWeight.Normal),
    Font(R.font.be_vietnam_pro_medium, FontWeight.Medium),
    Font(R.font.be_vietnam_pro_semibold, FontWeight.SemiBold),
    Font(R.font.be_vietnam_pro_bold, FontWeight.Bold)
)

/**
 * store supplies the starting server domain and login name, initialError is shown at first
 * composition, and onSuccess is only passed on to the submit action.
 */
@Composable
fun LoginScreen(
    store: TokenStore,
    initialError: String? = null,
    onSuccess: () -> Unit
) {
    // The context is read here because LocalContext can only be read during composition. It is
    // then handed to LoginButtonAction.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each field keeps both the holder and a delegated var. The var is used for reads and writes
    // inside this composable. The holder is what LoginButtonAction receives, so its handler works
    // with the current value rather than one captured at composition.
    val serverState = remember { mutableStateOf(store.serverDomain) }
    var server by serverState
    // A null loginName becomes an empty string, which keeps the submit button disabled until an
    // email is typed.
    val emailState = remember { mutableStateOf(store.loginName ?: "") }
    var email by emailState
    // The password always starts empty and is never prefilled from the store.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val passwordVisibleState = remember { mutableStateOf(false) }
    var passwordVisible by passwordVisibleState
    // Only this screen's layout uses this flag, so it has no holder for the submit action.
    var advancedExpanded by remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // remember has no key here, so later changes to initialError do not replace the error already
    // shown.
    val errorState = remember { mutableStateOf(initialError) }
    var error by errorState

    // remember keeps a single AuthApi instance across recompositions of this screen.
    val api = remember { AuthApi() }

    // stringResource is composable and cannot be called inside the onClick lambda. That is why
    // every error message is resolved here and passed in as plain text.
    val errBadCreds = stringResource(R.string.login_error_bad_credentials)
    val errNotFound = stringResource(R.string.login_error_server_not_found)
    val errCert = stringResource(R.string.login_error_certificate)
    val errServer = stringResource(R.string.login_error_server)
    val errNoNetwork = stringResource(R.string.login_error_no_network)
    val errUnreachable = stringResource(R.string.login_error_unreachable)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BgWhite)
    ) {
        // Hlavní obsah s vertikálním scrollem.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fixed top gap pushes the logo well below the top edge.
            Spacer(modifier = Modifier.height(132.dp))

            // Width is fixed and height follows the aspect ratio. For example, 196dp × 19 / 84 ≈
            // 44.3dp tall.
            Image(
                painter = painterResource(R.drawable.logo_horizontal),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier
                    .width(196.dp)
                    .aspectRatio(84f / 19f)
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = stringResource(R.string.login_subtitle),
                color = TextSecondary,
                fontSize = 15.sp,
                fontFamily = BeVietnamPro,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(52.dp))

            // Every keystroke writes straight into the email state. KeyboardType.Email only
            // changes the soft keyboard layout and does not validate the input.
            LoginField(
                label = stringResource(R.string.login_email_label),
                value = email,
                onValueChange = { email = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )

            Spacer(modifier = Modifier.height(18.dp))

            // Typed text is masked unless passwordVisible is true. The trailing button flips that
            // flag.
            LoginField(
                label = stringResource(R.string.login_password_label),
                value = password,
                onValueChange = { password = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    IconButton(
                        onClick = { passwordVisible = !passwordVisible },
                        modifier = Modifier.size(44.dp, 40.dp)
                    ) {
                        // The icon gets the holder rather than a Boolean, so it reads the same
                        // flag the button toggles.
                        LoginScreenPasswordIcon(passwordVisibleState)
                    }
                }
            )

            Spacer(modifier = Modifier.height(32.dp))

            // submit is rebuilt on every recomposition. Its arguments are positional and several
            // are Strings, so swapping two error messages would still compile and show the wrong
            // text.
            val submit = LoginButtonAction(scope, serverState, emailState, api, store, context, onSuccess, errBadCreds, errNoNetwork, errNotFound, errUnreachable, errCert, errServer, passwordState, errorState, loadingState)
            // Example: with email and password filled but server blank, canSubmit is false.
            // Because the server field is hidden while collapsed, the user must expand that
            // section to enable the button.
            val canSubmit = !loading && server.isNotBlank() && email.isNotBlank() && password.isNotBlank()
            Button(
                onClick = { submit() },
                enabled = canSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Purple,
                    contentColor = Color.White,
                    disabledContainerColor = Purple.copy(alpha = 0.5f),
                    disabledContentColor = Color.White
                )
            ) {
                // While loading, the label switches to the loading string and the button is
                // disabled by canSubmit.
                Text(
                    text = stringResource(if (loading) R.string.login_button_loading else R.string.login_button),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = BeVietnamPro
                )
            }

            Spacer(modifier = Modifier.height(22.dp))

            // Rozbalovací sekce serveru.
            Column(modifier = Modifier.fillMaxWidth()) {
                // The whole row, including its padding, is the tap target for expanding or
                // collapsing the server section.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { advancedExpanded = !advancedExpanded }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_dns),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = TextSecondary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.login_server_toggle),
                        modifier = Modifier.weight(1f),
                        color = TextSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = BeVietnamPro
                    )
                    // The arrow turns 180 degrees while expanded and returns to 0 when collapsed.
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_expand_more),
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .rotate(if (advancedExpanded) 180f else 0f),
                        tint = TextSecondary
                    )
                }

                // The server field is only composed while expanded. Its value stays in serverState
                // when collapsed and still feeds canSubmit and the submit action.
                AnimatedVisibility(visible = advancedExpanded) {
                    // The top padding comes before background, so it stays outside the tinted box.
                    // The final 14dp padding sits inside the border.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .background(ServerBoxBg, RoundedCornerShape(12.dp))
                            .border(1.dp, ServerBoxBorder, RoundedCornerShape(12.dp))
                            .padding(14.dp)
                    ) {
                        // This field uses 48dp instead of LoginField's default 52dp.
                        // KeyboardType.Uri only affects the soft keyboard.
                        LoginField(
                            label = stringResource(R.string.login_server_label),
                            value = server,
                            onValueChange = { server = it },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            height = 48.dp
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = ImageVector.vectorResource(R.drawable.ic_lock_outline),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = ServerHintGreen
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = stringResource(R.string.login_server_hint),
                                color = ServerHintGreen,
                                fontSize = 12.sp,
                                fontFamily = BeVietnamPro
                            )
                        }
                    }
                }
            }

            // The spacer and red text appear only when error is non-null. An empty string still
            // adds the 16dp gap.
            error?.let {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = it,
                    color = ErrorRed,
                    fontSize = 13.sp,
                    fontFamily = BeVietnamPro,
                    textAlign = TextAlign.Center
                )
            }

            // The footer below is a later Box child, so it draws over the bottom of this scrolling
            // column. This trailing gap lets the last content scroll up past it.
            Spacer(modifier = Modifier.height(80.dp))
        }

        // Dolní info — fixně u spodního okraje.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The forgot-password line is plain text with no click handler.
            Text(
                text = stringResource(R.string.login_forgot_password),
                color = TextSecondary,
                fontSize = 13.sp,
                fontFamily = BeVietnamPro
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The app's VERSION_NAME is formatted into the login_version string resource.
            Text(
                text = stringResource(R.string.login_version, BuildConfig.VERSION_NAME),
                color = VersionColor,
                fontSize = 12.sp,
                fontFamily = BeVietnamPro
            )
        }
    }
}

/** Popisek + textové pole v jednotném designu (label nad polem, rámeček, světle šedá výplň). */
@Composable
private fun LoginField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    height: Dp = 52.dp,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    // The caller's modifier is applied to the outer column, and full width is always added on top
    // of it.
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = TextPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = BeVietnamPro
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The box height is fixed by the height parameter. Background and border share the same
        // 12dp shape. Padding comes last, so the fill reaches the edges while the text sits 16dp
        // in.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .background(FieldBg, RoundedCornerShape(12.dp))
                .border(1.dp, FieldBorder, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // weight(1f) on the text field lets the trailing icon keep its own width at the right
            // end.
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                // BasicTextField has no decoration of its own, so all framing comes from the
                // surrounding Box. singleLine keeps the input to one row inside the fixed-height
                // box.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    textStyle = LocalTextStyle.current.copy(
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontFamily = BeVietnamPro
                    ),
                    keyboardOptions = keyboardOptions,
                    singleLine = true,
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(Purple)
                )
                // When trailingIcon is null, nothing is drawn and the text field takes the full
                // row.
                trailingIcon?.invoke()
            }
        }
    }
}
