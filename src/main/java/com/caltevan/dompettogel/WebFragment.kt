/*
 * Each tab class gets a companion Factory built on its own constructor, so calls such as
 * HomeFragment.newInstance(url) create that subclass with the URL stored under "url" in its
 * arguments. onCreateView reads the URL back when the view is created.
 */
package com.caltevan.dompettogel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** Shows the URL in its arguments in a WebView that fills the fragment; links open inside it. */
open class WebFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            // Throws if the fragment was made without newInstance, because then no "url" argument
            // exists.
            loadUrl(requireArguments().getString("url")!!)
        }

    open class Factory(private val create: () -> WebFragment) {
        fun newInstance(url: String) = create().apply { arguments = Bundle().apply { putString("url", url) } }
    }
}

class HomeFragment : WebFragment() {
    companion object : Factory(::HomeFragment)
}

class JPFragment : WebFragment() {
    companion object : Factory(::JPFragment)
}

class LCFragment : WebFragment() {
    companion object : Factory(::LCFragment)
}

class RTPFragment : WebFragment() {
    companion object : Factory(::RTPFragment)
}
