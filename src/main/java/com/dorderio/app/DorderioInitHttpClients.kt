/*
 * Sets up the app's HTTP clients. The shared okHttpClient is rebuilt with the default cache and
 * also stored as client. Picasso gets its own OkHttp client, with a separate cache and connection
 * pool, plus an extra request handler. That Picasso is installed as the global singleton, so this
 * must run once, before anything asks for the default Picasso.
 */
package com.dorderio.app

import com.dorderio.app.utilities.okHttpClient
import com.dorderio.core.util.PicassoRequestHandler
import com.dorderio.core.util.client
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.getDefaultCache
import com.squareup.picasso.getDefaultPicassoCache
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

fun Dorderio.initHttpClients() {
  val dataUriRequestHandler = PicassoRequestHandler()
  val sharedClient = okHttpClient.newBuilder()
  sharedClient.cache(getDefaultCache())
  // okHttpClient is reassigned first, so that client, set next, refers to the same cached build.
  okHttpClient = sharedClient.build()
  client = okHttpClient

  val picassoHttpClient = OkHttpClient.Builder()
      .cache(getDefaultPicassoCache())
      .connectionPool(ConnectionPool(5, 10, TimeUnit.SECONDS))
      .build()

  val picasso = Picasso.Builder(this)
      .addRequestHandler(dataUriRequestHandler)
      .downloader(OkHttp3Downloader(picassoHttpClient))
      .build()

  // Picasso allows its singleton to be set only once; a second call throws IllegalStateException.
  Picasso.setSingletonInstance(picasso)
}
