package com.dorderio.core.fragment

/** A dialog screen showing a list: the same as [RecyclerDialogScreenFragment], under the name some screens use. */
abstract class DialogRecyclerScreenFragment<T> : RecyclerDialogScreenFragment<T>()
