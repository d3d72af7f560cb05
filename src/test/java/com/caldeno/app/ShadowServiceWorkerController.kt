package com.caldeno.app

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws there:
// this shadow hands Capacitor's bridge a controller that serves no service worker.
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        /**
         * The method must be static to stand in for the static
         * ServiceWorkerController.getInstance.
         */
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null

            // The client is dropped, so no service worker request reaches the bridge.
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
