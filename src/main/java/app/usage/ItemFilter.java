/*
 * Kotlin Function1 predicate over AppUsageInfo that returns true for entries whose selected flag
 * is false. Three shared instances are built once in the static block with variants 0, 1 and 2,
 * and invoke switches on the variant.
 */
package app.usage;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ItemFilter extends Lambda implements Function1 {
    public static final ItemFilter ALL_ITEMS;
    public static final ItemFilter SECONDARY_ITEMS;
    public static final ItemFilter TERTIARY_ITEMS;
    /**
     * Chooses the branch in invoke; any value other than 0 or 1 takes the default branch.
     */
    public final int variant;

    static {
        ALL_ITEMS = new ItemFilter(1, 0);
        SECONDARY_ITEMS = new ItemFilter(1, 1);
        TERTIARY_ITEMS = new ItemFilter(1, 2);
    }

    public ItemFilter(int arity, int variant) {
        // Arity 1 matches the single argument invoke takes.
        super(arity);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.variant) {
            case 0:
                // Returns a boxed Boolean; an argument that is not AppUsageInfo throws
                // ClassCastException.
                return !((AppUsageInfo) object).selected;
            case 1:
                return !((AppUsageInfo) object).selected;
            default:
                return !((AppUsageInfo) object).selected;
        }
    }
}
