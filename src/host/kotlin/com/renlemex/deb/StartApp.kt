package com.renlemex.deb

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches the main screen the way Android's launcher does, with
 * Robolectric as the Android host, and saves what it shows to target/main-screen.png. It asserts
 * nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.renlemex.deb")
        val launcher = org.robolectric.RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launch, 0).single()
        val activity = Robolectric.buildActivity(
            Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity::class.java),
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name),
        ).setup().visible().get()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/main-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${launcher.activityInfo.name} started; its screen is saved to ${file.absolutePath}")
    }
}
