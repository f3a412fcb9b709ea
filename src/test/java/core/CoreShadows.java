/*
 * Robolectric shadows give native methods of HCCore, RBAssets and HCActivity Java bodies that
 * append a short message to told, the shared log the tests assert on. needUsePlayAssetDelivery
 * answers from a static flag, and NativeInit captures the real RBAssets instance. All fields are
 * static, so state outlives a test unless reset runs first, as the tests do in @Before.
 */
package core;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** What the native core is told by core's classes, and what it answers them. */
public class CoreShadows {
    public static final List<String> told = new ArrayList<>();
    public static boolean usePlayAssetDelivery = false;
    public static RBAssets assets = null;

    public static void reset() {
        told.clear();
        usePlayAssetDelivery = false;
        assets = null;
    }

    /**
     * isInAndroidSdk false lets Robolectric shadow a class from the app rather than from Android.
     */
    @Implements(value = HCCore.class, isInAndroidSdk = false)
    public static class ShadowHCCore {
        @Implementation
        protected void NetworkChanged() {
            told.add("NetworkChanged");
        }

        @Implementation
        protected void TermsAccepted() {
            told.add("TermsAccepted");
        }

        @Implementation
        protected boolean needUsePlayAssetDelivery() {
            return usePlayAssetDelivery;
        }
    }

    @Implements(value = RBAssets.class, isInAndroidSdk = false)
    public static class ShadowRBAssets {
        /**
         * Robolectric fills this with the shadowed instance itself, so NativeInit can hand it to
         * tests.
         */
        @RealObject
        private RBAssets realAssets;

        @Implementation
        protected void NativeInit(Class assetsClass, Class assetClass, Class readerClass) {
            assets = realAssets;
            told.add("Assets " + readerClass.getSimpleName());
        }
    }

    /**
     * Extends ShadowActivity so the activity keeps its usual shadow behaviour while these native
     * calls are only recorded.
     */
    @Implements(value = HCActivity.class, isInAndroidSdk = false)
    public static class ShadowHCActivity extends ShadowActivity {
        @Implementation
        protected void PutChar(char c) {
            told.add("PutChar " + c);
        }

        @Implementation
        protected void Key(KeyEvent event) {
            told.add("Key " + event.getKeyCode());
        }

        @Implementation
        protected void Touch(MotionEvent event) {
            told.add("Touch");
        }

        @Implementation
        protected void KeyboardChanged(boolean shown) {
            told.add("KeyboardChanged " + shown);
        }
    }
}
