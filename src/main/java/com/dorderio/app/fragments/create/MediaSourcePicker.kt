/*
 * Shows a list of places to get media from, such as camera, gallery, cloud apps, clipboard,
 * YouTube, SVG or GIF files and a fade transition. Which entries appear depends on the picking
 * flow and on flags that onCreate reads from the arguments. Tapping an entry first asks for the
 * runtime permissions it needs, using the item's ordinal as the request code. The item is then
 * started either from onItemClick or from onRequestPermissionsResult, and startSource launches an
 * intent with a fixed request code. onActivityResult turns what comes back into a Media, and
 * finishWithMedia posts a cmdMediaSelected event and may close the hosting activity.
 */
package com.dorderio.app.fragments.create

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.youTubeVideoId
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.handleError
import com.dorderio.app.utilities.newTempFile
import com.dorderio.app.utilities.parseSvgOrNull
import com.dorderio.app.fragments.create.showYouTubePicker
import com.dorderio.app.utilities.supportsSvgTemplates
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.putPreference
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.AudioProvider
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.UrlFromClipboardActivity
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.createGetContentIntent
import com.dorderio.core.util.intentToString
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.fetch
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.MediaPermissions
import com.dorderio.core.util.requireAll
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.args
import com.dorderio.core.util.argAction
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.logError
import com.dorderio.core.util.logThrowable
import com.dorderio.presentations.R
import com.dorderio.core.util.CirclePlacer
import com.dorderio.core.util.ColorUtils2
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.coroutines.runBlocking
import com.dorderio.app.utilities.SvgFileSource
import java.util.concurrent.CancellationException

class MediaSourcePicker : LockableRecyclerScreenFragment<App>() {
  override val screen: Screen = Screen.MEDIA_SOURCE_PICKER

  /**
   * Five PLACEHOLDER rows fill the list before the real sources arrive, and onItemClick ignores
   * taps on them.
   */
  override fun placeholderItems(): List<App> = MutableList(5) { App.PLACEHOLDER }

  /**
   * Stays EDITOR_IMAGE when the arguments carry no argMediaPickingFlow.
   */
  private var flow = MediaPickingFlow.EDITOR_IMAGE
  private var brandKitContext: BrandKitContext? = null
  /**
   * Replaced by argAction in onCreate when that is non-null; the value "ADD_EXTRA" auto-opens a
   * picker on first creation and closes the activity when the SVG picker is cancelled.
   */
  private var action = "ADD"
  /**
   * When true, the YouTube and clipboard entries are hidden and video reads also need
   * WRITE_EXTERNAL_STORAGE. The flag is also passed to the video and audio providers, and any
   * permission denial shows an SD-card toast.
   */
  private var disableOnlineOptions = false
  /**
   * Always false in audio flows, because onCreate masks it with !flow.isAudio.
   */
  private var addOwnElements = false
  private var automationFlow = false
  /**
   * Stays null unless the flow is video and argYouTube is present; in video flows the clipboard
   * entry needs this to be exactly true.
   */
  private var youTubeFlag: Boolean? = null
  private var offerVideoTransitions = false
  private var offerSeparateGifOption = false

  override fun getLayoutRes(): Int = R.layout.fragment_media_source_picker

  override fun canPaginate() = false

  override fun onScreenCreated(savedInstanceState: Bundle?) {
    super.onScreenCreated(savedInstanceState)

    // Runs only when savedInstanceState is null, so a recreated screen does not launch the picker
    // a second time; a video flow opens the GIF picker, and any other flow opens the SVG picker.
    if(savedInstanceState == null && action == "ADD_EXTRA")
      startSource(if (flow.isVideo) App.GIF else App.SVG)
  }

  override fun isPaginationAllowed() = false

  override val refreshesFromNetwork: Boolean get() = false

  override fun getCache(): List<App> {
      // isAvailable is a suspend call, so runBlocking holds the calling thread until every
      // availability check returns.
      fun App.use(): Boolean = runBlocking { this@use.isAvailable(this@MediaSourcePicker) }

      val sourcesByRelevance = mutableListOf<App>()

      // The list shows entries in this array order, because the filter below only drops entries
      // and never reorders them.
      val sources = arrayOf(
        App.TRANSITION_FADE,
        App.SVG,
        App.GIF,
        App.CAMERA,
        App.MICROPHONE,
        App.GALLERY,
        App.CLIPBOARD,
        App.YOUTUBE,
        App.GOOGLE_PHOTOS,
        App.GOOGLE_DRIVE,
        App.ONEDRIVE,
        App.DROPBOX
      )

      // Sources not named in the when, namely GALLERY, GOOGLE_DRIVE, ONEDRIVE and DROPBOX, fall to
      // the else branch and are kept only when isAvailable reports true.
      sources.forEach { source ->
        val include = when (source) {
          App.THIS, App.FACEBOOK, App.INSTAGRAM -> !flow.isVideo && !disableOnlineOptions && !addOwnElements
          App.YOUTUBE -> flow.isVideo && !disableOnlineOptions
          // Camera and Google Photos are left out of audio and own-element flows, and otherwise
          // also need isAvailable to succeed.
          App.CAMERA, App.GOOGLE_PHOTOS -> !flow.isAudio && source.use() && !addOwnElements
          App.MICROPHONE -> flow.isAudio
          // Example: in a video flow with youTubeFlag null, the clipboard entry is hidden. With
          // youTubeFlag true it shows unless disableOnlineOptions is set. In image and audio flows
          // only disableOnlineOptions hides it.
          App.CLIPBOARD -> !((flow.isVideo && youTubeFlag != true) || disableOnlineOptions)
          App.GIF -> offerSeparateGifOption
          // The SVG entry follows the same rule that onActivityResult uses to decide whether an
          // unreadable image may be retried as SVG.
          App.SVG -> canPickFromLibrary()
          App.TRANSITION_FADE -> flow.isVideo && offerVideoTransitions
          else -> source.use()
        }

        if (include)
          sourcesByRelevance += source
      }

      return sourcesByRelevance
  }

  override fun getItemLayoutId(position: Int) =
    when (position) {
      else -> R.layout.item_image_source
    }

  override fun onItemClick(position: Int, v: View) {
    val item = items[position]

    // Placeholders have no source behind them, so they are neither logged nor started.
    if (item == App.PLACEHOLDER)
      return

    Analytics.logEvent(
      "Media source clicked",
      mapOf(
        "flow" to flow.nameLowercase,
        "item" to item.nameLowercase
      )
    )

    // Passes item.ordinal as the request code, so onRequestPermissionsResult can map the answer
    // back through App.values() and start the source there. In a video flow with
    // disableOnlineOptions, write storage is required as well as video read access.
    fun hasReadPermissions(): Boolean =
      if (flow.isVideo && disableOnlineOptions)
        requireAll(
          arrayOf(
            MediaPermissions.videoPermission,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
          ),
          item.ordinal
        )
      else
        requireAll(
          arrayOf(
            when {
              flow.isVideo -> MediaPermissions.videoPermission
              flow.isAudio -> MediaPermissions.audioPermission
              else -> MediaPermissions.imagePermission
            }
          ),
          item.ordinal
        )

    // Sources are told apart by their App ordinals here
    when (item.ordinal) {
      // Camera access is always requested. A video flow adds video read access, and
      // disableOnlineOptions adds write storage on top of that.
      25 -> {
        val granted = when {
          flow.isVideo && disableOnlineOptions -> requireAll(
            arrayOf(
              Manifest.permission.CAMERA,
              MediaPermissions.videoPermission,
              Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            item.ordinal
          )
          flow.isVideo -> requireAll(
            arrayOf(
              Manifest.permission.CAMERA,
              MediaPermissions.videoPermission
            ),
            item.ordinal
          )
          else -> requireAll(
            arrayOf(
              Manifest.permission.CAMERA
            ),
            item.ordinal
          )
        }

        // When this is false, nothing starts here; the CAMERA branch of onRequestPermissionsResult
        // decides later.
        if (granted)
          startSource(item)
      }
      26 -> {
        // Recording audio needs the microphone, audio read access and write storage all granted
        // before startSource runs.
        if (requireAll(
            arrayOf(
              Manifest.permission.RECORD_AUDIO,
              MediaPermissions.audioPermission,
              Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            item.ordinal
          )
        )
          startSource(item)
      }
      49 -> {
        // Only EDITOR_VIDEO counts as the editor case here, unlike finishWithMedia, which accepts
        // five editor flows.
        val editorVideo = flow == MediaPickingFlow.EDITOR_VIDEO

        // Example: in EDITOR_VIDEO inside an EditorActivity, the activity stays open; in any other
        // flow or activity it is finished, and a ContainerActivity is always finished.
        if (!(editorVideo && activity is EditorActivity) || activity is ContainerActivity) {
          activity?.finish()
        }

        // The item name minus its TRANSITION_ prefix must match a VideoPart.Type constant, or
        // valueOf throws; for example TRANSITION_FADE gives FADE.
        Event(
          "cmdTransitionSelected",
          obj = VideoPart.Type.valueOf(item.name.removePrefix("TRANSITION_")),
          flow = flow
        ).postDelayed(if (editorVideo) 0L else 500L)
      }
      // These entries need only the flow's read permission, checked through hasReadPermissions.
      24, 27, 30, 34 -> {
        if (hasReadPermissions())
          startSource(item)
      }
      else -> {
        // YouTube in a video flow waits for read permission, and every other remaining source
        // starts straight away.
        if (flow.isVideo && item == App.YOUTUBE && !hasReadPermissions())
          return

        startSource(item)
      }
    }
  }

  /**
   * The first three branches and the 9006 branch match only on RESULT_OK. The 9005 branch looks at
   * resultCode itself, and the clipboard branch is matched by intent action rather than request
   * code.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    @Suppress("DEPRECATION")
    super.onActivityResult(requestCode, resultCode, data)

    when {
      requestCode == 99 && resultCode == Activity.RESULT_OK -> {
        // If the fragment has already left its activity, the result is dropped.
        val activity = activity ?: return

        ImageProvider.fetchImage(data, activity) { fetchedImage ->
          if (fetchedImage != null) {
            finishWithMedia(
              Media(Media.typeAsset).apply {
                selected = true
                assetId = fetchedImage.uri.lastPathSegment
                epochDate = fetchedImage.dateTaken
                mediaId = fetchedImage.uri.toString()
                fileUrl = fetchedImage.uri.toString()
                size = Size(fetchedImage.width, fetchedImage.height)
                orientation = fetchedImage.rotation
                flippedHorizontally = fetchedImage.flipHorizontal
                flippedVertically = fetchedImage.flipVertical
                checkedExif = true
              }
            )
          } else {
            // A capture intent gets the "could not process" message, and anything else is asked to
            // use another app.
            val isImageCaptureAction = data?.action == MediaStore.ACTION_IMAGE_CAPTURE

            // When library picking is allowed, a returned URI that the image provider could not
            // handle is retried as SVG. fromGalleryPicker is true, so the file must have an svg
            // extension or parse as SVG.
            if (canPickFromLibrary()) {
              if (data?.data != null)
                fetchSvg(data, true)
              else
                showFragmentToastRes(if (isImageCaptureAction) R.string.we_could_not_process_your_request_at_this_time else R.string.please_use_another_app_as_the_source)
            } else {
              showFragmentToastRes(if (isImageCaptureAction) R.string.we_could_not_process_your_request_at_this_time else R.string.please_use_another_app_as_the_source)
            }
          }
        }
      }
      requestCode == 98 && resultCode == Activity.RESULT_OK -> {
        val activity = activity ?: return

        // disableOnlineOptions is passed so the provider can apply the same offline restriction
        // that was used when the video was picked.
        VideoProvider.fetchVideo(data, activity, disableOnlineOptions) { video ->
          if (video != null) {
            val metadata = video.metadata
            finishWithMedia(
              Media(Media.typeAsset).apply {
                selected = true
                assetId = video.id.toString()
                epochDate = metadata.date
                mediaId = video.uri.toString()
                fileUrl = video.uri.toString()
                // Unlike the image branch, video media also carry a thumbnail URI from the
                // provider.
                thumbUrl = video.thumbUri.toString()
                size = Size(metadata.width, metadata.height)
                orientation = metadata.orientation
              }
            )
          } else
            showFragmentToastRes(if (data?.action == MediaStore.ACTION_VIDEO_CAPTURE) R.string.we_could_not_process_your_request_at_this_time else R.string.please_use_another_app_as_the_source)
        }
      }
      requestCode == 97 && resultCode == Activity.RESULT_OK -> {
        val activity = activity ?: return

        // Audio media get only an id, a date and the URI, with no size or orientation.
        AudioProvider.fetchAudio(data, activity, disableOnlineOptions) { audio ->
          if (audio != null) {
            finishWithMedia(
              Media(Media.typeAsset).apply {
                selected = true
                assetId = audio.id.toString()
                epochDate = audio.metadata.time
                mediaId = audio.uri.toString()
                fileUrl = audio.uri.toString()
              }
            )
          } else
            showFragmentToastRes(R.string.please_use_another_app_as_the_source)
        }
      }
      // RESULT_OK with a URI fetches the SVG without the extension check. RESULT_OK without a URI
      // logs the whole intent. Any other result closes the activity only in ADD_EXTRA, where this
      // picker was opened automatically.
      requestCode == 9005 && isAlive ->
        if (resultCode == Activity.RESULT_OK && data?.data != null)
          fetchSvg(data, false)
        else if (resultCode == Activity.RESULT_OK && data != null) {
          val error = Exception("Failed to create SVG from intent ${intentToString(0, data)}")
          logError(error)
          showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
        } else if (action == "ADD_EXTRA")
          activity?.finish()
      // Requires a live fragment and non-null data; a result with no URI is logged with its intent
      // text instead.
      requestCode == 9006 && resultCode == Activity.RESULT_OK && data != null && isAlive -> {
        if (data.data != null) {
          showProgress(R.string.loading)

          // The GIF is copied into a new temp file before it is decoded, and a null temp file ends
          // in a toast.
          val tempFile = newTempFile()

          if (tempFile != null) {
            fileFrom(data, tempFile,
              {
                // Each progress update replaces the dialog text with the fetching message,
                // formatted with the value the copy reports.
                progressDialog?.setProgressMessage(
                  getFormattedString(
                    R.string.fetching_file_s,
                    it
                  )
                )
              }
            ) { file, inaccessibleExternalPath ->
              if (file != null) {
                // If the progress dialog was dismissed during the copy, the copied file is neither
                // decoded nor reported.
                if (isProgressDialogShowing()) {
                  loadFile(file).fetch(this) { _, gif ->
                    if (gif != null) {
                      if (isAttached) {
                        if (inaccessibleExternalPath != null)
                          // When the source path was not readable, it is saved under a key built
                          // from the temp file path, so it can later be looked up from the file
                          // path that the Media carries.
                          putPreference(getUserPreferences(), "prefsKeyOriginalPathForPath_${file.path}", inaccessibleExternalPath)

                        finishWithMedia(
                          Media(Media.typeAsset).apply {
                            selected = true
                            confirmedExtension = "gif"
                            assetId = file.name
                            epochDate = file.lastModified()
                            mediaId = file.path
                            fileUrl = file.path
                            size = Size(gif.width, gif.height)
                          }
                        )
                      }

                      // The decoded GIF is recycled once its width and height have been copied,
                      // even when the fragment is no longer attached.
                      gif.recycle()
                    } else if (isAttached)
                      showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
                  }
                }
              } else if (isAttached)
                showFragmentToastRes(R.string.the_selected_file_seems_to_be_missing)
            }
          } else if (isAttached)
            showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
        else {
          val error = Exception("Failed to create GIF from intent ${intentToString(0, data)}")
          logError(error)
          showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
        }
      }
      // data cannot be null past this check, because its action was read non-null, so the !! below
      // do not throw.
      data?.action == "action_get_url_from_clipboard" && resultCode == Activity.RESULT_OK && isAlive ->
        when {
          flow.isVideo -> {
            finishWithMedia(
              Media(Media.typeOnlineUrl).apply {
                url = data!!.dataString
                mediaId = url
                // A URL that yields a YouTube id turns the media into a YouTube video keyed by
                // that id, with a thumbnail built from it. Any other URL stays an online URL keyed
                // by itself.
                url!!.youTubeVideoId?.let { youTubeId ->
                  type = Media.typeYouTubeVideo
                  assetId = youTubeId
                  mediaId = youTubeId
                  thumbUrl = "https://img.youtube.com/vi/$youTubeId/mqdefault.jpg"
                }
              }
            )
          }
          else ->
            finishWithMedia(
              Media(Media.typeOnlineUrl).apply {
                url = data!!.dataString
                mediaId = url
                // For image links the URL also serves as its own thumbnail.
                thumbUrl = url
              }
            )
        }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (args.containsKey("argMediaPickingFlow"))
      // valueOf throws on a name that is not a MediaPickingFlow constant.
      flow = MediaPickingFlow.valueOf(args.getString("argMediaPickingFlow")!!)

    val brandKitContextOrdinal = args.getInt("argBrandKitContext", -1)
    // -1, the default, means there is no brand kit context; any other value is used as an index
    // into BrandKitContext.values().
    brandKitContext = if(brandKitContextOrdinal < 0) null else BrandKitContext.values()[brandKitContextOrdinal]

    action = argAction ?: action
    disableOnlineOptions = args.getBoolean("argDisableOnlineOptions")
    addOwnElements = !flow.isAudio && args.getBoolean("argAddOwnElements")
    automationFlow = args.getBoolean("argAutomationFlow")

    // youTubeFlag is read only when the argument exists, so its absence stays null and is not
    // mistaken for false.
    if (flow.isVideo && arguments?.containsKey("argYouTube") == true)
      youTubeFlag = requireArguments().getBoolean("argYouTube")

    // Transitions and the separate GIF entry are always off in audio flows, whatever the arguments
    // say.
    offerVideoTransitions = !flow.isAudio && args.getBoolean("argOfferVideoTransitions")
    offerSeparateGifOption = !flow.isAudio && args.getBoolean("argOfferSeparateGifOption")
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // This toast depends only on disableOnlineOptions and a denial, not on which item asked, so
    // the item handling below may show a second toast.
    if (disableOnlineOptions && anyDenied(grantResults)) {
      showFragmentToast(
        getFormattedString(
          when {
            flow.isVideo -> R.string.s_needs_this_permission_for_you_to_access_videos_from_your_sd_card
            flow.isAudio -> R.string.s_needs_this_permission_for_you_to_access_audio_files_from_your_sd_card
            else -> R.string.s_needs_this_permission_for_you_to_access_images_from_your_sd_card
          },
          getTextResource(R.string.app_name_full)
        )
      )
    }

    // requestCode is expected to be an App ordinal. An out-of-range code is logged and reported,
    // which leaves item null and does nothing, while cancellation is rethrown unchanged.
    val item: App? = try {
      App.values()[requestCode]
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      logThrowable(6, t)
      activity?.handleError(throwable = t)
      null
    }

    when (item) {
      null -> {}
      App.CAMERA -> {
        if (anyDenied(grantResults)) {
          // Outside video flows any denial stops the camera.
          if (!flow.isVideo) {
            showFragmentToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)
            return
          }

          // In video flows only the CAMERA grant matters. Example: camera granted but video read
          // denied still starts recording. If CAMERA was not requested, indexOf gives -1,
          // getOrNull gives null, and the request is refused.
          val cameraResult = grantResults.getOrNull(permissions.indexOf(Manifest.permission.CAMERA))

          if (cameraResult == null || cameraResult != PackageManager.PERMISSION_GRANTED) {
            showFragmentToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)
            return
          }
        }

        startSource(item)
      }
      App.MICROPHONE -> {
        if (anyDenied(grantResults))
          showFragmentToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)
        else
          startSource(item)
      }
      // A denial still shows the reason and then starts the source anyway, except in a video flow
      // with disableOnlineOptions. An empty grantResults, as from an interrupted request, starts
      // nothing.
      App.GALLERY, App.GIF, App.GOOGLE_PHOTOS -> {
        if (anyDenied(grantResults)) {
          showFragmentToast(
            getFormattedString(
              when {
                // GIF in a video flow uses the images wording, because GIF picking is handled as
                // an image file.
                flow.isVideo && item != App.GIF -> R.string.s_needs_this_permission_for_you_to_access_videos_from_your_sd_card
                flow.isAudio -> R.string.s_needs_this_permission_for_you_to_access_audio_files_from_your_sd_card
                else -> R.string.s_needs_this_permission_for_you_to_access_images_from_your_sd_card
              },
              getTextResource(R.string.app_name_full)
            )
          )
          if (!flow.isVideo || !disableOnlineOptions)
            startSource(item)
        } else if (grantResults.isNotEmpty())
          startSource(item)
      }
      else -> {
        // A denial in video or audio flows, or for Dropbox, only explains why the permission is
        // needed. Example: a denied request for OneDrive in an image flow skips all three toasts
        // and still starts the source, because grantResults is not empty.
        when {
          flow.isVideo && anyDenied(grantResults) -> {
            showFragmentToast(
              getFormattedString(
                R.string.s1_needs_this_permission_for_you_to_access_videos_from_s2,
                getTextResource(R.string.app_name_full),
                item.title
              )
            )
          }
          flow.isAudio && anyDenied(grantResults) -> {
            showFragmentToast(
              getFormattedString(
                R.string.s1_needs_this_permission_for_you_to_access_audio_files_from_s2,
                getTextResource(R.string.app_name_full),
                item.title
              )
            )
          }
          item == App.DROPBOX && anyDenied(grantResults) -> {
            showFragmentToast(
              getFormattedString(
                R.string.s_needs_this_permission_for_you_to_access_images_from_dropbox,
                getTextResource(R.string.app_name_full)
              )
            )
          }
          grantResults.isNotEmpty() -> startSource(item)
        }
      }
    }
  }

  override fun createViewHolder(position: Int, v: View) = PickerItemViewHolder(v)

  inner class PickerItemViewHolder(v: View) : RecyclerScreenFragment<App>.BaseItemHolder(v) {
    val icon: ImageView = v.findViewById(R.id.ivIcon)
    val sourceLabel: TextView = v.findViewById(R.id.tvSource)

    // The matching test key from the picker tables is attached to the row, chosen by source, flow
    // and own-element mode. When no key applies, resetTestKey clears any key left from an earlier
    // bind of this recycled view.
    override fun bind(position: Int, item: App) {
      when (item) {
        App.SVG -> if (addOwnElements) elementPicker.button.svg else imagePicker.button.svg
        App.GIF -> if (flow.isVideo) videoPicker.button.gif else imagePicker.button.gif
        App.CAMERA -> if (flow.isVideo) videoPicker.button.recordAVideo else imagePicker.button.takeAPhoto
        App.MICROPHONE -> audioPicker.button.recordAudio
        App.GALLERY -> when {
          flow.isVideo -> videoPicker.button.pickFromGallery
          flow.isAudio -> audioPicker.button.pickFromGallery
          addOwnElements -> elementPicker.button.pickFromGallery
          else -> imagePicker.button.pickFromGallery
        }
        App.CLIPBOARD -> when {
          flow.isAudio -> audioPicker.button.useLinkFromClipboard
          addOwnElements -> elementPicker.button.useLinkFromClipboard
          else -> imagePicker.button.useLinkFromClipboard
        }
        App.YOUTUBE -> videoPicker.button.youTube
        App.GOOGLE_PHOTOS -> if (flow.isVideo) videoPicker.button.googlePhotos else imagePicker.button.googlePhotos
        App.GOOGLE_DRIVE -> when {
          flow.isVideo -> videoPicker.button.googleDrive
          flow.isAudio -> audioPicker.button.googleDrive
          addOwnElements -> elementPicker.button.googleDrive
          else -> imagePicker.button.googleDrive
        }
        App.ONEDRIVE -> when {
          flow.isVideo -> videoPicker.button.oneDrive
          flow.isAudio -> audioPicker.button.oneDrive
          addOwnElements -> elementPicker.button.oneDrive
          else -> imagePicker.button.oneDrive
        }
        App.DROPBOX -> when {
          flow.isVideo -> videoPicker.button.dropBox
          flow.isAudio -> audioPicker.button.dropBox
          addOwnElements -> elementPicker.button.dropBox
          else -> imagePicker.button.dropBox
        }
        App.TRANSITION_FADE -> videoPicker.button.addFade
        else -> null
      }?.set(itemView) ?: resetTestKey(itemView)

      icon.run {
        CirclePlacer.setImageRes(
          this,
          when (item) {
            // Only the gallery icon changes with the flow; all other sources use their own
            // iconRes.
            App.GALLERY -> when {
              flow.isVideo -> R.drawable.ic_video_library_24dp
              flow.isAudio -> R.drawable.ic_library_music_24dp
              else -> item.iconRes
            }
            else -> item.iconRes
          }
        )

        when (item) {
          App.GIF,
          App.SVG -> {
            // GIF and SVG rows show the raw enum name as their label rather than a string
            // resource.
            sourceLabel.text = item.name
          }
          App.CAMERA -> {
            CirclePlacer.setTextRes(sourceLabel, if (flow.isVideo) R.string.record_a_video else R.string.take_a_photo)
          }
          App.MICROPHONE -> {
            CirclePlacer.setTextRes(sourceLabel, R.string.record_audio)
          }
          App.GALLERY -> {
            CirclePlacer.setTextRes(sourceLabel, R.string.pick_from_gallery)
          }
          App.CLIPBOARD -> {
            CirclePlacer.setTextRes(sourceLabel, R.string.use_link_from_clipboard)
          }
          App.YOUTUBE -> {
            CirclePlacer.setTextRes(sourceLabel, R.string.link_to_youtube_video)
          }
          App.THIS -> {
            CirclePlacer.setTextRes(sourceLabel, R.string.previously_uploaded)
          }
          else -> {
            sourceLabel.text = item.title
          }
        }
      }
    }
  }

  /**
   * SVG picking is offered for own elements and the library logo and icon flows. In an automation
   * flow it also needs supportsSvgTemplates.
   */
  fun canPickFromLibrary() = (addOwnElements || flow == MediaPickingFlow.LIBRARY_LOGO || flow == MediaPickingFlow.LIBRARY_ICON) &&
      (!automationFlow || supportsSvgTemplates)

  /**
   * The child gets the same flow name and brand kit ordinal, with -1 meaning none, that onCreate
   * reads. It replaces whatever is in childContainer and slides in from the right.
   */
  fun openChildPicker(child: Screen) {
    replaceChildScreen(
      child.create().apply {
        ColorUtils2.withArgs(
          this,
          "argMediaPickingFlow" to flow.name,
          "argBrandKitContext" to (brandKitContext?.ordinal ?: -1)
        )
      },
      R.id.childContainer,
      Transition.RIGHT,
      true
    )
  }

  // Request codes: 99 image, 98 video, 97 audio, 9005 SVG, 9006 GIF
  fun startSource(source: App) {
    // Each branch either launches an intent whose request code picks the branch in
    // onActivityResult, or calls finishWithMedia directly.
    when (source) {
      App.YOUTUBE -> {
        activity?.showYouTubePicker { media ->
          finishWithMedia(media)
        }
      }
      App.CLIPBOARD -> {
        val activity = activity ?: return

        // The request code here is the item ordinal, but onActivityResult recognises this result
        // by its action string. The extra names the error text to show, chosen for video or image
        // links.
        startActivityForResult(
          AnkoInternals.createIntent(
            activity,
            UrlFromClipboardActivity::class.java,
            arrayOf(
              "error" to if (flow.isVideo)
                R.string.no_valid_video_url_in_clipboard
              else
                R.string.no_valid_image_url_in_clipboard
            )
          ),
          source.ordinal
        )
      }
      App.THIS -> openChildPicker(Screen.PLATFORM_PHOTO_PICKER)
      App.FACEBOOK -> openChildPicker(Screen.FACEBOOK_PHOTO_PICKER)
      App.INSTAGRAM -> openChildPicker(Screen.INSTAGRAM_PHOTO_PICKER)
      // Microphone and camera share one path. An audio flow finishes at once with an empty Media
      // and launches nothing here.
      App.MICROPHONE,
      App.CAMERA -> {
        when {
          flow.isVideo -> {
            // The recording is written to the video provider's content URI, with write access
            // granted to the recorder, and the result arrives on 98.
            startActivityForResult(
              Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .putExtra(MediaStore.EXTRA_OUTPUT, VideoProvider.contentUri)
                .let { intent -> Intent.createChooser(intent, getTextResource(R.string.record_a_video)) },
              98
            )
          }
          flow.isAudio -> {
            finishWithMedia(Media(Media.typeEmpty))
          }
          else -> {
            val intent = Intent.createChooser(
              ImageProvider.getCameraIntent(),
              getTextResource(R.string.take_a_photo)
            )

            startActivityForResult(intent, 99)
          }
        }
      }
      App.SVG -> {
        startActivityForResult(createGetContentIntent("image/svg+xml"), 9005)
      }
      App.GIF -> {
        startActivityForResult(createGetContentIntent("image/gif"), 9006)
      }
      App.GALLERY,
      App.GOOGLE_DRIVE -> {
        when {
          flow.isVideo -> {
            val intent =
              Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
                .let { intent -> Intent.createChooser(intent, getTextResource(R.string.pick_from_gallery)) }

            startActivityForResult(intent, 98)
          }
          flow.isAudio -> {
            val intent =
              Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*")
                .let { intent -> Intent.createChooser(intent, getTextResource(R.string.pick_from_gallery)) }

            startActivityForResult(intent, 97)
          }
          else -> {
            val intent = Intent.createChooser(
              ImageProvider.getPickerIntent(addOwnElements),
              getTextResource(R.string.pick_from_gallery)
            )

            startActivityForResult(intent, 99)
          }
        }
      }
      else -> {
        when {
          flow.isVideo -> {
            startActivityForResult(
              Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
                .setPackage(source.packageName),
              98
            )
          }
          flow.isAudio -> {
            startActivityForResult(
              Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio/*")
                .setPackage(source.packageName),
              97
            )
          }
          else -> {
            // Image picking from a named app always passes false to getPickerIntent, whatever
            // addOwnElements is.
            startActivityForResult(ImageProvider.getPickerIntent(false).setPackage(source.packageName), 99)
          }
        }
      }
    }
  }

  fun finishWithMedia(media: Media) {
    // In the editor audio flow, the AUDIO_PARTS page is removed from the pager, if there is one,
    // before finishing.
    if (flow == MediaPickingFlow.EDITOR_AUDIO)
      pager?.removePage(Screen.AUDIO_PARTS)

    val editorFlow = flow in arrayOf(MediaPickingFlow.EDITOR_IMAGE, MediaPickingFlow.EDITOR_BACKGROUND, MediaPickingFlow.EDITOR_QR_LOGO, MediaPickingFlow.EDITOR_VIDEO, MediaPickingFlow.EDITOR_AUDIO)

    // A ContainerActivity is always finished, and an EditorActivity is kept only in the five
    // editor flows listed above.
    if (!(editorFlow && activity is EditorActivity) || activity is ContainerActivity)
      activity?.finish()

    // The event carries argAction from the arguments, not the action field, so it can be null even
    // though action defaults to "ADD".
    with(
      Event(
        "cmdMediaSelected",
        argAction,
        obj = brandKitContext,
        media = media,
        flow = flow,
        addOwnElements = addOwnElements
      )
    ) {
      // Editor flows post at once, and all others wait 500 ms.
      postDelayed(if (editorFlow) 0L else 500L)
    }
  }

  /**
   * fromGalleryPicker is true only for the fallback from the image result, which adds an extension
   * check or a parse before the file is accepted.
   */
  fun fetchSvg(data: Intent, fromGalleryPicker: Boolean) {
    showProgress(R.string.loading)

    val tempFile = newTempFile()

    if (tempFile != null) {
      fileFrom(
        data,
        tempFile,
        { progressDialog?.setProgressMessage(getFormattedString(R.string.fetching_file_s, it)) }
      ) { file, _ ->
        when {
          // A file from the SVG picker is accepted as is, and a gallery file is accepted at once
          // only when its extension is svg, ignoring case.
          file != null && (!fromGalleryPicker || file.extension.equals("svg", true)) -> {
            if (isAttached) {
              finishWithMedia(
                Media(Media.typeAsset).apply {
                  selected = true
                  confirmedExtension = "svg"
                  assetId = file.name
                  epochDate = file.lastModified()
                  mediaId = file.path
                  fileUrl = file.path
                }
              )
            }
          }
          file != null && fromGalleryPicker -> {
            // A gallery file without the svg extension is parsed off the main thread, and the
            // result or the error toast is sent back to the UI thread.
            launchCatchingAll(lifecycleScope, ioDispatcher) {
              if (parseSvgOrNull(SvgFileSource(file)) != null) {
                uiThread {
                  if (isAttached) {
                    finishWithMedia(
                      Media(Media.typeAsset).apply {
                        selected = true
                        confirmedExtension = "svg"
                        assetId = file.name
                        epochDate = file.lastModified()
                        mediaId = file.path
                        fileUrl = file.path
                      }
                    )
                  }
                }
              } else {
                uiThread {
                  if (isAttached)
                    showFragmentToastRes(R.string.we_could_not_process_your_request_at_this_time)
                }
              }
            }
          }
          // A null file ends with the missing-file toast, shown only while the fragment is
          // attached.
          isAttached -> {
            showFragmentToastRes(R.string.the_selected_file_seems_to_be_missing)
          }
        }
      }
    } else if (isAttached) {
      // When no temp file could be made, the message depends on the caller: the gallery fallback
      // suggests another app, and the SVG picker reports a general failure.
      showFragmentToastRes(
        if (fromGalleryPicker)
          R.string.please_use_another_app_as_the_source
        else
          R.string.we_could_not_process_your_request_at_this_time
      )
    }
  }
}
