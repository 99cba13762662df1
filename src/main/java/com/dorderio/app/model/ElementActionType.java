/*
 * Names the actions an editor can offer on elements, pages and parts, grouped under comment
 * headings that run from general and timing actions through text, media, shapes and layers to
 * audio, video and sticker actions. The constants carry no data, so only their names and
 * declaration order matter. Adding a constant in the middle shifts the ordinal() of every constant
 * after it.
 */
package com.dorderio.app.model;

public enum ElementActionType {

    // General actions

    Layers,
    Ungroup,
    Unlock,
    Delete,

    // Time

    DisplayTime,
    Fade,
    Animate,

    // Text

    AiWriteText,
    EditText,
    ReplaceText,
    TextColor,
    TextFont,
    FontSize,
    HighlightColor,
    /**
     * Several families open with an ...All constant, here TextStyleAll before Bold, Italic and
     * Underline. TextAlignmentAll, SpacingAll, LetterCaseAll, FlipAll, RotateAll and LayerOrderAll
     * open theirs the same way.
     */
    TextStyleAll,
    Bold,
    Italic,
    Underline,
    BulletPoints,
    TextAlignmentAll,
    TextAlignmentLeft,
    TextAlignmentCenter,
    TextAlignmentRight,
    JustifyLeft,
    JustifyRight,
    JustifyCenter,
    JustifyFull,
    SpacingAll,
    ParagraphSpacing,
    LineSpacing,
    WordSpacing,
    LetterSpacing,
    CharacterSpacing,
    Indent,
    LetterCaseAll,
    UpperCase,
    LowerCase,

    // Media (images, videos, audio, qr codes)

    ReplaceElement,
    ReplaceImage,
    Crop,
    SwapImage,
    Filters,
    AddLink,
    RemoveLink,
    ReplaceAudio,
    ReplaceVideo,
    ViewVideo,
    Autoplay,
    Mute,
    MoveToNext,
    VideoControls,
    Fullscreen,
    Loop,

    // Shapes

    FillColor,
    VectorFillColor,
    StrokeColor,
    Stroke,
    Opacity,

    // Image

    FlipAll,
    FlipHorizontal,
    FlipVertical,
    UseAsBackground,
    ConvertToImageBox,
    LockImage,
    RemoveBackground,

    // Element

    Lock,
    RotateAll,
    RotateLeft,
    RotateRight,
    RotateClear,
    Alignment,
    Duplicate,
    LayerOrderAll,
    BringToFront,
    SendToBack,
    SendToTop,
    SendToBottom,
    ManageLayers,
    Group,

    // Page

    PageAdd,
    PageDelete,
    PageDuplicate,
    PageResize,
    PageChangeTemplate,
    PageAnimation,

    // Part

    PartAdd,
    PartDelete,
    PartDuplicate,

    // Audio/video

    Speed,
    Cut,
    Trim,
    Reverse,
    FitStretch,
    Duration,
    StartTime,

    // Sticker pairs (sticker editor)

    TransformYourText,
    ChangeColor,
    AddStroke,
    AddShadow,
    Replace,

}
