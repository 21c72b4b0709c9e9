/*
 * Shares one long-lived engine among views. attachActivity must come first, because attachView
 * casts the stored activity to LifecycleOwner and ties the detach to that activity's destruction.
 */
package com.cyvetec.greentest.ui3.components

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine

/**
 * Shows the app's Flutter engine in a FlutterView of a fragment. The engine lives as long as the
 * app, so a view leaves it again when its activity is destroyed.
 */
class FlutterViewDelegate(private val engine: FlutterEngine) {

    private var activity: Activity? = null

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    fun attachView(flutterView: FlutterView) {
        // A null activity, or one that is not a LifecycleOwner, makes the cast below throw. Each
        // call adds its own observer, so every attached view is detached separately.
        flutterView.attachToFlutterEngine(engine)
        (activity as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Only the view leaves the engine; the engine keeps running for the next view.
                flutterView.detachFromFlutterEngine()
            }
        })
    }
}
