package com.dorderio.app.model

// Other names the template lists use for the template types.

typealias TemplateItem = TemplateListEntry

typealias RestrictedItem = RestrictedTemplate

typealias DesignTemplate = Template

typealias StockTemplate = Template
