/*
 * Supplies the list of premium product IDs, seeded with "premium". getSkus returns the live,
 * mutable list.
 */
package app.billing;

import java.util.ArrayList;
import java.util.List;

public class PremiumSkus {

    private final List<String> skus = new ArrayList<String>();

    public PremiumSkus() {
        skus.add("premium");
    }

    public final List<String> getSkus() {
        return skus;
    }
}
