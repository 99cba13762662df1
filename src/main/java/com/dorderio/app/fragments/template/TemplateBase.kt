package com.dorderio.app.fragments.template

/**
 * The common type of the template pickers' shared logic; [TemplateActions] holds what a picker
 * supplies and what it does with a picked template.
 */
interface TemplateBase
