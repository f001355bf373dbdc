/*
 * Defines the onboarding pager for the welcome library: three TutorialPage entries on the primary
 * color, with a bold font for titles and descriptions and a fade-out when the pager exits.
 */
package jp.garlevio.mukacho.overlaybutton;

import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

import onboarding.TutorialPage;

public class MyWelcomeActivity extends WelcomeActivity {

    @Override
    protected WelcomeConfiguration configuration() {
        // Pages appear in the order they are added: welcome, usage, then accessibility. Each page
        // takes an icon and two string resources.
        return new WelcomeConfiguration.Builder(this)
                .defaultTitleTypefacePath("Montserrat-Bold.ttf")
                .defaultDescriptionTypefacePath("Montserrat-Bold.ttf")
                .defaultBackgroundColor(R.color.colorPrimary)
                .page(new TutorialPage(R.drawable.ic_thumb_up_white, getString(R.string.tutorial_welcome_title), getString(R.string.tutorial_welcome_description)))
                .page(new TutorialPage(R.drawable.virtualkey_tutorial, getString(R.string.tutorial_usage_title), getString(R.string.tutorial_usage_description)))
                .page(new TutorialPage(R.drawable.baseline_accessibility_24, getString(R.string.tutorial_accessibility_title), getString(R.string.tutorial_accessibility_description)))
                .exitAnimation(android.R.anim.fade_out)
                .build();
    }

    /**
     * Returns a fixed key string that does not depend on any state.
     */
    public static String welcomeKey() {
        return "WelcomeScreen";
    }
}
