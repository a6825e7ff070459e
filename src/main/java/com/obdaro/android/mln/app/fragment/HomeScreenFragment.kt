package com.obdaro.android.mln.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.mln.app.presenter.HomeScreenPresenter

/**
 * The front page. Declared in the home screen layout, so its host is the activity, which owns
 * the presenter (rebuilt per session).
 */
class HomeScreenFragment : Fragment() {
    private var presenter: HomeScreenPresenter? = null

    interface HomeScreenHost {
        val presenter: HomeScreenPresenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RecyclerView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a HomeScreenHost activity supplies a presenter; otherwise nothing is attached.
        val host = activity as? HomeScreenHost ?: return
        val current = host.presenter
        // A new session brings a new presenter; the old one lets go of the view and its alerts.
        if (current !== presenter) {
            presenter?.detachView()
        }
        presenter = current
        // The view is the RecyclerView made in onCreateView.
        current.attachView(view as RecyclerView)
        current.refreshSubscriptions(requireActivity())
    }

    override fun onPause() {
        super.onPause()
        // Together with onResume, this means the presenter holds the view only while the fragment
        // is resumed.
        presenter?.detachView()
    }
}
