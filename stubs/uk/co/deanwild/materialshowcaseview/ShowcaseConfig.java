// Stand-in for the look settings of the material showcase library
// (uk.co.deanwild:materialshowcaseview), which no registry used here serves: the text a showcase
// shows, its padding and its mask colour, as the callers set them.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;

public class ShowcaseConfig {
    int textPaddingDp;
    int maskColorRes;
    String contentText;

    private ShowcaseConfig() {
    }

    public static ShowcaseConfig create(Context context) {
        return new ShowcaseConfig();
    }

    /** Padding around the text, in dp. */
    public ShowcaseConfig setContentTextPadding(int paddingDp) {
        textPaddingDp = paddingDp;
        return this;
    }

    /** Colour of the mask over the activity: a colour resource. */
    public ShowcaseConfig setMaskColorRes(int colorRes) {
        maskColorRes = colorRes;
        return this;
    }

    public ShowcaseConfig setContentText(String text) {
        contentText = text;
        return this;
    }
}
