package com.intellij.amper.project

import com.intellij.openapi.diagnostic.logger

/**
 * Shared logger for the package, named after AmperProjectAware.
 */
internal val LOG = logger<AmperProjectAware>()
