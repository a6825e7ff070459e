/*
 * Builds a styled multi-section text report of app, device, session, location, push and
 * weather-channel state for debugging. getDebugTextBlob first refreshes the cached heap summary
 * through init, then setText runs each append helper in a fixed order onto one
 * SpannableStringBuilder. Each section starts with appendHeader, which adds a blank line and a
 * bold title. The static heapDebugInfo field is the only state kept between calls.
 */
package com.obdaro.android.mln.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.weather.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;

public class DebugUtils {
    /**
     * Millisecond precision plus a numeric zone offset (Z, for example "+0100"), so session start
     * and end times can be compared exactly.
     */
    private static final DateTimeFormatter FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
    /**
     * Stays null until init runs, so getHeapDebugInfo returns null before the first init or
     * getDebugTextBlob call.
     */
    private static String heapDebugInfo = null;

    @SuppressWarnings("deprecation")
    public static void init(final Context context) {
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // maxMemory is in bytes and integer division truncates, so 268435456 bytes gives 256.
        int maxHeapMb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
        int smallHeapMb = activityManager.getMemoryClass();
        int largeHeapMb = activityManager.getLargeMemoryClass();
        // The result reads like "class 192/512, max 256": the normal and large memory classes,
        // then the runtime's actual ceiling, all in MB.
        heapDebugInfo = String.format(Locale.US, "class %d/%d, max %d", smallHeapMb,
            largeHeapMb, maxHeapMb);
    }

    public static Spannable getDebugTextBlob(final Context context) {
        // Calls init on every request, so the heap line always reflects the current runtime rather
        // than an older snapshot.
        init(context);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        setText(context, ssb);
        return ssb;
    }

    public static String getHeapDebugInfo() {
        return heapDebugInfo;
    }

    /**
     * Call order sets the section order in the report. appendDebugState adds no header, so its
     * line ends up at the bottom of the Phone Information section.
     */
    private static void setText(final Context context, final SpannableStringBuilder ssb) {
        appendAppIdInformation(context, ssb);
        appendAppInformation(context, ssb);
        appendDebugState(context, ssb);
        appendSessionInformation(context, ssb);
        appendLocationInformation(context,ssb);
        appendPushInformation(context, ssb);
        appendWeatherInformation(context, ssb);
    }

    private static void appendAppInformation(final Context context, final SpannableStringBuilder ssb) {
        appendHeader(context, ssb, "Phone Information");
        ssb.append("Model: ").append(MobileLocalNews.getPhoneModel()).append('\n');
        ssb.append("Phone: ").append(Build.DISPLAY).append("\n");
        ssb.append("Android: ").append(MobileLocalNews.getOsVersion()).append('\n');
        // Skipped while heapDebugInfo is still null, so the report can be built without init.
        if(!Strings.isNullOrEmpty(heapDebugInfo)) {
            ssb.append("Heap: ").append(heapDebugInfo).append('\n');
        }
        appendLayoutStats(context, ssb);
    }

    private static void appendAppIdInformation(final Context context, final SpannableStringBuilder ssb) {
        appendHeader(context, ssb, "App Information");
        // The test-app marker goes on the same line as the id, and the newline is added only after
        // it.
        ssb.append("App Id: " + MobileLocalNews.getAppId());
        if (BuildConfig.TEST_MODE) {
            ssb.append(" (TEST APP)");
        }
        ssb.append('\n');
        ssb.append("App Name: Example News").append('\n');
        ssb.append("App Version: " + BuildConfig.VERSION_NAME).append('\n');
        ssb.append("App Version Code: " + BuildConfig.VERSION_CODE).append('\n');
    }

    private static void appendDebugState(final Context context, final SpannableStringBuilder ssb) {
        // Uses the session instance that already exists rather than making a new one, and prints
        // the flag as "true" or "false" through %b.
        ssb.append(
            String.format(
                "Debug:\t%b",
                (MLNSession.getExistingInstance(context)).inDebugMode()
            )
        ).append('\n');
    }

    private static void appendPushInformation(final Context context, final SpannableStringBuilder ssb) {
        PushModule pushModule = MobileLocalNews.getPushModule();
        appendHeader(context,ssb, "Push Information");
        ssb.append("App Supports Push: " + pushModule.doesAppSupportPush()).append('\n');
        ssb.append("Device Supports Push: " + pushModule.doesDeviceSupportPush()).append('\n');
        ssb.append("Push UUID: ").append(MobileLocalNews.getUUID(context)).append('\n');
        ssb.append("Push Token:").append('\n')
            .append(pushModule.getFcmPushToken().or("No Token Available")).append('\n');

        ssb.append("Breaking News Push:").append("\n").append("\t\t")
            .append(context.getString(R.string.debug_user_subscribed,MobileLocalNews.getPushModule().getPushManager().isPushEnabled())).append("\n");
    }

    private static void appendSessionInformation(final Context context, final SpannableStringBuilder ssb) {
        MLNSession mlnSession = MLNSession.getExistingInstance(context);
        appendHeader(context, ssb, "Session Information");
        // Each label sits on its own line with the value below it, because ids and timestamps can
        // be long.
        ssb.append("Run Id:").append('\n').append(mlnSession.getSessionId()).append('\n');
        ssb.append("Session start:").append('\n').append(FORMATTER.format(mlnSession.getStartDate())).append('\n');
        ssb.append("Session end:").append('\n').append(FORMATTER.format(mlnSession.getEndDate())).append('\n');
    }

    private static void appendLayoutStats(final Context context, final SpannableStringBuilder ssb) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpRatio = metrics.density;
        // Only exact bucket densities match (0.75, 1.5 and so on are exactly representable as
        // floats). Any other value, such as 2.625, is reported as "unknown".
        String density = dpRatio == 0.75 ? "ldpi"
                : dpRatio == 1.0 ? "mdpi" :
                    dpRatio == 1.5 ? "hdpi" :
                        dpRatio == 2.0 ? "xhdpi" :
                            dpRatio == 3.0 ? "xxhdpi" :
                                dpRatio == 4.0 ? "xxxhdpi" : "unknown";

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize gives the default display's app area in pixels, shown next to the dp width from
        // the resource metrics.
        display.getSize(size);
        
        // Width in dp is pixels divided by density, truncated: 1080 / 2.625 = 411.43, shown as
        // 411.
        ssb.append(context.getString(R.string.debug_layout_screen_width, (int) (metrics.widthPixels / metrics.density))).append('\n');
        ssb.append(context.getString(R.string.debug_layout_denisty, dpRatio, density)).append('\n');
        ssb.append(context.getString(R.string.debug_layout_viewport_size, size.x, size.y)).append('\n');
    }

    private static void appendLocationInformation(final Context context,
                                                  final SpannableStringBuilder ssb) {
        double lat;
        double lng;
        String providerName;
        Location location;
        // With no detected location, the build-time default coordinates are shown, labelled
        // "default location" instead of a provider name.
        if ((location = MobileLocalNews.getDetectedLocation()) == null) {
            lat = BuildConfig.DEFAULT_LATITUDE;
            lng = BuildConfig.DEFAULT_LONGITUDE;
            providerName = "default location";
        } else {
            lat = location.getLatitude();
            lng = location.getLongitude();
            providerName = location.getProvider();
        }
        appendHeader(context,ssb,"Location Information");
        ssb.append(context.getString(R.string.debug_location_provider, providerName)).append('\n');
        ssb.append(context.getString(R.string.debug_lat, Double.toString(lat))).append('\n');
        ssb.append(context.getString(R.string.debug_lng, Double.toString(lng))).append('\n');
    }

    private static void appendHeader(final Context context,final SpannableStringBuilder ssb, final String header) {
        // The start is recorded before the leading newline, so the bold span covers the blank
        // separator line, the title and its line break.
        int from = ssb.length();
        ssb.append('\n');
        ssb.append(header).append('\n');
        int to = ssb.length();
        // EXCLUSIVE_EXCLUSIVE stops the bold style from spreading to text appended after the
        // header.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendWeatherInformation(final Context context, final SpannableStringBuilder ssb) {
        appendHeader(context,ssb,"Weather Channels");
        WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        // Subscriptions come from the weather manager held by the push manager, while the active
        // channel state comes from the weather module.
        ChannelManager channelManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;
        CurrentWeatherState weatherState = weatherModule.getState();
        Optional<String> optionalActivated = weatherState.getUserActivatedChannelId();
        Optional<WeatherContentChannel> optionalAssigned = weatherState.getResolvedLocationChannel();
        WeatherContentChannel defaultChannel = weatherState.getDefaultChannel();

        String activeChannel;
        String reason;
        // Precedence for the active channel is a user choice first, then the channel resolved from
        // location, then the default channel. The reason string records which branch won.
        if(optionalActivated.isPresent()) {
            activeChannel = optionalActivated.get();
            reason = "user";
        } else if(optionalAssigned.isPresent()) {
            activeChannel = optionalAssigned.get().getId();
            reason = "resolved";
        } else {
            activeChannel = defaultChannel.getId();
            reason = "default";
        }
        ssb.append(context.getString(R.string.debug_current_channel, activeChannel, reason)).append("\n");
        ssb.append("\n");

        String defaultName;
        String defaultChannelSource;
        // The default line ignores any user choice: it shows the location-resolved channel if
        // there is one, otherwise the settings default.
        if(optionalAssigned.isPresent()) {
            defaultName = optionalAssigned.get().getId();
            defaultChannelSource = "from location";
        } else {
            defaultName = defaultChannel.getId();
            defaultChannelSource = "from settings";
        }
        ssb.append(context.getString(R.string.debug_default_channel, defaultName, defaultChannelSource)).append("\n");

        appendHeader(context, ssb,"User Weather Channels");

        // Numbering starts at 1 and goes up once per subscription, so entries show up as 1, 2, 3
        // in list order.
        int i = 1;
        List<ChannelManager.UserSubscription> userSubscriptions = channelManager.getAllSubscriptions();
        for(ChannelManager.UserSubscription us : userSubscriptions) {
            // Every subscription's channel must be a WeatherContentChannel, because any other type
            // throws ClassCastException here.
            WeatherContentChannel channel = (WeatherContentChannel)us.channel;
            // "c-" is the channel's own push flag and "u-" is the user's subscription. Status
            // follows only the user subscription, so "c-no u-yes" still shows Enabled.
            String channelEnabled = channel.isPushEnabled() ? "c-yes" : "c-no";
            boolean subscribed = channelManager.isSubscribed(channel.getId());
            String userSubscribed = subscribed ? "u-yes" : "u-no";
            String status = subscribed ? "Enabled" : "Disabled";
            String channelName = channel.getName();
            ssb.append(context.getString(R.string.debug_user_channel, i, channel.getId(), channelEnabled, userSubscribed, channelName, status));
            // A blank line separates entries, because each formatted entry can cover more than one
            // line.
            ssb.append("\n\n");
            i++;
        }
    }
}
