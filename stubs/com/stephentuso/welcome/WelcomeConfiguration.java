// Stand-in for WelcomeConfiguration of the welcome screens library (com.stephentuso:welcome), which
// no registry used here serves: what WelcomeActivity shows, built with the Builder methods that
// MyWelcomeActivity calls.
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import onboarding.TutorialPage;

public class WelcomeConfiguration {
    final String titleTypefacePath;
    final String descriptionTypefacePath;
    final int backgroundColorRes;
    final int exitAnimation;
    final List<TutorialPage> pages;

    private WelcomeConfiguration(Builder builder) {
        titleTypefacePath = builder.titleTypefacePath;
        descriptionTypefacePath = builder.descriptionTypefacePath;
        backgroundColorRes = builder.backgroundColorRes;
        exitAnimation = builder.exitAnimation;
        pages = Collections.unmodifiableList(new ArrayList<>(builder.pages));
    }

    public static class Builder {
        private String titleTypefacePath;
        private String descriptionTypefacePath;
        private int backgroundColorRes;
        private int exitAnimation;
        private final List<TutorialPage> pages = new ArrayList<>();

        /**
         * The context is ignored in this stub, while the library's Builder keeps it to resolve
         * resources such as colours.
         */
        public Builder(Context context) {
        }

        /** Font of the titles: a path under assets. */
        public Builder defaultTitleTypefacePath(String typefacePath) {
            titleTypefacePath = typefacePath;
            return this;
        }

        /** Font of the descriptions: a path under assets. */
        public Builder defaultDescriptionTypefacePath(String typefacePath) {
            descriptionTypefacePath = typefacePath;
            return this;
        }

        /** Background colour of every page: a colour resource. */
        public Builder defaultBackgroundColor(int colorRes) {
            backgroundColorRes = colorRes;
            return this;
        }

        /** Animation the screens leave with: an anim resource. */
        public Builder exitAnimation(int exitAnimation) {
            this.exitAnimation = exitAnimation;
            return this;
        }

        public Builder page(TutorialPage page) {
            pages.add(page);
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
