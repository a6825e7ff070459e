/*
 * Creates each event with its time read from the session's clock when the create method runs, not
 * when a recorder later handles the event. Each create method returns the base Event type. The
 * nested classes implement the FirebaseEvents interfaces that describe them, and recorders select
 * events either by those interfaces or by concrete class, as CounterRecorder does with article,
 * banner and subcategory views. The event constructors are package-private, so code outside this
 * package gets these events only through the factory.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.firebase.FirebaseEvents;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Strings;

import java.util.Locale;

import org.threeten.bp.Instant;

/**
 * Builds the session's events, stamped with the session's clock.
 */
public class MLNEventFactory {
    /**
     * One constant supplies both the screen name sent to analytics and the log text, so the two
     * always match.
     */
    private static final String FRONT_PAGE = "Front Page";

    private final MLNSession session;

    public MLNEventFactory(MLNSession session) {
        this.session = session;
    }

    /**
     * Asks the session for its clock on every call rather than caching it.
     */
    private Instant now() {
        return session.getClock().instant();
    }

    public Event createPushAppOpenEvent(String reason) {
        return new PushAppOpenEvent(now(), reason);
    }

    public Event createInternalEvent(String source, String message) {
        return new InternalEvent(now(), source, message);
    }

    public Event createFrontPageViewEvent() {
        return new FrontPageViewEvent(now());
    }

    public Event createSubcategoryViewEvent(Category category, Subcategory subcategory) {
        return new SubcategoryViewEvent(now(), category, subcategory);
    }

    /**
     * Called by the article screen each time an article is shown.
     */
    public Event createArticleViewEvent(Article article) {
        return new ArticleViewEvent(now(), article);
    }

    public Event createContentShareEvent(String link) {
        return new ContentShareEvent(now(), link);
    }

    /**
     * Called each time a banner ad is (re)loaded into its container.
     */
    public Event createBannerAdRotationEvent() {
        return new BannerAdRotationEvent(now());
    }

    public static class PushAppOpenEvent extends Event implements FirebaseEvents.AppOpen {
        private final String reason;

        PushAppOpenEvent(Instant time, String reason) {
            super(time);
            this.reason = reason;
        }

        @Override
        public String getOpenToName() {
            // The push reason is reported as the app-open name.
            return reason;
        }

        @Override
        public String toString() {
            return "App open: " + reason;
        }
    }

    /**
     * The app's own milestones; only logged, no analytics service maps them.
     */
    public static class InternalEvent extends Event {
        private final String source;
        private final String message;

        InternalEvent(Instant time, String source, String message) {
            super(time);
            this.source = source;
            this.message = message;
        }

        @Override
        public String toString() {
            return source + ": " + message;
        }
    }

    public static class FrontPageViewEvent extends Event implements FirebaseEvents.Screen {
        FrontPageViewEvent(Instant time) {
            super(time);
        }

        @Override
        public String getScreenName() {
            return FRONT_PAGE;
        }

        @Override
        public String toString() {
            return "View " + FRONT_PAGE;
        }
    }

    public static class SubcategoryViewEvent extends Event implements FirebaseEvents.Screen {
        private final String categoryId;
        private final String subcategoryId;
        private final String screenName;

        /**
         * The ids are copied at construction for CounterRecorder's distinct counts. The screen
         * name joins the two display names, so category Sports with subcategory Football gives
         * "Sports / Football".
         */
        SubcategoryViewEvent(Instant time, Category category, Subcategory subcategory) {
            super(time);
            categoryId = category.getId();
            subcategoryId = subcategory.getId();
            screenName = category.getName() + " / " + subcategory.getName();
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getSubcategoryId() {
            return subcategoryId;
        }

        @Override
        public String getScreenName() {
            return screenName;
        }

        @Override
        public String toString() {
            return "View " + screenName;
        }
    }

    public static class ArticleViewEvent extends Event
            implements FirebaseEvents.Screen, FirebaseEvents.ViewContent {
        private final String articleId;
        private final String title;
        private final String subcategoryName;
        private final FirebaseEvents.ContentType type;

        ArticleViewEvent(Instant time, Article article) {
            super(time);
            articleId = article.getId();
            title = Strings.nullToEmpty(article.getTitle());
            // A missing title, a missing parent or a parent without a name gives an empty string,
            // so the screen name, content name and content category are never null.
            subcategoryName = article.getParent() == null ? "" : Strings.nullToEmpty(article.getParent().getName());
            type = contentType(article.getItemType());
        }

        /**
         * Matches the item type to a ContentType regardless of case, so "gallery" becomes GALLERY.
         * Locale.US keeps the uppercasing independent of the device language. A null item type
         * (NullPointerException) or an unknown name (valueOf's IllegalArgumentException) is caught
         * as RuntimeException and falls back to ARTICLE.
         */
        private static FirebaseEvents.ContentType contentType(String itemType) {
            try {
                return FirebaseEvents.ContentType.valueOf(itemType.toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return FirebaseEvents.ContentType.ARTICLE;
            }
        }

        /**
         * The title serves as both the screen name and the content name.
         */
        @Override
        public String getScreenName() {
            return title;
        }

        @Override
        public String getContentId() {
            return articleId;
        }

        @Override
        public String getContentName() {
            return title;
        }

        @Override
        public String getContentCategory() {
            return subcategoryName;
        }

        @Override
        public FirebaseEvents.ContentType getContentType() {
            return type;
        }

        @Override
        public String toString() {
            return "View " + type + " " + articleId + " (" + title + ")";
        }
    }

    /**
     * The shared link itself is used as the share id.
     */
    public static class ContentShareEvent extends Event implements FirebaseEvents.Share {
        private final String link;

        ContentShareEvent(Instant time, String link) {
            super(time);
            this.link = link;
        }

        @Override
        public String getShareId() {
            return link;
        }

        @Override
        public String toString() {
            return "Share " + link;
        }
    }

    /**
     * This event implements no FirebaseEvents interface, so recorders that filter on those
     * interfaces skip it. CounterRecorder counts it by its class.
     */
    public static class BannerAdRotationEvent extends Event {
        BannerAdRotationEvent(Instant time) {
            super(time);
        }

        @Override
        public String toString() {
            return "Banner ad rotation";
        }
    }
}
