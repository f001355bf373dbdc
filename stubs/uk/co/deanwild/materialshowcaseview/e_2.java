// Stand-in for the showcase listener of the material showcase library
// (uk.co.deanwild:materialshowcaseview), which no registry used here serves.
package uk.co.deanwild.materialshowcaseview;

public interface e_2 {
    /** The showcase has been shown. */
    void a(MaterialShowcaseView showcaseView);

    /** The showcase has been dismissed. */
    void b(MaterialShowcaseView showcaseView);
}
