/*
 * Builds the HTML that an article web view displays by downloading one or two page templates and
 * splicing app settings and article JSON into them. createInstance reads the template URLs from
 * settings, downloads the main template, and also downloads the stream template only when some
 * category holds an ARTICLE_STREAM subcategory. getDisplayableContent then picks the matching
 * template per subcategory and replaces the insertion tag with JavaScript variable declarations.
 * The base URL getters give the directory each template was loaded from, so the web view can
 * resolve relative links.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import java.net.MalformedURLException;
import java.net.URL;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

@SuppressWarnings({"Guava", "HtmlTagCanBeJavadocTag"})
public class ArticleTemplate {
  // Every occurrence of this marker is replaced by the formatted variables; a template without it
  // is returned unchanged.
  private static final String ARTICLE_INSERTION_TAG = "<!--MLN_ARTICLE-->";
  private static final String ARTICLE_INSERTION_FMT =
    "var application=%s;\n" +
      " var ad_options=%s;\n" +
      " var article=%s;\n";
  // Passed to the page as the native-audio flag in the application settings object.
  private static final boolean SUPPORTS_NATIVE_AUDIO = true;
  private final String articleTemplateContent;
  private final String articleTemplateBaseUrl;
  private final String articleStreamTemplateContent;
  private final String articleStreamTemplateBaseUrl;

  // The two stream fields are null when createInstance skipped the stream download; the getters
  // below depend on that.
  private ArticleTemplate(String articleTemplateBaseUrl, String articleTemplateContent,
                          String articleStreamTemplateBaseUrl, String articleStreamTemplateContent) {
    this.articleStreamTemplateContent = articleStreamTemplateContent;
    this.articleStreamTemplateBaseUrl = articleStreamTemplateBaseUrl;
    this.articleTemplateContent = articleTemplateContent;
    this.articleTemplateBaseUrl = articleTemplateBaseUrl;
  }

  // Settings lookups and base URL parsing run before the Observable is returned, so a bad URL
  // throws here rather than through the stream, and a missing ARTICLE_HYBRID_TEMPLATE_URL setting
  // makes Optional.get throw.
  public static Observable<ArticleTemplate> createInstance(
    final OkNetwork network, final SettingRetriever settingRetriever, final ContentRetriever contentRetriever)
    throws MalformedURLException {
    String htmlTemplate = settingRetriever.getSettingForKey("ARTICLE_HYBRID_TEMPLATE_URL").get();
    final String htmlTemplateBaseUrl = findBaseUrlForTemplate(htmlTemplate);
    final Observable<String> htmlTemplateDownloader = network.getUrl(htmlTemplate).compose(
      OkNetwork.AS_STRING);

    // Takes the first ARTICLE_STREAM subcategory found, walking the categories in order and each
    // category's subcategories in turn.
    Optional<Subcategory> streamSubcat = FluentIterable.from(contentRetriever.getCategories())
      .transformAndConcat(Categories.TO_SUBCATS)
      .firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM)));

    final Observable<ArticleTemplate> articleTemplate;
    if (!streamSubcat.isPresent()) {
      Timber.d("Skipping download of Stream Article Template because no subcategory of type %s was found",
               SubcategoryType.ARTICLE_STREAM);
      articleTemplate = htmlTemplateDownloader.map(new Func1<String, ArticleTemplate>() {
        @Override
        public ArticleTemplate call(final String templateContent) {
          return new ArticleTemplate(htmlTemplateBaseUrl, templateContent, null, null);
        }
      });

    } else {
      Subcategory subcategory = streamSubcat.get();
      Category category = subcategory.getParent();
      Timber.d("Downloading stream template because (%s) %s/(%s) %s is of type %s",
               category.getId(), category.getName(), subcategory.getId(), subcategory.getName(),
               SubcategoryType.ARTICLE_STREAM);
      final String streamTemplateUrl = settingRetriever.getSettingForKey("ARTICLE_STREAM_HTML_TEMPLATE_URL").orNull();
      final String streamTemplateBaseUrl = findBaseUrlForTemplate(streamTemplateUrl);
      final Observable<String> streamDownloader = network.getUrl(streamTemplateUrl).compose(OkNetwork.AS_STRING);

      // zip builds the instance only once both downloads have delivered content, and an error from
      // either download fails the result.
      articleTemplate = Observable.zip(
        htmlTemplateDownloader, streamDownloader, new Func2<String, String, ArticleTemplate>() {
          @Override
          public ArticleTemplate call(final String templateContent, final String streamTemplateContent) {
            return new ArticleTemplate(htmlTemplateBaseUrl, templateContent,
                                       streamTemplateBaseUrl, streamTemplateContent);
          }
        });
    }


    return articleTemplate;
  }

  private static String findBaseUrlForTemplate(final String urlAsStr) throws MalformedURLException {
    final URL url = new URL(urlAsStr);
    final String filePath = url.getFile().substring(0, url.getFile().lastIndexOf('/'));
    return url.getProtocol() + "://" + url.getAuthority() + filePath + "/";
  }

  // Only ARTICLE_STREAM subcategories get the stream base URL; asking for it after the stream
  // download was skipped throws NullPointerException with this message.
  public String getTemplateBaseUrlForSubcategory(final Subcategory subcategory) {
    if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
      return Preconditions.checkNotNull(articleStreamTemplateBaseUrl,
                          "Skipped stream template download but was asked for a stream template base url");
    }
    return articleTemplateBaseUrl;
  }

  // Same type switch as the base URL getter, so a page and its base URL always come from the same
  // template.
  public String getTemplateForSubcategory(final Subcategory subcategory) {
    if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
      return Preconditions.checkNotNull(articleStreamTemplateContent,
                          "Skipped stream template download but was asked for a stream template");
    }
    return articleTemplateContent;
  }

  public String getDisplayableContent(final Subcategory subcategory, final Article article, final Context context) {
    Preconditions.checkNotNull(article);
    Preconditions.checkNotNull(subcategory);
    Preconditions.checkNotNull(context);
    final String templateContent = getTemplateForSubcategory(subcategory);
    final int fontSize =
      Persistence.getArticleFontSizeIndex(MobileLocalNews.getSharedPreferences(context));
    boolean testMode = BuildConfig.TEST_MODE;
    final AppThemeTinter appTheme = MobileLocalNews.getAppThemeTinter();
    // The mask drops the alpha byte: a color of 0xFF3366CC becomes #3366CC.
    String color = String.format("#%06X", 0xFFFFFF & appTheme.getColor());

    ArticleTemplateAppSettings application = new ArticleTemplateAppSettings(
      color, appTheme.isInverted(), fontSize, SUPPORTS_NATIVE_AUDIO, testMode, MobileLocalNews.getAppId(),
      BuildConfig.APP_NAME, BuildConfig.VERSION_NAME
    );
    final Gson gson = DataUtils.gson();
    String appJson = gson.toJson(application);
    String articleJson = article.getRawJson();
    // The null argument makes String.format write the literal null, so the page sees ad_options as
    // null.
    String prefix = String.format(ARTICLE_INSERTION_FMT, appJson, null, articleJson);
    // The raw article JSON is inserted as a JavaScript literal without re-encoding.
    String articleContent = Preconditions.checkNotNull(templateContent).replace(ARTICLE_INSERTION_TAG, prefix);
    Timber.d("Adding the following to the article: %s", prefix);
    return articleContent;
  }

  // Unlike findBaseUrlForTemplate this never throws: null or empty input, or any parse exception,
  // yields an empty string.
  private String getBaseUrlForTemplateUrl(final String urlAsStr) {
    if (Strings.isNullOrEmpty(urlAsStr)) {
      return "";
    }
    String baseUrl = "";
    try {
      baseUrl = findBaseUrlForTemplate(urlAsStr);
    } catch (Exception ignored) {
    }
    return baseUrl;
  }

}
