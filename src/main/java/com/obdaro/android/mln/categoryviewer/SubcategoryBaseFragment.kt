package com.obdaro.android.mln.categoryviewer

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.content.navigation.ContentFallbackHandler
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * A page of the category viewer. Its arguments carry the [MlnUri] of the subcategory it shows
 * (see [createArguments]).
 */
abstract class SubcategoryBaseFragment : Fragment() {
    abstract val subcatType: SubcategoryType

    /**
     * Throws when the fragment was made without createArguments, or when its arguments hold no
     * uri.
     */
    val uri: MlnUri
        get() = requireArguments().getSerializable(EXTRA_URI) as MlnUri

    /**
     * Throws IllegalArgumentException for a uri with no subcategory filter.
     */
    val subcategoryId: String
        get() = requireNotNull(uri.subcategoryFilter) { "$uri names no subcategory" }

    // Looked up in the loaded content each time; null when it is no longer there.
    val subcategory: Subcategory?
        get() = ContentFallbackHandler.findSubcategory(uri)

    companion object {
        @JvmField
        val TAG: String = SubcategoryBaseFragment::class.java.simpleName
        // Prefixed with the class name so the key stays apart from other argument keys.
        private val EXTRA_URI = "$TAG.EXTRA_URI"

        @JvmStatic
        fun createArguments(uri: MlnUri): Bundle = Bundle().apply { putSerializable(EXTRA_URI, uri) }
    }
}
