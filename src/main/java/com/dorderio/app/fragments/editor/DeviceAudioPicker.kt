/*
 * Lists the device's audio files from the MediaStore and plays the chosen one inline with a single
 * shared MediaPlayer driven by a MediaController. queryItems builds the Media rows, and the view
 * holders bind each row by its view type. The row bound as playing (view type 1) loads its file
 * into the player, and the prepared listener then starts playback. currentSource records which
 * file the player holds, so rebinding the same row does not reload it, and isPlayable(false)
 * clears both. The fragment itself implements MediaPlayerControl, so the controller's buttons act
 * on the player directly; onDestroy releases the player.
 */
package com.dorderio.app.fragments.editor

import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.MediaController
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Permissions
import com.dorderio.core.util.isPermissionDenied
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import com.dorderio.core.util.setBottomPadding
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class DeviceAudioPicker : DevicePlayableMediaPicker(), MediaController.MediaPlayerControl {

    override val screen = Screen.DEVICE_AUDIO_PICKER
    override val emptyMessageRes = R.string.you_dont_seem_to_have_any_audio_files_on_your_device
    override val permissionMessageRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_audio_files
    override val storagePermission = Permissions.storage

    /**
     * One player for the whole list, created with the fragment, holding at most one data source at
     * a time.
     */
    private val player = MediaPlayer()
    private var controller: MediaController? = null
    /**
     * Path of the file now set on the player, or null once it was reset;
     * PlayingAudioViewHolder.bind compares against it to skip reloading.
     */
    private var currentSource: String? = null

    override fun getItemLayoutId(viewType: Int): Int =
        when (viewType) {
            -1, -2 -> super.getItemLayoutId(viewType)
            1 -> R.layout.item_audio_playing
            else -> R.layout.item_audio
        }

    /**
     * Must pair with getItemLayoutId: type 1 gets the holder that loads the player, -1 and -2 the
     * parent's holders, any other type the plain row.
     */
    override fun createViewHolder(viewType: Int, v: View): RecyclerViewHolder<Media> =
        when (viewType) {
            -1, -2 -> super.createViewHolder(viewType, v)
            1 -> PlayingAudioViewHolder(v)
            else -> AudioViewHolder(v)
        }

    /**
     * When playable is false, stops and resets the player, forgets currentSource and returns true;
     * when playable is true it does nothing and returns false. A failure while stopping is logged,
     * except CancellationException, which is rethrown.
     */
    override fun isPlayable(view: View, playable: Boolean): Boolean =
        if (!playable) {
            try {
                player.stop()
                player.reset()
                currentSource = null
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(3, e)
            }
            true
        } else
            false

    inner class AudioViewHolder(v: View) : PlayableMediaViewHolder(v) {
        val title = v.findViewById<TextView>(R.id.tvTitle)

        override fun bind(position: Int, item: Media) {
            // Shows only the file name: for "/storage/Music/a.mp3" the text after the last
            // separator, "a.mp3"; null when the item has no fileUrl.
            title.text = item.fileUrl?.substringAfterLast(File.separatorChar)

            if (item in failedMedia)
                // Items the parent marked as failed show the name followed by the unable-to-open
                // text in brackets.
                title.text = com.dorderio.core.base.getString(R.string.s1_s2_in_brackets, title.trimmedText, getTextResource(R.string.unable_open_file))
        }
    }

    inner class PlayingAudioViewHolder(v: View) : ProgressMediaViewHolder(v) {
        val title = v.findViewById<TextView>(R.id.tvTitle)

        override fun updatePlayState() {
            // The play state is shown by the MediaController, so updating it here just hides the
            // controller.
            controller?.hide()
        }

        override fun bind(position: Int, item: Media) {
            title.text = item.fileUrl?.substringAfterLast(File.separatorChar)

            // Only a different file reloads the player; rebinding the row of the file already set
            // leaves playback running.
            if (item.fileUrl != currentSource) {
                var e: Throwable? = null
                try {
                    if (currentSource != null)
                        // setDataSource needs the player in its idle state, which reset restores
                        // after an earlier file.
                        player.reset()

                    player.setDataSource(item.fileUrl)
                    // Preparation finishes in the background; the prepared listener set in
                    // onCreateView then starts playback and shows the controller.
                    player.prepareAsync()
                    // Recorded only after both calls above succeeded.
                    currentSource = item.fileUrl
                } catch (ex: Throwable) {
                    e = ex
                }

                if (e != null) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)

                    // Report a source that could not be set as a playback error of this item
                    runDelayed(0L) { onPlaybackError(position, item) }
                }
            }
        }
    }

    override fun queryItems(activity: FragmentActivity): List<Media>? {
        val items = ArrayList<Media>()

        // A null return, unlike an empty list, makes fetchItems ask for storage access instead of
        // showing the list.
        if (isPermissionDenied(activity, Permissions.storage))
            return null

        val mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED)
        val selection: String? = null
        // Rows come in ascending _ID order; inserting each at index 0 below leaves the list in
        // descending _ID order.
        val sortOrder = MediaStore.Audio.Media._ID

        val filesCursor = activity.contentResolver.query(mediaUri, projection, selection, null, sortOrder)

        // A null cursor yields an empty list rather than null.
        filesCursor?.let { cur ->
            while (cur.moveToNext()) {
                // Each row is read in its own try, so one unreadable row is logged and skipped
                // without ending the loop.
                try {
                    val audioIndex = cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val directoryIndex = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                    val dateIndex = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)

                    val path = cur.getString(directoryIndex).orEmpty()

                    val media = Media(Media.typeAsset).apply {
                        assetId = cur.getInt(audioIndex).toString()
                        // DATE_MODIFIED is in seconds, so 1000 becomes 1,000,000 ms; zero or a
                        // negative value falls back to the current time.
                        epochDate = cur.getLong(dateIndex).takeIf { it > 0L }?.let { TimeUnit.SECONDS.toMillis(it) } ?: System.currentTimeMillis()
                        mediaId = path
                        url = path
                        fileUrl = path
                    }

                    // Skips an item equal, by Media's equality, to one already added.
                    if (media !in items)
                        items.add(0, media)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(5, e)
                }
            }

            logDebug("audio files fetched: ${items.size}")
            cur.close()
        }

        return items
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        audioPicker.audioList.gallery.set(recyclerView)

        // Leaves 96 dp of space below the list's last row.
        setBottomPadding(dpToPx(96).toInt(), recyclerView)

        controller = object : MediaController(activity) {}.apply {
            // show(0) keeps the controller visible with no timeout, so it stays up after a file
            // ends.
            player.setOnCompletionListener { controller?.show(0) }
            player.setOnPreparedListener {
                // MediaController has no start(), so this resolves to the fragment's start(),
                // which starts the player.
                start()
                controller?.show(0)
            }
            player.setOnErrorListener { _, _, _ ->
                controller?.hide()
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                true
            }
            // The fragment's MediaPlayerControl methods below are what the controller's buttons
            // and progress bar call.
            setMediaPlayer(this@DeviceAudioPicker)
            setAnchorView(recyclerView)
        }
    }

    override fun onDestroy() {
        // The controller is hidden and dropped before the player is released; the released player
        // cannot be used again by this fragment.
        controller?.hide()
        controller = null
        player.release()
        super.onDestroy()
    }

    override fun selectItem(item: Media, view: View, position: Int) {
        // In the editor's audio flow, the AUDIO_PARTS page is removed from the pager before the
        // parent handles the selection.
        if (argMediaPickingFlow == MediaPickingFlow.EDITOR_AUDIO)
            pager?.removePage(Screen.AUDIO_PARTS)

        super.selectItem(item, view, position)
    }

    // Region - media player support

    override fun getBufferPercentage() = 0

    /**
     * Position and duration are in milliseconds, read straight from the player.
     */
    override fun getCurrentPosition() = player.currentPosition

    override fun getDuration() = player.duration

    override fun canSeekForward() = true

    override fun canSeekBackward() = true

    override fun getAudioSessionId() = 0

    override fun isPlaying() = player.isPlaying

    override fun pause() {
        player.pause()
    }

    override fun seekTo(pos: Int) {
        player.seekTo(pos)
    }

    override fun start() {
        player.start()
    }

    override fun canPause() = true
}
