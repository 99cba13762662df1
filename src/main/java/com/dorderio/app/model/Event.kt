package com.dorderio.app.model

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.runDelayed
import de.greenrobot.event.EventBus

class Event(
    val command: String,
    text: String? = "",
    value: Int = 0,
    extra: String? = null,
    payload: Any? = null,
    secondaryPayload: Any? = null,
    val project: Project? = null,
    val media: Media? = null,
    pickingFlow: MediaPickingFlow? = null,
    flag: Boolean? = null,
    delay: Long? = null,
    val progress: Float = 0f,
    // Other names posters give the same fields: data/obj/item = payload, number/id/arg1 = value,
    // info = secondary payload, tag = extra, flow/mediaPickingFlow = picking flow.
    data: Any? = null,
    obj: Any? = null,
    item: Any? = null,
    number: Int? = null,
    id: Int? = null,
    arg1: Int? = null,
    flow: MediaPickingFlow? = null,
    info: Any? = null,
    tag: String? = null,
    mediaPickingFlow: MediaPickingFlow? = null,
    // More poster names: key = text (a field's key), brandKitContext/context = secondary payload,
    // longValue/long = delay, bool/boolean/deleted/animated = flag, type = value,
    // printOrder/automation/objects/layers/conversionStatus = payload, applyToAllPages = flag.
    key: String? = null,
    brandKitContext: Any? = null,
    longValue: Long? = null,
    bool: Boolean? = null,
    context: Any? = null,
    long: Long? = null,
    boolean: Boolean? = null,
    deleted: Boolean? = null,
    animated: Boolean? = null,
    type: Int? = null,
    printOrder: Any? = null,
    automation: Any? = null,
    objects: Any? = null,
    layers: Any? = null,
    conversionStatus: Any? = null,
    applyToAllPages: Boolean? = null,
    /** A request to start (e.g. layers scoped to the selection); read as [flag]. */
    start: Boolean? = null,
    /** The intent the posted status came from (a service's start intent). */
    val intent: android.content.Intent? = null,
    /** Posted sticky, so a subscriber registering later still gets the latest one. */
    val sticky: Boolean = false,
    /** The id of the screen that asked for what the event answers (a picker's requester). */
    val requesterId: Long? = null,
    /** The preview image of a picked item (the viewers take it as their preview); read as [extra]. */
    thumbUrl: String? = null,
    /** A picked brand kit asset; read as [payload]. */
    asset: Any? = null
) {
    var text: String? = key ?: text
    val flag: Boolean? = flag ?: bool ?: boolean ?: deleted ?: animated ?: applyToAllPages ?: start
    val delay: Long? = delay ?: longValue ?: long
    var extra: String? = extra ?: tag ?: thumbUrl
    val secondaryPayload: Any? = secondaryPayload ?: info ?: brandKitContext ?: context
    val payload: Any? = payload ?: data ?: obj ?: item ?: printOrder ?: automation ?: objects ?: layers ?: conversionStatus ?: asset
    val value: Int = number ?: id ?: arg1 ?: type ?: value
    var pickingFlow: MediaPickingFlow? = pickingFlow ?: flow ?: mediaPickingFlow

    constructor(cmd: String) : this(command = cmd)
    constructor(cmd: String, payload: Any?) : this(command = cmd, payload = payload)
    constructor(cmd: String, string: String) : this(command = cmd, text = string)
    constructor(cmd: String, value: Int) : this(command = cmd, value = value)
    /** A finished file: [text] (its address), its [name] as [extra], [data] as [payload]. */
    constructor(cmd: String, text: String?, name: String?, data: Any?) : this(command = cmd, text = text, extra = name, payload = data)

    /** An answer to the screen [requesterId]: the picked [payload], its context as [secondaryPayload]. */
    constructor(
        cmd: String,
        requesterId: Long,
        payload: Any?,
        secondaryPayload: Any? = null,
        pickingFlow: MediaPickingFlow? = null
    ) : this(command = cmd, payload = payload, secondaryPayload = secondaryPayload, pickingFlow = pickingFlow, requesterId = requesterId)

    /** An answer to the screen [requesterId] with [text] (an authorisation code) from [arg] (the app that gave it) as [payload]. */
    constructor(cmd: String, text: String?, requesterId: Long, arg: Any?) : this(command = cmd, text = text, payload = arg, requesterId = requesterId)

    /**
     * A media/brand kit pick as the pickers post it: [addOwnElements] (add as an element) = [flag],
     * [argCreateFlow] or [flow] = picking flow, [createdByContext] = secondary payload (the brand kit
     * context), [asset] = payload (a brand kit context too: the screens of that context compare it), and
     * the secondary payload when it is itself the brand kit context; a Media [item] also fills [media].
     */
    constructor(
        cmd: String,
        text: String?,
        addOwnElements: Boolean,
        asset: Any? = null,
        createdByContext: Any? = null,
        argCreateFlow: MediaPickingFlow? = null,
        obj: Any? = null,
        item: Any? = null,
        media: Media? = null,
        flow: MediaPickingFlow? = null
    ) : this(
        command = cmd,
        text = text,
        payload = obj ?: asset ?: item,
        secondaryPayload = createdByContext ?: asset as? com.dorderio.app.fragments.library.BrandKitContext,
        media = media ?: item as? Media,
        pickingFlow = argCreateFlow ?: flow,
        flag = addOwnElements
    )

    /** A video part event: the project as payload, the part as secondary payload, its transition index as value. */
    constructor(
        command: String,
        text: String? = "",
        transitionIndex: Int,
        project: VideoProject,
        part: VideoPart,
        postView: Boolean? = null
    ) : this(command, text, value = transitionIndex, payload = project, secondaryPayload = part, flag = postView)

    /**
     * Every event except progress updates is logged when created, so frequent progress events
     * don't flood the log.
     */
    init {
        if (!command.contains("Progress"))
            Analytics.logInternal("Creating event, probably about to post: $command", "#FF5733")
    }

    // The names subscribers also read the fields by: key = command, data/obj/item = payload,
    // number/id = value, flow = picking flow.
    val key: String get() = command
    val data: Any? get() = payload
    val obj: Any? get() = payload
    val item: Any? get() = payload
    /** The design a template dialog is opened for (its "item"), as TemplateOptions posts it in [delay]. */
    val selectedSequenceItem: Long? get() = delay
    /** The design type a template dialog is opened with (its "index"), posted as [value]. */
    val selectedOption: Int get() = value
    val number: Int get() = value
    val id: Int get() = value
    val flow: MediaPickingFlow? get() = pickingFlow
    val longValue: Long? get() = delay
    val type: Int get() = value

    /**
     * Zero or a negative delay posts at once on the calling thread; otherwise posting is deferred
     * by millis.
     */
    fun postDelayed(millis: Long = 0L) {
        val post = { if (sticky) EventBus.getDefault().postSticky(this) else EventBus.getDefault().post(this) }
        if (millis > 0L)
            runDelayed(millis) { post() }
        else
            post()
    }

    /** Posts this event, deferred by millis as [postDelayed] does. */
    fun send(millis: Long = 0L) = postDelayed(millis)

    companion object {
        /** Posts [event] at once on the calling thread. */
        fun postNow(event: Event) = event.postDelayed(0L)
    }
}
