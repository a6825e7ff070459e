/*
 * Parses a flat settings object and a content tree into one immutable store that answers both
 * settings and content queries. Parsing builds categories, subcategories and items top down with
 * Gson and links each child to its parent through attach. Hidden nodes are dropped, along with
 * everything under them, unless hidden content is requested.
 */
package com.obdaro.mlndata.content.warden;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Subcategory;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/** One app's downloaded configuration: its settings and its content. */
public class ContentWarden implements SettingRetriever, ContentRetriever {
    private static final Gson GSON = new Gson();

    private final Map<String, String> settings;
    private final List<Category> categories;

    public ContentWarden(Map<String, String> settings, List<Category> categories) {
        // Copying into immutable collections keeps later changes to the caller's map or list from
        // reaching this object, and null keys or values are rejected.
        this.settings = ImmutableMap.copyOf(settings);
        this.categories = ImmutableList.copyOf(categories);
    }

    /**
     * Parses the settings object (string values; JSON values are kept as their JSON text) and the
     * content document. Hidden categories, subcategories and items are dropped unless showHidden.
     */
    public static ContentWarden parse(String settingsJson, String contentJson, boolean showHidden) {
        ImmutableMap.Builder<String, String> settings = ImmutableMap.builder();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(settingsJson).getAsJsonObject().entrySet()) {
            JsonElement value = e.getValue();
            // JSON null values are skipped, so such a key reads as absent rather than as the text
            // "null".
            if (value.isJsonNull()) {
                continue;
            }
            // Primitives keep their plain text, e.g. true becomes "true" and 3 becomes "3", while
            // objects and arrays keep their JSON text for later parsing by a transform such as
            // mapJsonFromString.
            settings.put(e.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }

        ImmutableList.Builder<Category> categories = ImmutableList.builder();
        JsonArray categoriesJson = JsonParser.parseString(contentJson).getAsJsonObject().getAsJsonArray("categories");
        for (JsonElement categoryJson : categoriesJson) {
            Category category = GSON.fromJson(categoryJson, Category.class);
            // A hidden category is skipped before its subcategories are read, so none of its
            // children appear even if they are not hidden themselves.
            if (category.isHidden() && !showHidden) {
                continue;
            }
            ImmutableList.Builder<Subcategory> subcategories = ImmutableList.builder();
            for (JsonElement subcategoryJson : array(categoryJson, "subcategories")) {
                Subcategory subcategory = GSON.fromJson(subcategoryJson, Subcategory.class);
                if (subcategory.isHidden() && !showHidden) {
                    continue;
                }
                ImmutableList.Builder<Article> items = ImmutableList.builder();
                for (JsonElement itemJson : array(subcategoryJson, "items")) {
                    Article article = GSON.fromJson(itemJson, Article.class);
                    if (article.isHidden() && !showHidden) {
                        continue;
                    }
                    article.attach(subcategory, itemJson.toString());
                    items.add(article);
                }
                // A node's parent and child list are set only after the whole child list is built,
                // so attach is called once per kept node.
                subcategory.attach(category, items.build());
                subcategories.add(subcategory);
            }
            category.attach(subcategories.build());
            categories.add(category);
        }
        return new ContentWarden(settings.build(), categories.build());
    }

    private static JsonArray array(JsonElement parent, String name) {
        JsonElement element = parent.getAsJsonObject().get(name);
        // A missing or null array reads as empty, so a category without "subcategories" still
        // appears with no sections.
        return element == null || element.isJsonNull() ? new JsonArray() : element.getAsJsonArray();
    }

    @Override
    public Optional<String> getSettingForKey(String key) {
        return Optional.fromNullable(settings.get(key));
    }

    @Override
    public <T> Optional<T> getSettingForKey(String key, Function<String, T> transform) {
        String value = settings.get(key);
        if (value == null) {
            return Optional.absent();
        }
        try {
            return Optional.fromNullable(transform.apply(value));
        } catch (RuntimeException e) {
            Timber.w(e, "Unparsable setting %s", key);
            return Optional.absent();
        }
    }

    @Override
    public List<Category> getCategories() {
        return categories;
    }
}
