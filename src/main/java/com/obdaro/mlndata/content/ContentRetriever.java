package com.obdaro.mlndata.content;

import java.util.List;

/** The app's content: its categories in display order. */
public interface ContentRetriever {
    /**
     * ContentWarden's list is immutable and leaves out hidden categories unless parsed with
     * showHidden.
     */
    List<Category> getCategories();
}
