package com.dorderio.app.model

/** A company's preview collection: its preview templates and the formats they come in */
class TemplateGroup(
    val templates: List<PreviewTemplate>,
    val formats: List<LayoutFormat>
)
