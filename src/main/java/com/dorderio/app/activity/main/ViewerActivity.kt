package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.core.activity.PagerActivity
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.ScreenFragment

/**
 * Shows a project without editing it: the overview of its pages, and one page at a time. The
 * starter passes the project (argProject), its restrictions and, in first_page, which of the two
 * to open with; the extras go on to both screens. A premium template of the create flow comes without a
 * project, with its template arguments and argRequiredCredit (TemplateActions.select): the credit screen
 * shows it and offers its way on (spend credits, buy credits, upgrade).
 */
class ViewerActivity : PagerActivity() {

    override fun onCreateFromBundle(savedInstanceState: Bundle?) {
        if (intent.getStringExtra("argProject") == null && intent.hasExtra("argRequiredCredit")) {
            startActivity(Intent(this, AvailableCreditActivity::class.java).putExtras(intent))
            finish()
            return
        }
        super.onCreateFromBundle(savedInstanceState)
    }

    override fun onPagesReset() {
        addPageRes(Screen.VIEWER_OVERVIEW, 0)
        addPageRes(Screen.VIEWER_PAGE, 0)
    }

    /** The overview of the pages, unless first_page asks for another. */
    override val initialPage: Int
        get() = intent.getIntExtra("first_page", 0)

    override fun insertPage(index: Int, page: PagerScreen, pageFragment: ScreenFragment) {
        val args = pageFragment.arguments ?: Bundle()
        intent.extras?.let { args.putAll(it) }
        pageFragment.arguments = args
    }
}
