package com.dorderio.core.fragment

import android.view.View

/**
 * A dialog showing a list: the same as [RecyclerDialogScreenFragment], under the name some dialogs
 * use, with its own [ViewHolder] name for their rows.
 */
abstract class RecyclerDialogFragment<T> : RecyclerDialogScreenFragment<T>() {

    abstract inner class ViewHolder(itemView: View) : RecyclerDialogScreenFragment<T>.ViewHolder(itemView)
}
