package com.lanmetra.util.glide

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions

/**
 * Builds the app's image requests on Glide.
 */
class GlideImageLoader {

    /** A loader that callers hold as a value ([glideLoader]), so another one can be put in its place. */
    interface GlideLoader {
        fun load(url: String?, requests: GlideRequests): RequestBuilder<Drawable>
    }

    companion object {
        @JvmField
        var glideLoader: GlideLoader = object : GlideLoader {
            override fun load(url: String?, requests: GlideRequests): RequestBuilder<Drawable> = Companion.load(url, requests)
        }

        @JvmStatic
        fun load(url: String?, requests: GlideRequests): RequestBuilder<Drawable> = requests.load(url)

        /** Loads [data] (a URL string or a local File) with [options], and reports to [listener] when one is given. */
        @JvmStatic
        fun load(data: Any?, requests: GlideRequests, options: RequestOptions, listener: RequestListener<Drawable>?): RequestBuilder<Drawable> {
            val request = requests.load(data).apply(options)
            // Without a listener the request is returned as built.
            return if (listener != null) request.listener(listener) else request
        }

        @JvmStatic
        fun baseOptions(): RequestOptions = RequestOptions()

        @JvmStatic
        fun defaultOptions(): RequestOptions = baseOptions()
    }
}
