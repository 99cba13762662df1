/*
 * Fills a RecyclerView with business-plan advantages, each shown as an icon, a title and a
 * subtitle. A caller's list is used as given unless it is empty; then a built-in list of six
 * entries is used. Each entry supplies its title and subtitle either as a string resource or as a
 * lambda. onBindViewHolder uses the resource when it is set and calls the lambda only when it is
 * null, so counts and stock-library wording are worked out again at each bind rather than once at
 * construction.
 */
package com.dorderio.app.fragments.tour

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.getShutterstockCount
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.inflateInto
import com.dorderio.presentations.R

class BusinessOnboardingAdvantagesAdapter(
    advantages: List<Advantage> = emptyList()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Falls back to the default advantages when none are given
    val items: List<Advantage> = advantages.takeIf { it.isNotEmpty() } ?: listOf(
        Advantage(
            R.drawable.ic_templates_24dp,
            titleRes = null,
            subtitleRes = R.string.all_marketing_materials_are_branded_and_editable_etc,
            titleText = {
                getString(R.string.use_d_custom_marketing_materials, AppInfo.marketingMaterialCount)
            }
        ),
        Advantage(
            R.drawable.editor_ai_write,
            titleRes = R.string.ai_text_creator_powered_by_chatgpt,
            subtitleRes = R.string.create_everything_from_product_descriptions_to_etc
        ),
        Advantage(
            R.drawable.ic_autocreate_24dp,
            titleRes = R.string.create_in_seconds_with_no_skills_required,
            subtitleRes = R.string.use_smart_design_automation_to_etc
        ),
        Advantage(
            R.drawable.ic_images_24dp,
            titleRes = null,
            subtitleRes = null,
            titleText = { getTextResource(if (isShutterstockEnabled()) {
                // Title and subtitle each call isShutterstockEnabled separately at bind time, so
                // both follow the same flag value unless it changes between the two calls.
                R.string.access_the_worlds_largest_stock_library
            } else {
                R.string.use_millions_of_stock_images
            }) },
            subtitleText = {
                if (isShutterstockEnabled()) {
                    // coerceAtLeast(1) keeps the shown image count at 1 or more, so a count of 0
                    // or below still reads as 1 million.
                    val millionImages = getShutterstockCount(authoritative = true).coerceAtLeast(1)
                    // Reads million_videos_included_in_business from the shutterstock object of
                    // the launch data; with no launch data, no such object or no such key, the
                    // value is 4.
                    val millionVideos = Dorderio.launchData?.optJSONObject("shutterstock")?.optInt("million_videos_included_in_business", 4) ?: 4
                    getString(R.string.unlock_unlimited_access_to_d1_million_shutterstock_images_and_d2_million_videos_etc, millionImages, millionVideos)
                } else {
                    getTextResource(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
                }
            }
        ),
        Advantage(
            R.drawable.ic_group_add_24dp,
            titleRes = null,
            subtitleRes = R.string.get_more_done_in_less_time_etc,
            titleText = {
                getQuantityString(R.plurals.p_invite_d_team_members_and_collaborate, AppInfo.teamMemberCount)
            }
        ),
        Advantage(
            R.drawable.ic_schedule_24dp,
            titleRes = R.string.go_viral_with_social_post_scheduler,
            subtitleRes = R.string.set_your_ads_and_scial_content_to_auto_post_etc)
    )

    /**
     * The count comes from items, which is fixed at construction.
     */
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always creates an AdvantageViewHolder.
        val vh = holder as AdvantageViewHolder
        val advantage = items[position]
        with(vh) {
            imageView.setImageResource(advantage.imageRes)
            // A non-null titleRes wins; otherwise titleText is invoked, and with both null the
            // call yields null text.
            title.run { advantage.titleRes?.let { setText(it) } ?: setText(advantage.titleText?.invoke()) }
            // Same rule as the title: subtitleRes first, subtitleText only when it is null.
            subtitle.run { advantage.subtitleRes?.let { setText(it) } ?: setText(advantage.subtitleText?.invoke()) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AdvantageViewHolder(parent.inflateInto(R.layout.item_business_advantage, false))
}
