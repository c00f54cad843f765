/*
 * Reads the context's display metrics to give the screen width in pixels and to turn dp into
 * pixels.
 */
package pay.sdk.core.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dp conversion for the SDK's code-built layouts.
 */
public class DensityUtil {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5 casts
        // to 5.
        return (int) (dp * density + 0.5f);
    }
}
