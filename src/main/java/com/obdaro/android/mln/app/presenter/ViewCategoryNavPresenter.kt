/*
 * Matches a navigation uri to a category and subcategory of the loaded content and tells the
 * attached view the outcome. Both a view and a target uri must be present; whichever of attachView
 * and updateTargetUri supplies the second one triggers the lookup, and each later call repeats it.
 * A jump uri is looked up by subcategory type across all categories. Any other uri is looked up by
 * category id, then by subcategory id or, when none is named, as the category's first subcategory.
 */
package com.obdaro.android.mln.app.presenter

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * Resolves the category viewer's target [MlnUri] against the loaded content and reports the
 * result to the attached [CategoryView], on attach and on every new target.
 */
class ViewCategoryNavPresenter {
    interface CategoryView {
        fun configureForCategory(category: Category, subcategory: Subcategory)
        fun onCategoryNotFound(uri: MlnUri)
        fun onSubcategoryNotFound(uri: MlnUri)
    }

    private var targetUri: MlnUri? = null
    private var view: CategoryView? = null

    fun setNavigation(uri: MlnUri) = updateTargetUri(uri)

    fun updateTargetUri(uri: MlnUri) {
        targetUri = uri
        resolve()
    }

    fun attachView(view: CategoryView) {
        this.view = view
        resolve()
    }

    fun detachView() {
        view = null
    }

    private fun resolve() {
        val view = view ?: return
        val uri = targetUri ?: return
        // With no content retriever the list is empty, and every non-jump uri reports its category
        // as not found.
        val categories = MobileLocalNews.getContentRetriever()?.categories.orEmpty()

        if (uri is MlnJumpUri) {
            // A jump names only a type: the first subcategory of that type anywhere.
            val subcategory = categories.flatMap { it.subcategories }.firstOrNull { it.subcategoryType == uri.type }
            if (subcategory == null) view.onSubcategoryNotFound(uri) else view.configureForCategory(subcategory.parent, subcategory)
            return
        }

        val category = categories.firstOrNull { it.id == uri.categoryFilter }
        if (category == null) {
            view.onCategoryNotFound(uri)
            return
        }
        val subcategoryId = uri.subcategoryFilter
        val subcategory = if (subcategoryId == null) category.subcategories.firstOrNull()
                          else category.subcategories.firstOrNull { it.id == subcategoryId }
        // A category without subcategories reports the subcategory as not found, even when no
        // subcategory is named.
        if (subcategory == null) view.onSubcategoryNotFound(uri) else view.configureForCategory(category, subcategory)
    }
}
