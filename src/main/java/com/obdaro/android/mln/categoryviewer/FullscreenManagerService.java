package com.obdaro.android.mln.categoryviewer;

import androidx.fragment.app.Fragment;

import com.obdaro.mlndata.content.SubcategoryType;

/**
 * What the category viewer's pages see of its {@link FullscreenManager}; they get it from their
 * context's getSystemService({@link Util#SERVICE_NAME}).
 */
public interface FullscreenManagerService {

    /** True when the page of this subcategory is the one shown and the autoplay setting allows playing. */
    boolean canAutoPlay(String subcategoryId);

    final class Util {
        /**
         * The interface's fully qualified name serves as the service key, so it cannot clash with
         * the platform's short service names.
         */
        public static final String SERVICE_NAME = FullscreenManagerService.class.getName();

        private Util() {
        }

        /**
         * Video pages may rotate (their player fills a landscape screen); every other page stays
         * portrait. Decided from the fragment's type, since it may not be attached yet.
         */
        public static boolean allowsRotation(Fragment fragment) {
            // A null or any other fragment fails the instanceof, so it stays portrait.
            return fragment instanceof SubcategoryBaseFragment
                    && ((SubcategoryBaseFragment) fragment).getSubcatType() == SubcategoryType.VIDEO;
        }
    }
}
