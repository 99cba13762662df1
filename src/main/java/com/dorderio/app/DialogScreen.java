/*
 * Names every dialog screen the app can show and turns each name into a new fragment for it. Each
 * constant acts as a DialogBuilder: getName gives its enum identifier, getTitle hands the constant
 * to ItemIdentifiable.Default.defaultTitle, and create switches on the constant to build the
 * matching DialogScreenFragment subclass from the widget, fragments, fragments.create,
 * fragments.tour or utilities packages. The constant list and the switch in create must stay in
 * step, because that switch is the only place where a constant gets its fragment.
 */
package com.dorderio.app;

import com.dorderio.app.fragments.ColorEditor;
import com.dorderio.app.fragments.CardPayment;
import com.dorderio.app.fragments.DateTimePicker;
import com.dorderio.app.fragments.create.AddFormat;
import com.dorderio.app.fragments.create.CustomFormat;
import com.dorderio.app.fragments.create.ImageViewer;
import com.dorderio.app.fragments.tour.BusinessUnlocked;
import com.dorderio.app.fragments.tour.CreditReward;
import com.dorderio.app.fragments.tour.RateExperience;
import com.dorderio.app.fragments.tour.RateApp;
import com.dorderio.app.fragments.tour.SetupAppTheme;
import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.fragments.tour.SetupEmailValidated;
import com.dorderio.app.fragments.tour.SetupEmailValidation;
import com.dorderio.app.fragments.tour.SetupFormats;
import com.dorderio.app.fragments.tour.SetupLead;
import com.dorderio.app.fragments.tour.SetupPlaceholdersBackgrounds;
import com.dorderio.app.fragments.tour.SetupPlaceholdersColors;
import com.dorderio.app.fragments.tour.SetupPlaceholdersCompany;
import com.dorderio.app.fragments.tour.SetupPlaceholdersContact;
import com.dorderio.app.fragments.tour.SetupPlaceholdersFonts;
import com.dorderio.app.fragments.tour.SetupPlaceholdersIcons;
import com.dorderio.app.fragments.tour.SetupPlaceholdersImages;
import com.dorderio.app.fragments.tour.SetupPlaceholdersLogos;
import com.dorderio.app.fragments.tour.SetupProjects;
import com.dorderio.app.fragments.tour.SetupTemplatesUnlocked;
import com.dorderio.app.fragments.tour.SetupUserTypeDialog;
import com.dorderio.app.fragments.tour.SetupWelcome;
import com.dorderio.app.fragments.tour.SuccessDialog;
import com.dorderio.app.utilities.ExportRawPdf;
import com.dorderio.app.utilities.ShareYourLove;
import com.dorderio.app.widget.AddressPicker;
import com.dorderio.app.widget.BoardPicker;
import com.dorderio.app.widget.BusinessCategoryPicker;
import com.dorderio.app.widget.CountryPicker;
import com.dorderio.app.widget.CreateNew;
import com.dorderio.app.widget.CreatePicker;
import com.dorderio.app.widget.FileOpener;
import com.dorderio.app.widget.FilePicker;
import com.dorderio.app.widget.FontSources;
import com.dorderio.app.widget.GoogleFontPicker;
import com.dorderio.app.widget.LanguagePicker;
import com.dorderio.app.widget.PaymentMethods;
import com.dorderio.app.widget.ProjectOptions;
import com.dorderio.app.widget.ProjectPagesPicker;
import com.dorderio.app.widget.ScheduledPostOptions;
import com.dorderio.app.widget.SkipPrintReview;
import com.dorderio.app.widget.TemplateAutomationIntro;
import com.dorderio.app.widget.TemplateOptions;
import com.dorderio.app.widget.TemplatePlaceholdersWarning;
import com.dorderio.app.widget.UnitFilterPicker;
import com.dorderio.app.widget.UserOptions;
import com.dorderio.app.widget.VideoOptions;
import com.dorderio.app.widget.VideoPartOptions;
import com.dorderio.app.widget.WhatsNewInRelease;
import com.dorderio.core.base.DialogBuilder;
import com.dorderio.core.base.ItemIdentifiable;
import com.dorderio.core.fragment.DialogScreenFragment;

import kotlin.NoWhenBranchMatchedException;

/**
 * The enum declares no fields, so the constants differ only in their names and in the branch that
 * create takes for each of them.
 */
public enum DialogScreen implements DialogBuilder {
    /**
     * A constant added without a matching case in create still compiles, because a Java switch
     * statement need not cover every value, but create would then reach the throw at runtime for
     * that constant.
     */
    PROJECT_OPTIONS,
    SCHEDULED_POST_OPTIONS,
    VIDEO_OPTIONS,
    VIDEO_PART_OPTIONS,
    USER_OPTIONS,
    DATE_TIME_PICKER,
    LANGUAGE_PICKER,
    COUNTRY_PICKER,
    BUSINESS_CATEGORY_PICKER,
    FONT_SOURCES,
    GOOGLE_FONT_PICKER,
    BOARD_PICKER,
    PROJECT_PAGES_PICKER,
    ADDRESS_PICKER,
    UNIT_FILTER_PICKER,
    CREATE_PICKER,
    CREATE_NEW,
    FILE_PICKER,
    FILE_OPENER,
    COLOR_EDITOR,
    PAYMENT_METHODS,
    CARD_PAYMENT,
    /**
     * RATE_APP, RATE_EXPERIENCE and CREDIT_REWARD build classes from the fragments.tour package,
     * even though they sit outside the run of SETUP_ constants.
     */
    RATE_APP,
    RATE_EXPERIENCE,
    CREDIT_REWARD,
    /**
     * SHARE_YOUR_LOVE and EXPORT_RAW_PDF build classes from the utilities package rather than from
     * widget or fragments.
     */
    SHARE_YOUR_LOVE,
    EXPORT_RAW_PDF,
    /**
     * ADD_FORMAT and CUSTOM_FORMAT, like IMAGE_VIEWER further down, build classes from
     * fragments.create.
     */
    ADD_FORMAT,
    CUSTOM_FORMAT,
    /**
     * Every SETUP_ constant from here through SETUP_PLACEHOLDERS_CONTACT builds a class from
     * fragments.tour.
     */
    SETUP_WELCOME,
    SETUP_USER_TYPE,
    SETUP_PROJECTS,
    SETUP_BUSINESS,
    SETUP_LEAD,
    SETUP_FORMATS,
    SETUP_APP_THEME,
    SETUP_TEMPLATES_UNLOCKED,
    SETUP_EMAIL_VALIDATION,
    SETUP_EMAIL_VALIDATED,
    /**
     * These eight placeholder constants each build their own fragment: company, colors, fonts,
     * logos, icons, images, backgrounds and contact.
     */
    SETUP_PLACEHOLDERS_COMPANY,
    SETUP_PLACEHOLDERS_COLORS,
    SETUP_PLACEHOLDERS_FONTS,
    SETUP_PLACEHOLDERS_LOGOS,
    SETUP_PLACEHOLDERS_ICONS,
    SETUP_PLACEHOLDERS_IMAGES,
    SETUP_PLACEHOLDERS_BACKGROUNDS,
    SETUP_PLACEHOLDERS_CONTACT,
    IMAGE_VIEWER,
    TEMPLATE_OPTIONS,
    TEMPLATE_AUTOMATION_INTRO,
    TEMPLATE_PLACEHOLDERS_WARNING,
    /**
     * SUCCESS and BUSINESS_UNLOCKED also build classes from fragments.tour.
     */
    SUCCESS,
    BUSINESS_UNLOCKED,
    SKIP_PRINT_REVIEW,
    /**
     * Declaration order sets ordinal() and the order of values(), so reordering or inserting
     * constants changes both, even though create does not depend on that order.
     */
    WHATS_NEW_IN_RELEASE;

    @Override
    public String getTitle() {
        // Delegates to the shared default in ItemIdentifiable and passes the constant itself; the
        // enum keeps no title text of its own.
        return ItemIdentifiable.Default.defaultTitle(this);
    }

    @Override
    public String getName() {
        // Returns the declared identifier, for example "PROJECT_OPTIONS", so renaming a constant
        // changes the value that callers receive.
        return name();
    }

    /**
     * Builds a new fragment on every call; no instance is reused. SETUP_USER_TYPE maps to
     * SetupUserTypeDialog and SUCCESS maps to SuccessDialog, so the fragment class names do not always
     * follow the constant names.
     */
    @Override
    public DialogScreenFragment create() {
        // Each branch returns at once, so no case falls through into the next one.
        switch (this) {
            case PROJECT_OPTIONS:                   return new ProjectOptions();
            case SCHEDULED_POST_OPTIONS:            return new ScheduledPostOptions();
            case VIDEO_OPTIONS:                     return new VideoOptions();
            case VIDEO_PART_OPTIONS:                return new VideoPartOptions();
            case USER_OPTIONS:                      return new UserOptions();
            case DATE_TIME_PICKER:                  return new DateTimePicker();
            case LANGUAGE_PICKER:                   return new LanguagePicker();
            case COUNTRY_PICKER:                    return new CountryPicker();
            case BUSINESS_CATEGORY_PICKER:          return new BusinessCategoryPicker();
            case FONT_SOURCES:                      return new FontSources();
            case GOOGLE_FONT_PICKER:                return new GoogleFontPicker();
            case BOARD_PICKER:                      return new BoardPicker();
            case PROJECT_PAGES_PICKER:              return new ProjectPagesPicker();
            case ADDRESS_PICKER:                    return new AddressPicker();
            case UNIT_FILTER_PICKER:                return new UnitFilterPicker();
            case CREATE_PICKER:                     return new CreatePicker();
            case CREATE_NEW:                        return new CreateNew();
            case FILE_PICKER:                       return new FilePicker();
            case FILE_OPENER:                       return new FileOpener();
            case COLOR_EDITOR:                      return new ColorEditor();
            case PAYMENT_METHODS:                   return new PaymentMethods();
            case CARD_PAYMENT:                      return new CardPayment();
            case RATE_APP:                          return new RateApp();
            case RATE_EXPERIENCE:                   return new RateExperience();
            case CREDIT_REWARD:                     return new CreditReward();
            case SHARE_YOUR_LOVE:                   return new ShareYourLove();
            // The order of the cases need not follow declaration order: ADD_FORMAT is checked here
            // before EXPORT_RAW_PDF although it is declared after it, and the switch matches by
            // constant, not by position.
            case ADD_FORMAT:                        return new AddFormat();
            case EXPORT_RAW_PDF:                    return new ExportRawPdf();
            case CUSTOM_FORMAT:                     return new CustomFormat();
            case SETUP_WELCOME:                     return new SetupWelcome();
            case SETUP_USER_TYPE:                   return new SetupUserTypeDialog();
            case SETUP_PROJECTS:                    return new SetupProjects();
            case SETUP_BUSINESS:                    return new SetupBusiness();
            case SETUP_LEAD:                        return new SetupLead();
            case SETUP_FORMATS:                     return new SetupFormats();
            case SETUP_APP_THEME:                   return new SetupAppTheme();
            case SETUP_TEMPLATES_UNLOCKED:          return new SetupTemplatesUnlocked();
            case SETUP_EMAIL_VALIDATION:            return new SetupEmailValidation();
            case SETUP_EMAIL_VALIDATED:             return new SetupEmailValidated();
            case SETUP_PLACEHOLDERS_COMPANY:        return new SetupPlaceholdersCompany();
            case SETUP_PLACEHOLDERS_COLORS:         return new SetupPlaceholdersColors();
            case SETUP_PLACEHOLDERS_FONTS:          return new SetupPlaceholdersFonts();
            case SETUP_PLACEHOLDERS_LOGOS:          return new SetupPlaceholdersLogos();
            case SETUP_PLACEHOLDERS_ICONS:          return new SetupPlaceholdersIcons();
            case SETUP_PLACEHOLDERS_IMAGES:         return new SetupPlaceholdersImages();
            case SETUP_PLACEHOLDERS_BACKGROUNDS:    return new SetupPlaceholdersBackgrounds();
            case SETUP_PLACEHOLDERS_CONTACT:        return new SetupPlaceholdersContact();
            case IMAGE_VIEWER:                      return new ImageViewer();
            case TEMPLATE_OPTIONS:                  return new TemplateOptions();
            case TEMPLATE_AUTOMATION_INTRO:         return new TemplateAutomationIntro();
            case TEMPLATE_PLACEHOLDERS_WARNING:     return new TemplatePlaceholdersWarning();
            case SUCCESS:                           return new SuccessDialog();
            case BUSINESS_UNLOCKED:                 return new BusinessUnlocked();
            case SKIP_PRINT_REVIEW:                 return new SkipPrintReview();
            case WHATS_NEW_IN_RELEASE:              return new WhatsNewInRelease();
        }
        // Reached only by a constant that has no case above; the Kotlin exception type signals
        // that the switch did not cover the value.
        throw new NoWhenBranchMatchedException();
    }
}
