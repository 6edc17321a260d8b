/*
 * Reuses the version-catalog intention base unchanged, adding no behaviour.
 */
package com.intellij.amper.codeInsight.intention

class AmperCreateCatalogIntentionForAmper : AmperCreateCatalogIntentionBase()
