package com.example.link_check

import com.example.link_check.service.LinkCheckAccessibilityService
import com.example.link_check.service.LinkCheckNotificationService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Jedan kanal za oba servisa, tako da njihovi događaji stižu u Flutter.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "link_check")
        LinkCheckNotificationService.methodChannel = channel
        LinkCheckAccessibilityService.methodChannel = channel
    }
}
