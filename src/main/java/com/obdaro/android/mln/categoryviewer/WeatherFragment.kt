package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.weather.WeatherUtils
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.Subscriptions
import timber.log.Timber

/**
 * A WEATHER subcategory's page: the front page's weather banner, that is the current channel and
 * its current conditions in the user's units. The banner's code for both lives here.
 */
class WeatherFragment : SubcategoryBaseFragment() {
    /**
     * Starts as an already-unsubscribed placeholder, so onDestroyView can always unsubscribe, even
     * when no stream was started.
     */
    private var conditions: Subscription = Subscriptions.unsubscribed()

    override val subcatType
        get() = SubcategoryType.WEATHER

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(android.R.layout.simple_list_item_2, container, false)
        // Without the weather or push module the row stays as inflated, with empty text, and
        // nothing is subscribed.
        val text = bannerText(inflater.context) ?: return view
        // The channel shows at once. The conditions line stays hidden until the first value
        // arrives.
        bindBanner(view, text, null)
        // A null stream keeps the placeholder. The subscription holds this view, so it has to end
        // with the view in onDestroyView.
        conditions = currentConditions()?.subscribe { bindBanner(view, text, it) } ?: conditions
        return view
    }

    override fun onDestroyView() {
        conditions.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(uri: MlnUri) = WeatherFragment().apply { arguments = createArguments(uri) }

        /** "Weather: " and the current channel's name, or null before the weather and push modules are loaded. */
        fun bannerText(context: Context): String? {
            val weather = MobileLocalNews.getWeatherModule() ?: return null
            val push = MobileLocalNews.getPushModule() ?: return null
            val channel = WeatherUtils.resolveWeatherContentChannel(weather.state, push.pushManager.weatherManager)
            return context.getString(R.string.home_weather_banner, channel.name)
        }

        /** The current channel's conditions in the user's units, on the main thread, fetched again whenever the weather state changes. */
        fun currentConditions(): Observable<String>? {
            val weather = MobileLocalNews.getWeatherModule() ?: return null
            // switchMap drops a fetch still pending when the state changes, so an older channel's
            // answer never overwrites a newer one.
            return weather.state.asObservable()
                .switchMap { state ->
                    weather.service.getCurrentConditions(WeatherUtils.resolveWeatherChannelId(state), state.temperatureUnit)
                        .onErrorResumeNext { e ->
                            Timber.w(e, "No current conditions")
                            // A failed fetch adds nothing and leaves the state stream running, so
                            // the next state change fetches again.
                            Observable.empty()
                        }
                }
                .observeOn(AndroidSchedulers.mainThread())
        }

        /** Binds a banner view (android.R.layout.simple_list_item_2): the channel in bold, the conditions below once known. */
        fun bindBanner(view: View, text: String, conditions: String?) {
            view.findViewById<TextView>(android.R.id.text1).apply {
                this.text = text
                setTypeface(null, Typeface.BOLD)
            }
            view.findViewById<TextView>(android.R.id.text2).apply {
                this.text = conditions
                // GONE rather than empty text, so the row shows no blank second line before
                // conditions are known.
                visibility = if (conditions == null) View.GONE else View.VISIBLE
            }
        }
    }
}
