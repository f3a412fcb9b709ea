/*
 * Static form of the getPhoneMaxScreenSize default, returning 6.5 for any instance passed in.
 */
package marketing.common.core;

public final /* synthetic */ class HCCoreApplication$_CC {
    public static /* synthetic */ double $default$getPhoneMaxScreenSize(HCCoreApplication _this) {
        return 6.5;
    }
}
