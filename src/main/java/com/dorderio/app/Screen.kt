/*
 * Defines the full set of screens a pager can show, each as an enum constant that can build its
 * own fragment. A constant is identified by its declaration position: both the Intent extra it
 * produces and its pager index are its ordinal. So moving or inserting constants renumbers every
 * constant after them. When a screen is needed, create maps the constant to a newly constructed
 * ScreenFragment and passes that fragment to Logger.log before returning it. The only outside
 * state read is the isPdfFlavor flag, which decides what USER_PROJECTS builds.
 */
package com.dorderio.app

import android.content.Intent
import com.dorderio.app.activity.main.IntroTour
import com.dorderio.app.activity.main.UpgradeTour
import com.dorderio.app.fragments.Blank
import com.dorderio.app.fragments.Colors
import com.dorderio.app.fragments.Community
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.fragments.CustomColorPicker
import com.dorderio.app.fragments.CachedWebFragment
import com.dorderio.app.fragments.DesktopFeatures
import com.dorderio.app.fragments.ExploreProjects
import com.dorderio.app.fragments.ExportOptions
import com.dorderio.app.fragments.ExportOverview
import com.dorderio.app.fragments.FriendProjects
import com.dorderio.app.fragments.FriendsProjects
import com.dorderio.app.fragments.HelpCenter
import com.dorderio.app.fragments.HomeTools
import com.dorderio.app.fragments.OAuth2
import com.dorderio.app.fragments.OpenSourceLicenses
import com.dorderio.app.fragments.Placeholders
import com.dorderio.app.fragments.ProjectFolders
import com.dorderio.app.fragments.QrCode
import com.dorderio.app.fragments.QuickBooks
import com.dorderio.app.fragments.Schedule
import com.dorderio.app.fragments.SimpleWeb
import com.dorderio.app.fragments.Team
import com.dorderio.app.fragments.UpdateWorkspace
import com.dorderio.app.fragments.UpgradeBusinessAsMember
import com.dorderio.app.fragments.UpgradeCarousel
import com.dorderio.app.fragments.UserPdfs
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.fragments.UserVideos
import com.dorderio.app.fragments.create.AllTemplates
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.fragments.create.FacebookAlbumPicker
import com.dorderio.app.fragments.create.FacebookPhotoPicker
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.fragments.create.Formats
import com.dorderio.app.fragments.create.Home
import com.dorderio.app.fragments.create.InstagramPhotoPicker
import com.dorderio.app.fragments.create.MediaSourcePicker
import com.dorderio.app.fragments.create.Mls
import com.dorderio.app.fragments.create.TeamMembers
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.fragments.create.PlatformPhotoPicker
import com.dorderio.app.fragments.create.TemplatePlaceholderFiller
import com.dorderio.app.fragments.create.VideoTransitionPicker
import com.dorderio.app.fragments.create.ViewerOverview
import com.dorderio.app.fragments.create.ViewerPage
import com.dorderio.app.fragments.editor.AudioParts
import com.dorderio.app.fragments.editor.BackgroundPicker
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.fragments.editor.DeviceAudioPicker
import com.dorderio.app.fragments.editor.DeviceVideoPicker
import com.dorderio.app.fragments.editor.EmbeddedPageOrder
import com.dorderio.app.fragments.editor.FontPicker
import com.dorderio.app.fragments.editor.FormatSelection
import com.dorderio.app.fragments.editor.Layers
import com.dorderio.app.fragments.editor.MlsPhotoPicker
import com.dorderio.app.fragments.editor.MlsTextPicker
import com.dorderio.app.fragments.editor.OnlineElementPicker
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.fragments.editor.PullOutAiText
import com.dorderio.app.fragments.editor.PullOutAnimations
import com.dorderio.app.fragments.editor.PullOutAudioManager
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.editor.PullOutElementPicker
import com.dorderio.app.fragments.editor.PullOutFontPicker
import com.dorderio.app.fragments.editor.PullOutHistory
import com.dorderio.app.fragments.editor.PullOutMediaLicensePayment
import com.dorderio.app.fragments.editor.PullOutPartOrder
import com.dorderio.app.fragments.editor.PullOutPhotoPicker
import com.dorderio.app.fragments.editor.PullOutPrintBleed
import com.dorderio.app.fragments.editor.PullOutPrintImages
import com.dorderio.app.fragments.editor.PullOutPrintProof
import com.dorderio.app.fragments.editor.PullOutTextEditor
import com.dorderio.app.fragments.editor.PullOutTextPicker
import com.dorderio.app.fragments.editor.PullOutVideoPicker
import com.dorderio.app.fragments.editor.RestrictedPicker
import com.dorderio.app.fragments.editor.ShapePicker
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.fragments.editor.StickerPicker
import com.dorderio.app.fragments.editor.TextBannerPicker
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.fragments.library.BrandAssets
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitColors
import com.dorderio.app.fragments.library.BrandKitFields
import com.dorderio.app.fragments.library.BrandKitFolders
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.fragments.library.BrandKitImages
import com.dorderio.app.fragments.library.BrandKitLogos
import com.dorderio.app.fragments.library.BrandKitTexts
import com.dorderio.app.fragments.library.BrandKitVideos
import com.dorderio.app.fragments.library.Images
import com.dorderio.app.fragments.template.GeneratedTemplates
import com.dorderio.app.fragments.template.GridTemplates
import com.dorderio.app.fragments.template.Templates
import com.dorderio.app.fragments.tour.AppReviewTour
import com.dorderio.app.fragments.tour.BannerAiWrite
import com.dorderio.app.fragments.tour.BannerAnimation
import com.dorderio.app.fragments.tour.BannerAnnotation
import com.dorderio.app.fragments.tour.BannerAutomation
import com.dorderio.app.fragments.tour.BannerBackgroundRemover
import com.dorderio.app.fragments.tour.BannerCarousel
import com.dorderio.app.fragments.tour.BannerConvert
import com.dorderio.app.fragments.tour.BannerFonts
import com.dorderio.app.fragments.tour.BannerImages
import com.dorderio.app.fragments.tour.BannerPdfEditor
import com.dorderio.app.fragments.tour.BannerShare
import com.dorderio.app.fragments.tour.BannerTourCustomizationTrial
import com.dorderio.app.fragments.tour.BannerUpgrade
import com.dorderio.app.fragments.tour.BannerVideoEditor
import com.dorderio.app.fragments.tour.BrandKitCompanyCategory
import com.dorderio.app.fragments.tour.BrandKitCompanyDetails
import com.dorderio.app.fragments.tour.BrandKitLibraryTour
import com.dorderio.app.fragments.tour.BrandKitWelcome
import com.dorderio.app.fragments.tour.BubbleGame
import com.dorderio.app.fragments.tour.BusinessOnboardingEmployees
import com.dorderio.app.fragments.tour.BusinessOnboardingIntro
import com.dorderio.app.fragments.tour.BusinessOnboardingProgress
import com.dorderio.app.fragments.tour.BusinessOnboardingSetupIndustry
import com.dorderio.app.fragments.tour.FormatSetupPage
import com.dorderio.app.fragments.tour.MoreAppsTour
import com.dorderio.app.fragments.tour.OnboardingWelcome
import com.dorderio.app.fragments.tour.SetupScreenBusiness
import com.dorderio.app.fragments.tour.SetupScreenEmployees
import com.dorderio.app.fragments.tour.SetupScreenPdfTools
import com.dorderio.app.fragments.tour.SetupScreenPdfUserType
import com.dorderio.app.fragments.tour.SetupScreenProjects
import com.dorderio.app.fragments.tour.SetupScreenUserType
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.widget.BusinessLogos
import com.dorderio.app.widget.NetworkPicker
import com.dorderio.app.widget.ScheduledTimes
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger
import com.dorderio.core.util.withArgs

/**
 * Implements PagerScreen through three members: intent, create and index. Every constant shares
 * the same code, and create is the only member that tells constants apart. Kotlin requires the
 * when in create to cover every constant, so a new constant without a branch there does not
 * compile.
 */
enum class Screen : PagerScreen {
    /**
     * Ordinals count from zero in declaration order, so CONVERT is 0, USER_PROJECTS is 1 and
     * CREATE is 2. These numbers are what intent and index report, so a constant's position here
     * is part of its identity.
     */
    CONVERT,
    USER_PROJECTS,
    CREATE,
    IMAGES,
    COMMUNITY,
    BRAND_ASSETS,
    QUICK_BOOKS,
    MORE,
    TOUR_INTRO,
    TOUR_APP_REVIEW,
    TOUR_MORE_APPS,
    TOUR_UPGRADE,
    UPGRADE_CAROUSEL,
    BUSINESS_LOGOS,
    FORMAT_SETUP_PAGE,
    BRAND_KIT_WELCOME,
    BRAND_KIT_CATEGORY,
    BRAND_KIT_DETAILS,
    BRAND_KIT_LIBRARY,
    SETUP_USER_TYPE,
    SETUP_PROJECTS,
    SETUP_BUSINESS,
    SETUP_EMPLOYEES,
    SETUP_PDF_USER_TYPE,
    SETUP_PDF_TOOLS,
    VIEWER_OVERVIEW,
    VIEWER_PAGE,
    PLACEHOLDERS,
    USER_PDFS,
    USER_VIDEOS,
    FORMATS,
    TEMPLATES,
    GRID_TEMPLATES,
    GENERATED_TEMPLATES,
    FORMAT_SELECTION,
    EXPORT_OVERVIEW,
    EXPORT_OPTIONS,
    SCHEDULE,
    EXPLORE_PROJECTS,
    FRIENDS_PROJECTS,
    FRIEND_PROJECTS,
    PROJECT_FOLDERS,
    WEB,
    BLANK,
    FORMAT_ORDER,
    DEVICE_AUDIO_PICKER,
    DEVICE_VIDEO_PICKER,
    DEVICE_PHOTO_PICKER,
    MLS_PHOTO_PICKER,
    ONLINE_PHOTO_PICKER,
    MEDIA_SOURCE_PICKER,
    PLATFORM_PHOTO_PICKER,
    INSTAGRAM_PHOTO_PICKER,
    FACEBOOK_PHOTO_PICKER,
    FACEBOOK_ALBUM_PICKER,
    BRAND_KIT,
    BRAND_KIT_COLORS,
    BRAND_KIT_IMAGES,
    BRAND_KIT_LOGOS,
    BRAND_KIT_ICONS,
    BRAND_KIT_VIDEOS,
    BRAND_KIT_TEXTS,
    BRAND_KIT_FIELDS,
    BRAND_KIT_FOLDERS,
    COLORS,
    CUSTOM_COLOR_PICKER,
    SIMPLE_EDITOR,
    LAYERS,
    BACKGROUND_PICKER,
    FONT_PICKER,
    RESTRICTED_PICKER,
    SHAPE_PICKER,
    STICKER_PICKER,
    ONLINE_ELEMENT_PICKER,
    TEXT_BANNER_PICKER,
    MLS_TEXT_PICKER,
    PULL_OUT_PHOTO_PICKER,
    PULL_OUT_VIDEO_PICKER,
    PULL_OUT_TEXT_PICKER,
    PULL_OUT_TEXT_EDITOR,
    PULL_OUT_AI_TEXT,
    PULL_OUT_FONT_PICKER,
    PULL_OUT_COLOR_PICKER,
    PULL_OUT_ELEMENT_PICKER,
    PULL_OUT_HISTORY,
    PULL_OUT_AUDIO_MANAGER,
    AUDIO_PARTS,
    VIDEO_PART_ORDER,
    PULL_OUT_PART_ORDER,
    PULL_OUT_PAGE_ORDER,
    PAGE_ORDER,
    PULL_OUT_ANIMATIONS,
    PULL_OUT_MEDIA_LICENSE_PAYMENT,
    NETWORK_PICKER,
    SCHEDULED_TIMES,
    OAUTH2,
    VIDEO_TRANSITION_PICKER,
    OPEN_SOURCE_LICENSES,
    HELP_CENTER,
    TEMPLATE_PLACEHOLDER_FILLER,
    MLS,
    SSO_LOG_IN,
    TEAM,
    HOME,
    HOME_TOOLS,
    ALL_TEMPLATES,
    BANNER_CAROUSEL,
    TOUR_BANNER_CUSTOMIZATION_TRIAL,
    TOUR_BANNER_AI_WRITE,
    TOUR_BANNER_BACKGROUND_REMOVER,
    TOUR_BANNER_AUTOMATION,
    TOUR_BANNER_SHARE,
    TOUR_BANNER_ANIMATION,
    TOUR_BANNER_VIDEO_EDITOR,
    TOUR_BANNER_PDF_EDITOR,
    TOUR_BANNER_UPGRADE,
    TOUR_BANNER_CONVERT,
    TOUR_BANNER_FONTS,
    TOUR_BANNER_ANNOTATION,
    TOUR_BANNER_IMAGES,
    ONBOARDING_WELCOME,
    BUSINESS_ONBOARDING_INTRO,
    BUSINESS_ONBOARDING_EMPLOYEES,
    BUSINESS_ONBOARDING_SETUP_INDUSTRY,
    BUSINESS_ONBOARDING_PROGRESS,
    UPGRADE_BUSINESS_AS_MEMBER,
    UPDATE_WORKSPACE,
    /**
     * DESKTOP_FEATURES has ordinal 127. It is the last of the 128 constants declared before the
     * appended block that follows.
     */
    DESKTOP_FEATURES,
    /**
     * Constants from here on were appended after the older ones, so adding them kept every
     * existing ordinal unchanged; new screens go after the last one.
     */
    QR_CODE,
    BUBBLE_GAME,
    TEAM_MEMBERS,
    PULL_OUT_PRINT_BLEED,
    PULL_OUT_PRINT_IMAGES,
    /**
     * PULL_OUT_PRINT_PROOF has ordinal 133, which makes 134 constants in all. The semicolon ends
     * the constant list and is required because members follow; a new constant goes before it with
     * a comma on the line above.
     */
    PULL_OUT_PRINT_PROOF;

    /** The screen's key in data keys and tags: its constant's name. */
    val key: String get() = name

    /**
     * Builds a new Intent on every read, with no action or component set, carrying only the
     * ordinal under the extra named extra_screen. For example, CREATE.intent holds extra_screen =
     * 2 and QR_CODE.intent holds 128. Because the ordinal is stored and not the name, the number
     * only maps back to the same constant while the declaration order stays as it is.
     */
    override val intent: Intent
        get() = Intent().putExtra("extra_screen", ordinal)

    /**
     * Every branch calls a constructor, so each call returns a fresh fragment and never reuses an
     * earlier one. The chosen fragment is passed to Logger.log inside apply, and apply returns
     * that same fragment, so logging does not change the result. Several constants share a class
     * or map to a class whose name differs from theirs, so the constant name alone does not tell
     * which fragment is built.
     */
    override fun create(): ScreenFragment = when (this) {
        CONVERT -> ConvertFiles()
        // isPdfFlavor is read on each call, not once. With the flag set, USER_PROJECTS builds
        // UserPdfs, the same class USER_PDFS builds; otherwise it builds UserProjects. Code that
        // checks the returned fragment's class cannot assume USER_PROJECTS always yields
        // UserProjects.
        USER_PROJECTS -> { if (isPdfFlavor) UserPdfs() else UserProjects() }
        CREATE -> Create()
        IMAGES -> Images()
        COMMUNITY -> Community()
        BRAND_ASSETS -> BrandAssets()
        QUICK_BOOKS -> QuickBooks()
        // MORE builds the same Create class as CREATE. The only difference is the argShowAll =
        // true pair handed to withArgs inside apply. The apply returns the Create instance itself,
        // whatever withArgs returns, so create still yields a Create here.
        MORE -> Create().apply { withArgs("argShowAll" to true) }
        TOUR_INTRO -> IntroTour()
        TOUR_APP_REVIEW -> AppReviewTour()
        TOUR_MORE_APPS -> MoreAppsTour()
        TOUR_UPGRADE -> UpgradeTour()
        UPGRADE_CAROUSEL -> UpgradeCarousel()
        BUSINESS_LOGOS -> BusinessLogos()
        FORMAT_SETUP_PAGE -> FormatSetupPage()
        BRAND_KIT_WELCOME -> BrandKitWelcome()
        BRAND_KIT_CATEGORY -> BrandKitCompanyCategory()
        BRAND_KIT_DETAILS -> BrandKitCompanyDetails()
        BRAND_KIT_LIBRARY -> BrandKitLibraryTour()
        SETUP_USER_TYPE -> SetupScreenUserType()
        SETUP_PROJECTS -> SetupScreenProjects()
        SETUP_BUSINESS -> SetupScreenBusiness()
        SETUP_EMPLOYEES -> SetupScreenEmployees()
        SETUP_PDF_USER_TYPE -> SetupScreenPdfUserType()
        SETUP_PDF_TOOLS -> SetupScreenPdfTools()
        VIEWER_OVERVIEW -> ViewerOverview()
        VIEWER_PAGE -> ViewerPage()
        PLACEHOLDERS -> Placeholders()
        // USER_PDFS does not look at isPdfFlavor and always builds UserPdfs, unlike USER_PROJECTS
        // above.
        USER_PDFS -> UserPdfs()
        USER_VIDEOS -> UserVideos()
        FORMATS -> Formats()
        TEMPLATES -> Templates()
        GRID_TEMPLATES -> GridTemplates()
        GENERATED_TEMPLATES -> GeneratedTemplates()
        FORMAT_SELECTION -> FormatSelection()
        EXPORT_OVERVIEW -> ExportOverview()
        EXPORT_OPTIONS -> ExportOptions()
        SCHEDULE -> Schedule()
        EXPLORE_PROJECTS -> ExploreProjects()
        FRIENDS_PROJECTS -> FriendsProjects()
        FRIEND_PROJECTS -> FriendProjects()
        PROJECT_FOLDERS -> ProjectFolders()
        // WEB builds SimpleWeb, while SSO_LOG_IN further down builds CachedWebFragment, so the two
        // web-based screens use different fragment classes.
        WEB -> SimpleWeb()
        BLANK -> Blank()
        FORMAT_ORDER -> FormatOrder()
        DEVICE_AUDIO_PICKER -> DeviceAudioPicker()
        DEVICE_VIDEO_PICKER -> DeviceVideoPicker()
        DEVICE_PHOTO_PICKER -> DevicePhotoPicker()
        MLS_PHOTO_PICKER -> MlsPhotoPicker()
        ONLINE_PHOTO_PICKER -> OnlinePhotoPicker()
        MEDIA_SOURCE_PICKER -> MediaSourcePicker()
        PLATFORM_PHOTO_PICKER -> PlatformPhotoPicker()
        INSTAGRAM_PHOTO_PICKER -> InstagramPhotoPicker()
        FACEBOOK_PHOTO_PICKER -> FacebookPhotoPicker()
        FACEBOOK_ALBUM_PICKER -> FacebookAlbumPicker()
        BRAND_KIT -> BrandKit()
        BRAND_KIT_COLORS -> BrandKitColors()
        BRAND_KIT_IMAGES -> BrandKitImages()
        BRAND_KIT_LOGOS -> BrandKitLogos()
        BRAND_KIT_ICONS -> BrandKitIcons()
        BRAND_KIT_VIDEOS -> BrandKitVideos()
        BRAND_KIT_TEXTS -> BrandKitTexts()
        BRAND_KIT_FIELDS -> BrandKitFields()
        BRAND_KIT_FOLDERS -> BrandKitFolders()
        COLORS -> Colors()
        CUSTOM_COLOR_PICKER -> CustomColorPicker()
        SIMPLE_EDITOR -> SimpleEditor()
        LAYERS -> Layers()
        BACKGROUND_PICKER -> BackgroundPicker()
        FONT_PICKER -> FontPicker()
        RESTRICTED_PICKER -> RestrictedPicker()
        SHAPE_PICKER -> ShapePicker()
        STICKER_PICKER -> StickerPicker()
        ONLINE_ELEMENT_PICKER -> OnlineElementPicker()
        TEXT_BANNER_PICKER -> TextBannerPicker()
        MLS_TEXT_PICKER -> MlsTextPicker()
        PULL_OUT_PHOTO_PICKER -> PullOutPhotoPicker()
        PULL_OUT_VIDEO_PICKER -> PullOutVideoPicker()
        PULL_OUT_TEXT_PICKER -> PullOutTextPicker()
        PULL_OUT_TEXT_EDITOR -> PullOutTextEditor()
        PULL_OUT_AI_TEXT -> PullOutAiText()
        // The branch order here does not follow the declaration order, since ELEMENT comes before
        // FONT and COLOR. A when on an enum matches by value, so the order of branches has no
        // effect on which fragment is built.
        PULL_OUT_ELEMENT_PICKER -> PullOutElementPicker()
        PULL_OUT_FONT_PICKER -> PullOutFontPicker()
        PULL_OUT_COLOR_PICKER -> PullOutColorPicker()
        PULL_OUT_HISTORY -> PullOutHistory()
        PULL_OUT_AUDIO_MANAGER -> PullOutAudioManager()
        AUDIO_PARTS -> AudioParts()
        VIDEO_PART_ORDER -> VideoPartOrder()
        PULL_OUT_PART_ORDER -> PullOutPartOrder()
        // PULL_OUT_PAGE_ORDER builds EmbeddedPageOrder rather than a class named after the
        // constant. PAGE_ORDER, on the next line, builds the separate PageOrder class.
        PULL_OUT_PAGE_ORDER -> EmbeddedPageOrder()
        PAGE_ORDER -> PageOrder()
        PULL_OUT_ANIMATIONS -> PullOutAnimations()
        PULL_OUT_MEDIA_LICENSE_PAYMENT -> PullOutMediaLicensePayment()
        NETWORK_PICKER -> NetworkPicker()
        SCHEDULED_TIMES -> ScheduledTimes()
        OAUTH2 -> OAuth2()
        VIDEO_TRANSITION_PICKER -> VideoTransitionPicker()
        OPEN_SOURCE_LICENSES -> OpenSourceLicenses()
        HELP_CENTER -> HelpCenter()
        TEMPLATE_PLACEHOLDER_FILLER -> TemplatePlaceholderFiller()
        MLS -> Mls()
        // SSO_LOG_IN reuses CachedWebFragment, and this file passes it no arguments. Whatever page
        // it shows is not set here.
        SSO_LOG_IN -> CachedWebFragment()
        TEAM -> Team()
        HOME -> Home()
        HOME_TOOLS -> HomeTools()
        ALL_TEMPLATES -> AllTemplates()
        BANNER_CAROUSEL -> BannerCarousel()
        TOUR_BANNER_CUSTOMIZATION_TRIAL -> BannerTourCustomizationTrial()
        TOUR_BANNER_AI_WRITE -> BannerAiWrite()
        TOUR_BANNER_BACKGROUND_REMOVER -> BannerBackgroundRemover()
        TOUR_BANNER_AUTOMATION -> BannerAutomation()
        TOUR_BANNER_SHARE -> BannerShare()
        TOUR_BANNER_ANIMATION -> BannerAnimation()
        TOUR_BANNER_VIDEO_EDITOR -> BannerVideoEditor()
        TOUR_BANNER_PDF_EDITOR -> BannerPdfEditor()
        TOUR_BANNER_UPGRADE -> BannerUpgrade()
        TOUR_BANNER_CONVERT -> BannerConvert()
        TOUR_BANNER_FONTS -> BannerFonts()
        TOUR_BANNER_ANNOTATION -> BannerAnnotation()
        TOUR_BANNER_IMAGES -> BannerImages()
        ONBOARDING_WELCOME -> OnboardingWelcome()
        BUSINESS_ONBOARDING_INTRO -> BusinessOnboardingIntro()
        BUSINESS_ONBOARDING_EMPLOYEES -> BusinessOnboardingEmployees()
        BUSINESS_ONBOARDING_SETUP_INDUSTRY -> BusinessOnboardingSetupIndustry()
        BUSINESS_ONBOARDING_PROGRESS -> BusinessOnboardingProgress()
        UPGRADE_BUSINESS_AS_MEMBER -> UpgradeBusinessAsMember()
        UPDATE_WORKSPACE -> UpdateWorkspace()
        DESKTOP_FEATURES -> DesktopFeatures()
        // The appended constants from QR_CODE onward each need their own branch here as well.
        // Without one, the exhaustive when stops compiling instead of failing at run time.
        QR_CODE -> QrCode()
        BUBBLE_GAME -> BubbleGame()
        TEAM_MEMBERS -> TeamMembers()
        PULL_OUT_PRINT_BLEED -> PullOutPrintBleed()
        PULL_OUT_PRINT_IMAGES -> PullOutPrintImages()
        PULL_OUT_PRINT_PROOF -> PullOutPrintProof()
    }.apply { Logger.log(this) }

    /**
     * Returns the same ordinal that intent stores under extra_screen, so a constant's pager index
     * and its Intent extra are always equal. For example, HOME is 103 for both. Like the extra,
     * the index shifts for every later constant whenever the declaration order changes.
     */
    override val index: Int
        get() = ordinal
}
