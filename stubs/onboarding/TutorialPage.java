// Stand-in for a page of the welcome screens library (com.stephentuso:welcome), which no registry
// used here serves: an image, a title and a description.
package onboarding;

public class TutorialPage {
    private final int drawableRes;
    private final String title;
    private final String description;

    public TutorialPage(int drawableRes, String title, String description) {
        this.drawableRes = drawableRes;
        this.title = title;
        this.description = description;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
