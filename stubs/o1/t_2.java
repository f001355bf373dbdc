// Stand-in for the Google Mobile Ads SDK's response info (shrunk to o1.t_2 in this project), which
// no registry used here serves. The project only names the type.
package o1;

public class t_2 {

    private t_2() {
    }
}
