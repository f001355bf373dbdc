package jp.garlevio.mukacho.overlaybutton.tasker;

import android.content.Context;
import android.os.Bundle;

import app.intent.AppUtils;

import com.twofortyfouram.assertion.Assertions;
import com.twofortyfouram.assertion.BundleAssertions;
import com.twofortyfouram.log.Lumberjack;
import com.twofortyfouram.spackle.AppBuildInfo;

import java.util.Objects;

/**
 * Utility methods for building/verifying {@code Bundles} that are used to pass data between
 * plug-in components (e.g. the Edit Activity and Setting's host).
 */
public final class TaskerBundle {
    /**
     * Both key names are read back by isBundleValid and getMessage. Renaming either makes bundles
     * built before the rename fail verification.
     */
    static final String BUNDLE_EXTRA_INT_VERSION_CODE = "jp.garlevio.mukacho.overlaybutton.tasker.extra.INT_VERSION_CODE";

    static final String BUNDLE_EXTRA_STRING_MESSAGE = "jp.garlevio.mukacho.overlaybutton.tasker.extra.STRING_MESSAGE";

    /**
     * @param context Application context.
     * @param message The message stored in the plug-in bundle. Cannot be null.
     * @return A plug-in bundle.
     */
    static Bundle buildBundle(final Context context, final String message) {
        Assertions.assertNotNull(context, "context");
        Assertions.assertNotEmpty(message, "message");

        final Bundle result = new Bundle();
        // Message and version code are the only two entries put here.
        result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, AppBuildInfo.getVersionCode(context));
        result.putString(BUNDLE_EXTRA_STRING_MESSAGE, message);

        return result;
    }

    /**
     * @param bundle bundle
     * @return message in bundle.
     */
    static public String getMessage(Bundle bundle) {
        // Throws NullPointerException when the message entry is absent.
        return Objects.requireNonNull(bundle.getString(TaskerBundle.BUNDLE_EXTRA_STRING_MESSAGE));
    }

    /**
     * @param bundle bundle
     * @return true if the Bundle is valid, false otherwise.
     */
    public static boolean isBundleValid(final Bundle bundle) {
        // Null is rejected before any entry is examined.
        if (null == bundle) {
            return false;
        }

        try {
            BundleAssertions.assertHasString(bundle, BUNDLE_EXTRA_STRING_MESSAGE, false, false);
            BundleAssertions.assertHasInt(bundle, BUNDLE_EXTRA_INT_VERSION_CODE);
            BundleAssertions.assertKeyCount(bundle, 2);
        } catch (final AssertionError e) {
            Lumberjack.e("Bundle failed verification%s", e);
            AppUtils.CrashlyticsLogger.recordException(e);
            return false;
        }

        return true;
    }
}
