// Stand-in for the Google Mobile Ads SDK's banner size (AdSize, shrunk to o1.g_2 in this project),
// which no registry used here serves. Width and height are in dp; AUTO_HEIGHT lets the banner pick
// its height.
package o1;

public class g_2 {

    public static final int AUTO_HEIGHT = -2;

    private final int width;
    private final int height;

    public g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
