// Stand-in for the look settings of the material showcase library
// (uk.co.deanwild:materialshowcaseview), which no registry used here serves: the text a showcase
// shows, its padding and its mask colour, as the callers set them.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;

public class k_2 {
    int textPaddingDp;
    int maskColorRes;
    String contentText;

    private k_2() {
    }

    public static k_2 c(Context context) {
        return new k_2();
    }

    /** Padding around the text, in dp. */
    public k_2 e(int paddingDp) {
        textPaddingDp = paddingDp;
        return this;
    }

    /** Colour of the mask over the activity: a colour resource. */
    public k_2 j(int colorRes) {
        maskColorRes = colorRes;
        return this;
    }

    /** The text shown. */
    public k_2 i(String text) {
        contentText = text;
        return this;
    }
}
