package com.galrinia.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start, as the README runs it: MainActivity, drawn to target/app-start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class AppStartTest {
    @Before
    fun setUp() = StandInEnv.setUp()

    @Test
    fun startShowsTheSignInScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandInEnv.idleUntil("the sign-in screen") { activity.getString(R.string.login_button) in StandInEnv.texts() }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(System.getProperty("app.screenshot", "target/app-start.png")).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
