// Stand-in for the Google Mobile Ads SDK's full-screen content callback (shrunk to o1.k_2 in this
// project), which no registry used here serves. The project only passes it along.
package o1;

public abstract class k_2 {
}
