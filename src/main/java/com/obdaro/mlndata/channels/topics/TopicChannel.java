package com.obdaro.mlndata.channels.topics;

import androidx.annotation.Nullable;

import com.google.common.base.Objects;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;

/**
 * A news topic users subscribe to: a PUSH subcategory of the content. Equal by id.
 */
public class TopicChannel implements PushChannel {
    /**
     * Equality uses only the id; name and uri don't count.
     */
    private final String id;
    private final String name;
    // Kept as text so the channel can be stored as JSON.
    @Nullable
    private final String uri;

    public TopicChannel(String id, String name, @Nullable String uri) {
        this.id = id;
        this.name = name;
        this.uri = uri;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        // A missing name shows as the id.
        return name == null ? id : name;
    }

    @Override
    public boolean isPushEnabled() {
        // Topics always send pushes.
        return true;
    }

    /** Where the topic's content is shown; null for a topic that is no longer in the content. */
    @Nullable
    public MlnUri contentUri() {
        // orNull turns an absent parse result into null.
        return MlnUris.tryParseUri(uri).orNull();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TopicChannel && Objects.equal(id, ((TopicChannel) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
