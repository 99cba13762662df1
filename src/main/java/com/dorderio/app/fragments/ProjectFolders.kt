package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.presentations.R

/**
 * The screen whose name keys the cached project folder lists (Repository.addFolder,
 * FolderCreated, UserPdfs); the folders themselves are shown inside the project lists
 * (FoldersViewHolder), so this screen has nothing of its own to show.
 */
class ProjectFolders : ScreenFragment() {

    override val screen = Screen.PROJECT_FOLDERS

    override fun getLayoutRes() = R.layout.fragment_fallback

    override fun onScreenCreated(savedInstanceState: Bundle?) {}
}
