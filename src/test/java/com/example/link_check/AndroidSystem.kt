package com.example.link_check

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.example.link_check.service.LinkCheckAccessibilityService
import com.example.link_check.service.LinkCheckNotificationService
import io.flutter.plugin.common.BinaryMessenger
import linkcheck.api.LinkCheckApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The system's part, for the tests and the start runner: launch, bind, deliver, and what came of it. */
object AndroidSystem {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the LinkCheck API stand-in on a free port and points the app at it. */
    fun startApi(key: String = LinkCheckApiServer.DEFAULT_KEY) = LinkCheckApiServer(0, key).also {
        it.start()
        System.setProperty("linkcheck.api_url", "http://127.0.0.1:${it.port()}/api.php")
    }

    /** Opens the app as the launcher does; returns what reaches its Dart side. */
    fun launch(): BinaryMessenger =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .flutterEngine!!.dartExecutor.binaryMessenger

    fun notificationService(): LinkCheckNotificationService =
        Robolectric.setupService(LinkCheckNotificationService::class.java)

    /** Binds the accessibility service as the system does once the user turns it on. */
    fun accessibilityService(): LinkCheckAccessibilityService =
        Robolectric.setupService(LinkCheckAccessibilityService::class.java).also {
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(it)
        }

    fun notification(pkg: String, text: String) = StatusBarNotification(
        pkg, pkg, 1, null, 0, 0,
        Notification.Builder(context, "messages").setContentText(text).build(),
        Process.myUserHandle(), null, System.currentTimeMillis()
    )

    fun node(pkg: String, className: String, viewId: String? = null, text: String? = null,
             contentDescription: String? = null) = AccessibilityNodeInfo().apply {
        packageName = pkg
        this.className = className
        viewIdResourceName = viewId
        this.text = text
        this.contentDescription = contentDescription
    }

    /** The address bar `<pkg>:id/url_bar` showing [text]. */
    fun addressBar(pkg: String, text: String) = node(pkg, "android.widget.EditText", "$pkg:id/url_bar", text)

    /** A window-content-changed event from [pkg], whose active window holds [content]. */
    fun windowEvent(service: AccessibilityService, pkg: String, content: AccessibilityNodeInfo): AccessibilityEvent {
        val root = node(pkg, "android.widget.FrameLayout")
        shadowOf(root).addChild(content)
        shadowOf(service).setRootInActiveWindow(root)
        return AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply {
            packageName = pkg
            shadowOf(this).setSourceNode(root)
        }
    }

    /** Delivers an event, then waits (5 s at most) for the checks it started and runs what they post. */
    fun deliver(event: () -> Unit) {
        val before = Thread.getAllStackTraces().keys
        event()
        Thread.getAllStackTraces().keys.filter { it !in before && !it.isDaemon }.forEach { it.join(5_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun postedNotifications(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    fun overlayWindows(service: AccessibilityService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == TYPE_ACCESSIBILITY_OVERLAY }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
