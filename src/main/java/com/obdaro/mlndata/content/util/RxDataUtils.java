package com.obdaro.mlndata.content.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import rx.functions.Func1;

public final class RxDataUtils {
    private RxDataUtils() {
    }

    /** "1"/"true" -> true, "0"/"false" -> false (any case); anything else throws, so the setting reads as absent. */
    public static final Function<String, Boolean> STRING_AS_BOOLEAN = new Function<String, Boolean>() {
        @Override
        public Boolean apply(String value) {
            // Surrounding whitespace is ignored; "yes" throws.
            String s = value.trim();
            if (s.equals("1") || s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equals("0") || s.equalsIgnoreCase("false")) {
                return false;
            }
            // This throw is how getSettingForKey callers end up with absent, after a logged
            // warning.
            throw new IllegalArgumentException("Not a boolean: " + value);
        }
    };

    public static final Function<String, Double> STRING_AS_DOUBLE = new Function<String, Double>() {
        @Override
        public Double apply(String value) {
            // Double.valueOf also accepts forms like "1e3" and "NaN"; other text throws
            // NumberFormatException and reads as absent.
            return Double.valueOf(value.trim());
        }
    };

    /** An rx filter as a Guava predicate (for FluentIterable); a null answer counts as false. */
    public static <T> Predicate<T> filterAsPredicate(final Func1<? super T, Boolean> filter) {
        return new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                return Boolean.TRUE.equals(filter.call(input));
            }
        };
    }
}
