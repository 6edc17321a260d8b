package com.intellij.amper

/**
 * Must stay const, because it is used as an annotation argument.
 */
const val BUNDLE_NAME = "messages.AmperBundle"
