/*
 * Turns the content's categories into topic channels. Every PUSH subcategory becomes one
 * TopicChannel, whose uri is a navigation uri built from its category id and subcategory id.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

public final class TopicChannels {
    private TopicChannels() {
    }

    /** One topic per PUSH subcategory of the content, in content order (first wins for a repeated id). */
    public static List<TopicChannel> fromContent(ContentRetriever content) {
        // Keyed by subcategory id in insertion order, so a subcategory listed under two categories
        // points only at the first category.
        Map<String, TopicChannel> topics = new LinkedHashMap<>();
        for (Category category : content.getCategories()) {
            for (Subcategory sub : category.getSubcategories()) {
                if (sub.getSubcategoryType() == SubcategoryType.PUSH && !topics.containsKey(sub.getId())) {
                    String uri = new MlnNavUri(category.getId(), sub.getId()).toString();
                    topics.put(sub.getId(), new TopicChannel(sub.getId(), sub.getName(), uri));
                }
            }
        }
        // Empty when no subcategory is of type PUSH.
        return new ArrayList<>(topics.values());
    }
}
