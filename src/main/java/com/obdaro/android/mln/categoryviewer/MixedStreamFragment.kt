/*
 * Shows one list-like subcategory as a plain list of item titles, and opens a tapped item in a
 * screen picked by its item type. onCreateView takes one snapshot of the subcategory's items. Both
 * the adapter and the click handler index that snapshot by position, so a tap maps to the title
 * that was drawn. The pager builds this page through newInstance, whose arguments carry the uri
 * that the base class reads.
 */
package com.obdaro.android.mln.categoryviewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.kotlin.extensions.findView

/**
 * Lists the items of a list-like subcategory; a tap opens the item's own screen.
 */
class MixedStreamFragment : SubcategoryBaseFragment() {
    /**
     * Kept as a field so the click listener indexes the same list the adapter was built from; it
     * is replaced on each onCreateView.
     */
    private var items: List<Article> = emptyList()

    /**
     * Falls back to ARTICLE_LIST when the subcategory is gone from the loaded content, so checks
     * such as allowsRotation still get a non-video type.
     */
    override val subcatType
        get() = subcategory?.subcategoryType ?: SubcategoryType.ARTICLE_LIST

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Empty when the subcategory has vanished or holds no items; the list then shows its empty
        // view.
        items = subcategory?.items.orEmpty()
        val root = inflater.inflate(R.layout.fragment_mixed_stream, container, false)
        root.findView<ListView>(R.id.stream_list).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items.map { it.title })
            emptyView = root.findView<View>(R.id.stream_empty)
            setOnItemClickListener { _, _, position, _ -> open(items[position]) }
        }
        return root
    }

    private fun open(item: Article) {
        val context = requireContext()
        // The item uri keeps this page's category filter and subcategory id and adds the item id,
        // so it names this exact item.
        val itemUri = MlnNavUri(uri.categoryFilter, subcategoryId, item.id)
        // Any other item type, null included, opens as an article.
        startActivity(when (item.itemType) {
            "gallery" -> MlnUriIntents.forGallery(context, itemUri)
            "video" -> MlnUriIntents.forVideoViewer(context, itemUri)
            else -> MlnUriIntents.forArticle(context, itemUri)
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(uri: MlnUri) = MixedStreamFragment().apply { arguments = createArguments(uri) }
    }
}
