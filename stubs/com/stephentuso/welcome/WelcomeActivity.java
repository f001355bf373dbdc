// Stand-in for WelcomeActivity of the welcome screens library (com.stephentuso:welcome), which no
// registry used here serves. It shows the configured pages one after the other (image, title and
// description in the configured fonts on the configured background colour); a tap or the button
// goes to the next page. After the last page it finishes with RESULT_OK, on back with
// RESULT_CANCELED.
package com.stephentuso.welcome;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import onboarding.TutorialPage;

public abstract class WelcomeActivity extends Activity {
    private WelcomeConfiguration configuration;
    private int position;
    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private Button nextButton;

    protected abstract WelcomeConfiguration configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        configuration = configuration();

        int padding = dp(32);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(padding, padding, padding, padding);
        if (configuration.backgroundColorRes != 0) {
            root.setBackgroundColor(getColor(configuration.backgroundColorRes));
        }
        // Pages change only on a tap or the button press, with no swiping, unlike the library's
        // WelcomeActivity, whose pages sit in a pager the user can swipe.
        root.setOnClickListener(v -> next());

        imageView = new ImageView(this);
        root.addView(imageView, new LinearLayout.LayoutParams(dp(160), dp(160)));

        titleView = newText(configuration.titleTypefacePath, 24);
        titleView.setPadding(0, padding, 0, padding / 2);
        root.addView(titleView);

        descriptionView = newText(configuration.descriptionTypefacePath, 16);
        root.addView(descriptionView);

        nextButton = new Button(this);
        nextButton.setOnClickListener(v -> next());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        root.addView(nextButton, buttonParams);

        setContentView(root);
        showPage();
    }

    @Override
    public void onBackPressed() {
        close(RESULT_CANCELED);
    }

    private void next() {
        if (position < configuration.pages.size() - 1) {
            position++;
            showPage();
        } else {
            close(RESULT_OK);
        }
    }

    private void close(int resultCode) {
        setResult(resultCode);
        finish();
        if (configuration.exitAnimation != 0) {
            overridePendingTransition(0, configuration.exitAnimation);
        }
    }

    private void showPage() {
        TutorialPage page = configuration.pages.get(position);
        imageView.setImageResource(page.getDrawableRes());
        titleView.setText(page.getTitle());
        descriptionView.setText(page.getDescription());
        nextButton.setText(position < configuration.pages.size() - 1 ? "NEXT" : "DONE");
    }

    private TextView newText(String typefacePath, int sizeSp) {
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (typefacePath != null) {
            view.setTypeface(Typeface.createFromAsset(getAssets(), typefacePath));
        }
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
