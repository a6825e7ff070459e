/*
 * Lists the apps a tester can open. onViewCreated starts the host's login call with the user and
 * password from the arguments. When the list arrives it fills an ArrayAdapter; on failure the
 * status line shows the error. The host activity implements Host, which supplies the interactor
 * and receives the close and selection events. The request's subscription is stored so that
 * onDestroyView can end it once the views are gone.
 */
package com.obdaro.android.mln.app.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor.TesterApp

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.Subscriptions

import timber.log.Timber

/**
 * Test builds: the apps a tester may open, fetched with the tester's credentials. Picking one
 * hands its id to the host.
 */
class AppSelectionFragment : Fragment() {
    /**
     * Starts as already unsubscribed, so onDestroyView can call unsubscribe even when no request
     * was ever made.
     */
    private var subscription: Subscription = Subscriptions.unsubscribed()

    interface Host {
        val loginInteractor: AppListLoginInteractor
        fun removeSearch()
        fun onAppSelected(appId: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_app_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException when the activity does not implement Host.
        val host = activity as Host
        val args = requireArguments()
        if (args.getBoolean(ARG_OVERLAY)) {
            // Shown over another screen: hide it and keep its views from taking the touches.
            view.setBackgroundColor(Color.WHITE)
            view.isClickable = true
        }
        val status = ViewCompat.requireViewById<TextView>(view, R.id.app_selection_status)
        val adapter = ArrayAdapter<TesterApp>(view.context, android.R.layout.simple_list_item_1)
        val list = ViewCompat.requireViewById<ListView>(view, R.id.app_selection_list)
        list.adapter = adapter
        // Rows show TesterApp.toString. A null item from getItem makes the tap do nothing.
        list.setOnItemClickListener { _, _, position, _ -> adapter.getItem(position)?.let { host.onAppSelected(it.id) } }
        ViewCompat.requireViewById<View>(view, R.id.app_selection_close).setOnClickListener { host.removeSearch() }

        status.setText(R.string.home_apps_loading)
        // Missing user or password arguments are sent as empty strings. The result is observed on
        // the main thread because it updates the adapter and the status view.
        subscription = host.loginInteractor
                .login(view.context, args.getString(ARG_USER) ?: "", args.getString(ARG_PASSWORD) ?: "")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ apps ->
                    adapter.addAll(apps)
                    // The string is formatted with the number of apps, so a list of two apps gives
                    // the count string with 2.
                    status.text = getString(R.string.home_apps_count, apps.size)
                }, { error ->
                    Timber.w(error, "Failed to load the tester app list")
                    status.text = getString(R.string.home_apps_failed, error.message)
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view runs onViewCreated again and starts a new request, so the request tied
        // to this view is ended here.
        subscription.unsubscribe()
    }

    companion object {
        private val TAG = AppSelectionFragment::class.java.simpleName
        private val ARG_OVERLAY = "$TAG.ARG_OVERLAY"
        private val ARG_USER = "$TAG.ARG_USER"
        private val ARG_PASSWORD = "$TAG.ARG_PASSWORD"

        /** [overlay]: shown on top of another screen rather than in a container of its own. */
        @JvmStatic
        fun newFragment(overlay: Boolean, user: String?, password: String?): AppSelectionFragment {
            return AppSelectionFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_OVERLAY, overlay)
                    putString(ARG_USER, user)
                    putString(ARG_PASSWORD, password)
                }
            }
        }
    }
}
