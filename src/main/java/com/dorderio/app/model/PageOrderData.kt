package com.dorderio.app.model

/** The pages of a design in their order, as the page order screen reads and writes them (GUESS: PageListType's name). */
typealias PageOrderData = List<Page>
