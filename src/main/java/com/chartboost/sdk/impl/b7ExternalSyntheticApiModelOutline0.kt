/*
 * Static helpers, most of which pass their arguments straight to one Android platform or library
 * call and return its result unchanged. The object holds no fields, so calls share no state and
 * may come in any order.
 */
package com.chartboost.sdk.impl

import android.content.res.loader.ResourcesLoader
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher
import com.facebook.ads.AudienceNetworkActivity
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import dalvik.system.DelegateLastClassLoader
import dalvik.system.InMemoryDexClassLoader
import java.nio.ByteBuffer
import java.util.Comparator
import java.util.PriorityQueue

object `b7$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m_4() {
    }

    @JvmStatic
    fun m(audienceNetworkActivity: AudienceNetworkActivity): OnBackInvokedDispatcher {
        // Returns the dispatcher the activity uses for system back navigation.
        return audienceNetworkActivity.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun m(appBarLayout: AppBarLayout, z: Boolean) {
        appBarLayout.setKeyboardNavigationCluster(z)
    }

    @JvmStatic
    fun m(comparator: Comparator<Any?>): PriorityQueue<Any?> {
        // The queue orders its elements by the given comparator instead of their natural ordering.
        return PriorityQueue(comparator)
    }

    @JvmStatic
    fun m(bottomAppBar: BottomAppBar, i: Int) {
        // Sets the ambient shadow colour; m$1 below sets the spot shadow colour from the same kind
        // of int.
        bottomAppBar.setOutlineAmbientShadowColor(i)
    }

    @JvmStatic
    fun m(navigationBarItemView: NavigationBarItemView, z: Boolean) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z)
    }

    @JvmStatic
    fun m(searchBar: SearchBar, f: Float, f2: Float, f3: Float, f4: Float) {
        // The four offsets are left, top, right and bottom, in that order, and widen the area that
        // accepts handwriting.
        searchBar.setHandwritingBoundsOffsets(f, f2, f3, f4)
    }

    @JvmStatic
    fun m(searchBar: SearchBar, runnable: Runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable)
    }

    @JvmStatic
    fun m_3(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun m(str: String, classLoader: ClassLoader): DelegateLastClassLoader {
        // The string is the dex path, which is searched for classes before the parent loader is
        // asked.
        return DelegateLastClassLoader(str, classLoader)
    }

    @JvmStatic
    fun m(byteBufferArr: Array<ByteBuffer>, classLoader: ClassLoader): InMemoryDexClassLoader {
        // Classes come from dex bytes held in the buffers rather than from a file.
        return InMemoryDexClassLoader(byteBufferArr, classLoader)
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$1`(bottomAppBar: BottomAppBar, i: Int) {
        bottomAppBar.setOutlineSpotShadowColor(i)
    }

    @JvmStatic
    fun `m$2`() {
    }

    @JvmStatic
    fun `m$3`() {
    }

    @JvmStatic
    fun m(): ResourcesLoader {
        // The new loader starts with no resource providers.
        return ResourcesLoader()
    }
}
