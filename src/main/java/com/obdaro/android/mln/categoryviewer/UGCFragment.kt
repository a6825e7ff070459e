/*
 * Shows a screen that invites the user to send a story by email, using a comma-separated address
 * list passed in the fragment arguments. newInstance stores that list under EXTRA_EMAIL_STRING.
 * onCreateView parses it into emailList, inflates and tints the layout, and sets the explanation
 * text and the button's visibility by whether any address was parsed. A tap on the button runs
 * onClick, which turns the same emailList into an ACTION_SEND chooser, so emailList is the state
 * shared between view creation and click handling.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.kotlin.extensions.dp
import com.newscycle.android.mln.kotlin.extensions.findDrawable
import com.newscycle.android.mln.kotlin.extensions.findView

class UGCFragment : SubcategoryBaseFragment(), View.OnClickListener {
    private lateinit var explanationView: TextView
    private lateinit var imageView: ImageView
    private lateinit var launchButton: Button
    private lateinit var titleView: TextView
    private val emailList = mutableListOf<String>()
    override val subcatType
        get() = SubcategoryType.UGC

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The argument is a comma-separated address list. A missing or blank argument leaves the
        // list empty, which hides the send button further down. A recreated view starts the list
        // over, so no address is added twice.
        emailList.clear()
        arguments
                ?.getString(EXTRA_EMAIL_STRING)
                ?.takeIf(String::isNotBlank)
                ?.let { emailList += it.split(",") }

        return inflater.inflate(R.layout.fragment_simple_ugc, container, false).apply {

            imageView = findView<ImageView>(R.id.mail_icon).apply {
                setImageDrawable(MobileLocalNews.getAppThemeTinter().tintDrawable(context.findDrawable(R.drawable.ic_email)))
            }
            var screenHeight = inflater.context.resources.displayMetrics.heightPixels
            // Hide the decorative background on short screens
            if (screenHeight < inflater.context.dp(592)) {
                findView<View>(R.id.image_background).visibility = View.GONE
            }
            titleView = findView<TextView>(R.id.title).apply {
                text = context.getString(R.string.send_story)
            }
            explanationView = findView<TextView>(R.id.explanation_view).apply {
                // With at least one address the normal explanation is shown; with none, the
                // ugc_shame text is formatted with the app name, which matches the button being
                // hidden below.
                text = when {
                    emailList.any() -> context.getString(R.string.ugc_explanation)
                    else -> context.getString(R.string.ugc_shame, BuildConfig.APP_NAME)
                }
            }
            launchButton = findView<Button>(R.id.launch_button).apply {
                // The layout's own button background is replaced by a tinted copy from the same
                // theme tinter used for the mail icon.
                background = MobileLocalNews.getAppThemeTinter().tintDrawable(background)
                text = context.getString(R.string.send_a_story)
                // The fragment is the listener, and onClick ignores which view was tapped.
                setOnClickListener(this@UGCFragment)
            }

            // Hiding the button when there are no addresses keeps onClick from running with an
            // empty recipient array.
            if (emailList.isEmpty()) {
                launchButton.visibility = View.GONE
            }

        }
    }


    override fun onClick(v: View) {
        // Intent.EXTRA_EMAIL takes a String array, which is why the list is converted here.
        val emails = emailList.toTypedArray()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "plain/text"
            putExtra(Intent.EXTRA_EMAIL, emails)
            putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(R.string.ugc_email_subject, BuildConfig.APP_NAME))
        }

        // The chooser makes the user pick a mail app each time, and the result comes back to this
        // fragment with request code 1.
        startActivityForResult(Intent.createChooser(intent, "Pick an app to start building your email"), 1)
    }

    companion object {
        @JvmStatic
        val EXTRA_EMAIL_STRING = "$TAG.EXTRA_EMAIL_STRING"

        @JvmStatic
        fun newInstance(uri: MlnUri, emailString: String) = UGCFragment().apply {
            arguments = createArguments(uri).apply {
                putString(EXTRA_EMAIL_STRING, emailString)
            }
        }
    }

}
