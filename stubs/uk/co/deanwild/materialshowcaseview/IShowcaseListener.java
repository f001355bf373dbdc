// Stand-in for the showcase listener of the material showcase library
// (uk.co.deanwild:materialshowcaseview), which no registry used here serves.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
